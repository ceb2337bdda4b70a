package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.entity.JoinedTable;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The MSP edition's account helpers: which modules' items are associated with which accounts. */
public class MSPDeskUtil {
	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the MSP module of that name (MSPModules), or null. */
	public Long getMSPModuleId(String moduleName) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("MSPModules", "MODULENAME", moduleName, "MODULEID");
	}

	/** A global item is associated with every account; an item that is not global, with none. */
	public void associateToAllAcc(Long itemId, Long moduleId, boolean isGlobal) throws Exception {
		deleteAssociationToAllAcc(itemId, moduleId);
		if (!isGlobal) {
			return;
		}
		SelectQuery accounts = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		accounts.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(accounts).getRows("AccountDefinition");
		DataObject mappings = new DataObject();
		while (rows.hasNext()) {
			Row mapping = new Row("AccountItemMapping");
			mapping.set("ACCOUNTID", rows.next().get("ORG_ID"));
			mapping.set("MODULEID", moduleId);
			mapping.set("ITEMID", itemId);
			mappings.addRow(mapping);
		}
		DataAccessUtil.getInstance().add(mappings);
	}

	/** Removes the item's associations with accounts. */
	public void deleteAssociationToAllAcc(Long itemId, Long moduleId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountItemMapping"));
		query.addSelectColumn(Column.getColumn("AccountItemMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountItemMapping", "ITEMID"), itemId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountItemMapping", "MODULEID"), moduleId, QueryConstants.EQUAL)));
		DataObject mappings = DataAccessUtil.getInstance().get(query);
		mappings.deleteRows("AccountItemMapping", (Criteria) null);
		DataAccessUtil.getInstance().update(mappings);
	}

	/** Whether the user is a requester of the MSP organisation. */
	public boolean isMSPRequester(Long userId) throws Exception {
		Long account = AccountUtil.getInstance().getRequesterAccount(userId);
		return account != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
				&& account.equals(AccountUtil.getInstance().getMSPOrganization());
	}

	/** The technicians who may work on the site: those of its account and the administrators, by id with their names. */
	public Map<Long, String> getTechniciansForSite(Long siteId) throws Exception {
		Map<Long, String> technicians = AccountUtil.getInstance().getAccountTechs(AccountUtil.getInstance().getAccountForSite(siteId), null);
		SelectQuery administrators = new SelectQueryImpl(Table.getTable("AaaUser"));
		administrators.addJoin(new Join("AaaUser", "AaaUserRole", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		administrators.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		administrators.addSelectColumn(Column.getColumn("AaaUser", "*"));
		administrators.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(administrators).getRows("AaaUser");
		while (rows.hasNext()) {
			Row user = rows.next();
			technicians.put(user.getLong("USER_ID"), user.getString("FIRST_NAME"));
		}
		return technicians;
	}

	/**
	 * The requester of the account with that e-mail address (else that name); one is created in the account, on its
	 * default site, when there is none.
	 */
	public Long getUserIdForUserNameSite(Object loginName, String userName, Object site, Long accountId, String email) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(email != null ? new Criteria(Column.getColumn("AaaUser", "EMAIL_ID"), email, QueryConstants.EQUAL, false)
						: new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false)));
		Long userId = (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUser", "USER_ID");
		if (userId != null || (userName == null && email == null)) {
			return userId;
		}
		DataObject user = new DataObject();
		Row aaaUser = new Row("AaaUser");
		aaaUser.set("FIRST_NAME", userName != null ? userName : email);
		aaaUser.set("EMAIL_ID", email);
		user.addRow(aaaUser);
		DataAccessUtil.getInstance().add(user);
		userId = aaaUser.getLong("USER_ID");
		DataObject mappings = new DataObject();
		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", userId);
		sdUser.set("SITEID", AccountUtil.getInstance().getDefaultSiteForAccount(accountId));
		mappings.addRow(sdUser);
		Row requester = new Row("RequesterAccountMapping");
		requester.set("USERID", userId);
		requester.set("ACCOUNTID", accountId);
		mappings.addRow(requester);
		DataAccessUtil.getInstance().add(mappings);
		return userId;
	}

	/** The account of the asset (ResourceAccountMapping), or null. */
	public Long getAssetAccountID(Long assetId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("ResourceAccountMapping", "RESOURCEID", assetId, "ACCOUNTID");
	}

	/** The department of that name, or null. */
	public Long getDeptIDfromDeptName(String deptName) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("DepartmentDefinition", "DEPTNAME", deptName, "DEPTID");
	}

	/** The departments on the sites of the accounts. */
	public DataObject getDepartmentsForAccountsDO(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	public List<Long> getDepartmentIDsForAccounts(Long[] accountIds) throws Exception {
		List<Long> departments = new ArrayList<>();
		getDepartmentsForAccountsDO(accountIds).getRows("DepartmentDefinition").forEachRemaining(row -> departments.add(row.getLong("DEPTID")));
		return departments;
	}

	/** Whether v3 lists are kept to the caller's accounts: for every caller who cannot view all accounts. */
	public boolean isAccountScopingNeededForV3API() throws Exception {
		return !MSPAPIAdminUtil.getInstance().canUserViewAll(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
	}

	/** A change may be linked to a problem of its own account; the MSP organisation's to any, and any to the MSP organisation's. */
	public boolean checkproblemchangeaccountrestriction(Long changeId, Long problemId) throws Exception {
		return isSameOrMSPAccount(AccountUtil.getInstance().getAccountForChange(changeId), getProblemAccountId(problemId));
	}

	/** A request may be linked to a problem as a change may (see checkproblemchangeaccountrestriction). */
	public boolean checkproblemincidentaccountrestriction(Long problemId, Long requestId) throws Exception {
		return isSameOrMSPAccount(getWOAccountId(requestId), getProblemAccountId(problemId));
	}

	private static boolean isSameOrMSPAccount(Long account, Long problemAccount) throws Exception {
		Long msp = AccountUtil.getInstance().getMSPOrganization();
		return problemAccount != null && (problemAccount.equals(account) || problemAccount.equals(msp) || msp.equals(account));
	}

	public Long getProblemAccountId(Long problemId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("ProblemAccountMapping", "PROBLEMID", problemId, "ACCOUNTID");
	}

	/** The account of the request (WorkOrderAccountMapping), or null for a request without one. */
	public Long getWOAccountId(Long workOrderId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("WorkOrderAccountMapping", "WORKORDERID", workOrderId, "ACCOUNTID");
	}

	/** Keeps a query of projects to the account (a technician's, unless "0") or to the projects the user may see. */
	public void modifyProjectScopeSQL(SelectQuery query, String accountId) throws Exception {
		MSPProjectUtil.getInstance().modifyProjectScopeSQL(query, accountId);
	}

	/** The setting "a general task needs an account" (GlobalConfig TaskSettings / GeneralTaskAccountMandatory). */
	public boolean getGeneralTaskAccountMandatory() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TaskSettings", "GeneralTaskAccountMandatory");
	}

	/** The account of a record of the v3 entity, read through its "account" field, or null. */
	public Long getEntityAccountID(String entityName, Long entityId) throws Exception {
		Entity entity = Entity.getByName(entityName);
		Field account = entity == null ? null : entity.getFieldByName("account");
		if (account == null) {
			return null;
		}
		JoinedTable table = entity.getJoinedTables().get(account.getTableName());
		return (Long) DBUtilities.getInstance().getValue(account.getTableName(), table == null ? entity.getIdColumn() : table.getColumn(), entityId, account.getColumnName());
	}

	/** Whether the current user may see the billing contracts of requests: SDAdmin or ViewBillingContract. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRoleInAPIContext("SDAdmin") || sdUtil.isUserContainsRoleInAPIContext("ViewBillingContract");
	}

	public boolean showMSPRequestsForProblemAssociation() throws Exception {
		return isSettingOn("showMSPRequestsForProblemAssociation");
	}

	public boolean showMSPProblems() throws Exception {
		return isSettingOn("showMSPProblems");
	}

	public boolean showMSPRequestsForChangeAssociation() throws Exception {
		return isSettingOn("showMSPRequestsForChangeAssociation");
	}

	/** A GlobalConfig setting of category MSP; off when absent. */
	private static boolean isSettingOn(String parameter) throws Exception {
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "MSP"));
	}

	/** Sets the account of the call (MSPThreadLocal "1") and returns the one it replaces. */
	public String setAccountInThreadLocal(String accountId) {
		return (String) MSPThreadLocal.get().put("1", accountId);
	}

	/** The records of the table (Resources) shared with every account: those of the MSP's own organisation. */
	public Criteria getShareAssetCriteria(Long accountId, String table) throws Exception {
		SelectQuery shared = new SelectQueryImpl(Table.getTable("ResourceAccountMapping"));
		shared.addSelectColumn(Column.getColumn("ResourceAccountMapping", "RESOURCEID"));
		shared.setCriteria(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getMSPOrganization(), QueryConstants.EQUAL));
		return new Criteria(Column.getColumn(table, "RESOURCEID"), new com.adventnet.ds.query.DerivedColumn("RESOURCEID", shared), QueryConstants.IN);
	}

	/** Whether the current user may associate contracts: SDAdmin or role AddBillingContract. */
	public boolean hasPermissionToAssociateContract() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return util.isUserContainsRoleInAPIContext("SDAdmin") || util.isUserContainsRoleInAPIContext("AddBillingContract");
	}

	/** The setting (GlobalConfig BillingContract / CHANGE_CONTRACT_AT_WORKLOG_LEVEL, default false) that a worklog may be charged to another contract than its request's. */
	public boolean canChangeContractAtWorklogLevel() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("BillingContract", "CHANGE_CONTRACT_AT_WORKLOG_LEVEL");
	}

	/** Appends the caller's contract and cost rights as the table "userpermissions". */
	public Object addUserPermissions(com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil apiUtil, Object response) throws Exception {
		ArrayList<String[]> rows = new ArrayList<>();
		rows.add(new String[] {String.valueOf(hasPermissionToAssociateContract()), String.valueOf(hasPermissionToViewAssociatedBillingContract()),
				String.valueOf(MSPBillingUtil.getInstance().isAllowedToViewTotalCost())});
		return apiUtil.appendTable(response, new String[] {"associatecontract", "viewcontract", "viewcost"}, rows, "userpermissions");
	}

	/** A GlobalConfig on/off setting, the default when absent. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
		return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
	}

	/** The accounts the item is mapped to in the mapping table (a list the caller may change). */
	public List getAccountsForItem(String itemId, String mappingTable, String idColumn, String accountColumn) throws Exception {
		List<Long> accounts = new ArrayList<>();
		for (Object account : DBUtilities.getInstance().getResultVector(mappingTable, new Criteria(Column.getColumn(mappingTable, idColumn), Long.valueOf(itemId),
				QueryConstants.EQUAL).and(new Criteria(Column.getColumn(mappingTable, accountColumn), null, QueryConstants.NOT_EQUAL)), accountColumn)) {
			accounts.add((Long) account);
		}
		return accounts;
	}

	/** The org role (OrgRoles) of the accounts' managers. */
	public Long getAccountManagersRoleId() throws Exception {
		return (Long) DBUtilities.getInstance().getValue("OrgRoles", "ORGROLENAME", "Account Manager", "ORGROLEID");
	}

	/** The org role (OrgRoles) of the accounts' points of contact. */
	public Long getPointOfContactRoleId() throws Exception {
		return (Long) DBUtilities.getInstance().getValue("OrgRoles", "ORGROLENAME", "Point of Contact", "ORGROLEID");
	}
}
