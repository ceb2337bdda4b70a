package com.adventnet.mspdesk.util;

import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Accounts (AccountDefinition), their sites (AccountSiteMapping) and the accounts of users. */
public class AccountUtil {
	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	/** The site of that name in the account, or null. */
	public Long getSiteId(Long accountId, String siteName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false)));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AccountSiteMapping", "SITEID");
	}

	/** The account the site belongs to, or null. */
	public Long getAccountForSite(Long siteId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("AccountSiteMapping", "SITEID", siteId, "ACCOUNTID");
	}

	/** The accounts of the signed-in user. */
	public ArrayList<Long> getUserAccounts() throws Exception {
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	/** The accounts of the user: all for SDAdmin, else those it serves as technician or belongs to as requester. */
	public ArrayList<Long> getUserAccounts(Long userId) throws Exception {
		ArrayList<Long> accounts = new ArrayList<>();
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			addValues(accounts, new SelectQueryImpl(Table.getTable("AccountDefinition")), "AccountDefinition", "ORG_ID");
			return accounts;
		}
		SelectQuery technician = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
		technician.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), userId, QueryConstants.EQUAL));
		addValues(accounts, technician, "TechnicianAccountMapping", "ACCOUNTID");
		SelectQuery requester = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		requester.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL));
		addValues(accounts, requester, "RequesterAccountMapping", "ACCOUNTID");
		return accounts;
	}

	/** The user's accounts (see getUserAccounts) as a set that may not be changed. */
	public Set<Long> getUserAccounts_ReadOnly(Long userId) throws Exception {
		return Collections.unmodifiableSet(new LinkedHashSet<>(getUserAccounts(userId)));
	}

	/** The MSP's own organisation: the account flagged ISMSPORG. */
	public Long getMSPOrganization() {
		try {
			return (Long) DBUtilities.getInstance().getValue("AccountDefinition", "ISMSPORG", true, "ORG_ID");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the user belongs to, or serves, the MSP organisation. */
	public boolean isMSPUser(Long userId) throws Exception {
		return getUserAccounts(userId).contains(getMSPOrganization());
	}

	/** The account's name, or null when there is no such account. */
	public String getAccountName(Long accountId) throws Exception {
		return getAllAccounts_ReadOnly().get(accountId);
	}

	/** The account of that name, or null. */
	public Long getMSPAccountId(String accountName) throws Exception {
		for (Map.Entry<Long, String> account : getAllAccounts_ReadOnly().entrySet()) {
			if (account.getValue() != null && account.getValue().equalsIgnoreCase(accountName)) {
				return account.getKey();
			}
		}
		return null;
	}

	/** Every account by id, with its name, in the order of their ids. */
	public Map<Long, String> getAllAccounts_ReadOnly() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "SDOrganization", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		return names(DataAccessUtil.getInstance().get(query).getRows("SDOrganization"));
	}

	private static Map<Long, String> names(Iterator<Row> organisations) {
		Map<Long, String> names = new LinkedHashMap<>();
		while (organisations.hasNext()) {
			Row organisation = organisations.next();
			names.put(organisation.getLong("ORG_ID"), organisation.getString("NAME"));
		}
		return names;
	}

	/** The accounts that are no longer active. */
	public List<Long> getInActiveAccountList() throws Exception {
		ArrayList<Long> inactive = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ISACTIVE"), false, QueryConstants.EQUAL));
		addValues(inactive, query, "AccountDefinition", "ORG_ID");
		return inactive;
	}

	/** The account's default site: its first site. */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		Iterator<Long> sites = getSitesForAccount(accountId).keySet().iterator();
		return sites.hasNext() ? sites.next() : null;
	}

	/** The account's sites by id, with their names. */
	public Map<Long, String> getSitesForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		return names(DataAccessUtil.getInstance().get(query).getRows("SDOrganization"));
	}

	/** The account's sites that the user may see. */
	public Map<Long, String> getSitesForAccount(Long accountId, Long userId) throws Exception {
		Map<Long, String> sites = getSitesForAccount(accountId);
		sites.keySet().retainAll(ServiceDeskUtil.getInstance().getUserSites(userId).keySet());
		return sites;
	}

	/** The account the change belongs to (ChangeAccountMapping), or null. */
	public Long getAccountForChange(Long changeId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("ChangeAccountMapping", "CHANGEID", changeId, "ACCOUNTID");
	}

	/** The account the requester belongs to (RequesterAccountMapping), or null. */
	public Long getRequesterAccount(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("RequesterAccountMapping", "USERID", userId, "ACCOUNTID");
	}

	/** A category serves an account when it is mapped to no account, or to that one. */
	public boolean checkCategoryAccountAssociation(Long accountId, Long categoryId) throws Exception {
		ArrayList<Long> accounts = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryAccountMapping"));
		query.setCriteria(new Criteria(Column.getColumn("CategoryAccountMapping", "CATEGORYID"), categoryId, QueryConstants.EQUAL));
		addValues(accounts, query, "CategoryAccountMapping", "ACCOUNTID");
		return accounts.isEmpty() || accounts.contains(accountId);
	}

	/** The technicians who serve the account, by id, with their names; the viewer sees them all. */
	public Map<Long, String> getAccountTechs(Long accountId, Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
		query.addJoin(new Join("TechnicianAccountMapping", "AaaUser", new String[] {"TECHNICIANID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("TechnicianAccountMapping", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		Map<Long, String> technicians = new LinkedHashMap<>();
		Iterator<Row> users = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while (users.hasNext()) {
			Row user = users.next();
			technicians.put(user.getLong("USER_ID"), user.getString("FIRST_NAME"));
		}
		return technicians;
	}

	/** Whether the signed-in user may work in the account. */
	public boolean isUserPermittedForAccount(Long accountId, String module, boolean forView) throws Exception {
		return getUserAccounts().contains(accountId);
	}

	private static void addValues(ArrayList<Long> values, SelectQuery query, String table, String column) throws Exception {
		query.addSelectColumn(Column.getColumn(table, "*"));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(table);
		while (rows.hasNext()) {
			Long value = rows.next().getLong(column);
			if (!values.contains(value)) {
				values.add(value);
			}
		}
	}

	/** Sets the account the current call works in: AccountThreadLocal, and MSPThreadLocal "1" as text; null forgets it. */
	public void setThreadLocalAccount(Long accountId) {
		AccountThreadLocal.setAccountId(accountId);
		if (accountId == null) {
			MSPThreadLocal.get().remove("1");
		} else {
			MSPThreadLocal.get().put("1", accountId.toString());
		}
	}

	/** The account whose lower-cased name is the given one, or null. */
	public Long getMSPAccountIdLowerCase(String lowerCaseName) throws Exception {
		for (Map.Entry<Long, String> account : getAllAccounts_ReadOnly().entrySet()) {
			if (account.getValue() != null && account.getValue().toLowerCase().equals(lowerCaseName)) {
				return account.getKey();
			}
		}
		return null;
	}

	/** The technicians who serve any of the accounts, by id, with their names. */
	public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId) throws Exception {
		Map<Long, String> technicians = new LinkedHashMap<>();
		for (Long accountId : accountIds) {
			technicians.putAll(getAccountTechs(accountId, userId));
		}
		return technicians;
	}

	/** The account the call works in (MSPThreadLocal "1", else AccountThreadLocal) as text, or null. */
	public String getAccountIDFromThread() {
		Object accountId = MSPThreadLocal.get().get("1");
		if (accountId == null) {
			accountId = AccountThreadLocal.getAccountId();
		}
		return accountId == null ? null : accountId.toString();
	}

	/** Every account by id, with its name. */
	public Map<Long, String> getAllAccounts() throws Exception {
		return getAllAccounts_ReadOnly();
	}

	/** Support groups on the sites of the accounts. */
	public Criteria getAccountBasedCriteriaForSupportGroups(Long[] accountIds) throws Exception {
		SelectQuery sites = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		sites.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
		sites.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return new Criteria(Column.getColumn("SupportGroupDefinition", "SITEID"), new com.adventnet.ds.query.DerivedColumn("SITEID", sites), QueryConstants.IN);
	}

	/** The support groups of the accounts as [{"id": "<id>", "name": ..}], with the groups of no site when withGlobal is true. */
	public org.json.JSONArray getSupportGroupForAccount(Long[] accountIds, Boolean withGlobal) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SupportGroupDefinition"));
		query.addSelectColumn(Column.getColumn("SupportGroupDefinition", "*"));
		Criteria criteria = getAccountBasedCriteriaForSupportGroups(accountIds);
		query.setCriteria(Boolean.TRUE.equals(withGlobal) ? criteria.or(new Criteria(Column.getColumn("SupportGroupDefinition", "SITEID"), null, QueryConstants.EQUAL)) : criteria);
		org.json.JSONArray groups = new org.json.JSONArray();
		DataAccessUtil.getInstance().get(query).getRows("SupportGroupDefinition")
				.forEachRemaining(group -> groups.put(new org.json.JSONObject().put("id", group.get("GROUPID").toString()).put("name", group.getString("NAME"))));
		return groups;
	}

	/** The sites that are gone while requests still name them, with the account of those requests. */
	public Map<Long, Long> getDeletedSiteAccountMap() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrder", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, QueryConstants.NOT_EQUAL)
				.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), null, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Map<Long, Long> sites = new LinkedHashMap<>();
		Iterator<Row> requests = dobj.getRows("WorkOrder");
		while (requests.hasNext()) {
			Row request = requests.next();
			Row account = dobj.getRow("WorkOrderAccountMapping", request);
			sites.putIfAbsent(request.getLong("SITEID"), account == null ? null : account.getLong("ACCOUNTID"));
		}
		return sites;
	}

	/** The account managers (SDAccountManager technicians) of the account, by id, with [name, id, e-mail]. */
	public Hashtable<Long, ArrayList<Object>> getAccManagersForAccount(Long accountId) throws Exception {
		Hashtable<Long, ArrayList<Object>> managers = new Hashtable<>();
		for (Long techId : getAccountTechs(accountId, null).keySet()) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", techId)) {
				managers.put(techId, new ArrayList<>(Arrays.asList(DBUtilities.getInstance().getValue("AaaUser", "USER_ID", techId, "FIRST_NAME"), techId,
						DBUtilities.getInstance().getValue("AaaUser", "USER_ID", techId, "EMAIL_ID"))));
			}
		}
		return managers;
	}

	/** The accounts as [{"id","name"}]: every account for SDAdmin, else the signed-in user's; with activeOnly, inactive ones left out. */
	public org.json.JSONArray getAccountsAsJSON(boolean activeOnly, boolean isSDAdmin) throws Exception {
		List<Long> ids = isSDAdmin ? new ArrayList<>(getAllAccounts_ReadOnly().keySet()) : getUserAccounts();
		if (activeOnly) {
			ids.removeAll(getInActiveAccountList());
		}
		org.json.JSONArray accounts = new org.json.JSONArray();
		for (Long id : ids) {
			accounts.put(new org.json.JSONObject().put("id", id).put("name", getAccountName(id)));
		}
		return accounts;
	}

	/** Whether the account is the MSP's own organisation. */
	public boolean isMSPOrganization(Long accountId) throws Exception {
		return accountId != null && accountId.equals(getMSPOrganization());
	}

	/** The tables of account attachments, whose cached reads are dropped when they change. */
	public static final List<String> ACCOUNTATTAHCMENTSTABLES = List.of("SDeskAttachment", "AccountAttachments");

	/**
	 * The accounts an item is mapped to (mappingTable: idColumn, accountColumn), as [{isGlobal, selectedAccountIds
	 * ("3#----#8"), module}] and, with names, "selectedAccountNames"; an item mapped to none (or no item) is global.
	 */
	public org.json.JSONArray getAccMappingList(String module, String itemId, boolean names, String mappingTable, String idColumn, String accountColumn) throws Exception {
		ArrayList<Long> accounts = new ArrayList<>();
		if (itemId != null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(mappingTable));
			query.setCriteria(new Criteria(Column.getColumn(mappingTable, idColumn), Long.valueOf(itemId), QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn(mappingTable, accountColumn), true));
			addValues(accounts, query, mappingTable, accountColumn);
		}
		List<String> ids = new ArrayList<>(), accountNames = new ArrayList<>();
		for (Long account : accounts) {
			ids.add(account.toString());
			accountNames.add(getAccountName(account));
		}
		org.json.JSONObject mapping = new org.json.JSONObject().put("module", module).put("isGlobal", accounts.isEmpty()).put("selectedAccountIds", String.join("#----#", ids));
		if (names) {
			mapping.put("selectedAccountNames", new org.json.JSONArray(accountNames));
		}
		return new org.json.JSONArray().put(mapping);
	}

	/** The account's web address: this server's, which serves every account at one address. */
	public String getAccountBasedUrlForAccountID(Long accountId, boolean loginRequired) {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl();
	}
}
