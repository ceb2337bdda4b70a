package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
		return (Long) firstValue("AccountSiteMapping", "SITEID", siteId, "ACCOUNTID");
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

	/** Every account, id to name, as a map that may not be changed. */
	public Map<Long, String> getAllAccounts_ReadOnly() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "SDOrganization", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		Map<Long, String> accounts = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row account = rows.next();
			accounts.put(account.getLong("ORG_ID"), account.getString("NAME"));
		}
		return Collections.unmodifiableMap(accounts);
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

	private static Object firstValue(String table, String keyColumn, Object key, String column) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query).getFirstValue(table, column);
	}
}
