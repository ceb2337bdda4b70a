/*
 * Reads which user groups serve which accounts. One method returns every UserGroupsAccMapping row
 * as it is; the other joins UserGroup to those rows for the given accounts and pairs each group's
 * name with its account's display name.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/** User groups of accounts (UserGroupsAccMapping). */
public class MSPUserGroupUtil {
	private static final MSPUserGroupUtil INSTANCE = new MSPUserGroupUtil();

	public static MSPUserGroupUtil getInstance() {
		return INSTANCE;
	}

	/** Every row of UserGroupsAccMapping: which account each group serves and whether it is the account's super group. */
	public DataObject getUserGroupAccMapDO() throws Exception {
		return DataAccessUtil.getInstance().get("UserGroupsAccMapping", null);
	}

	/** The groups of the accounts, by id (as text), in id order. */
	public Map<String, UserGroupBean> getUsergroupsForAccounts(Long[] accountIds) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroup"));
		// An inner join, so groups with no account mapping never appear.
		query.addJoin(new Join("UserGroup", "UserGroupsAccMapping", new String[] {"USERGROUPID"}, new String[] {"USERGROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("UserGroup", "*"));
		query.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		// Only mappings to one of the given account ids match; an empty array matches none.
		query.setCriteria(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		// The sort fixes the order that the LinkedHashMap below then keeps.
		query.addSortColumn(new SortColumn(Column.getColumn("UserGroup", "USERGROUPID"), true));
		Map<String, UserGroupBean> groups = new LinkedHashMap<>();
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		for (var rows = dobj.getRows("UserGroup"); rows.hasNext();) {
			var group = rows.next();
			// The mapping row is found through the joined group row; only one is read per group,
			// so a group mapped to two of the given accounts is listed once, with one account
			// name.
			Long accountId = dobj.getRow("UserGroupsAccMapping", group).getLong("ACCOUNTID");
			// Keys are the id as text, e.g. 301L becomes "301".
			groups.put(group.get("USERGROUPID").toString(), new UserGroupBean(group.getString("NAME"), AccountUtil.getInstance().getAccountName(accountId)));
		}
		return groups;
	}
}
