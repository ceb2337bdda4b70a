package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/** The user groups (UserGroupDefinition) of accounts. */
public class MSPUserGroupUtil {
	private static final MSPUserGroupUtil INSTANCE = new MSPUserGroupUtil();

	public static MSPUserGroupUtil getInstance() {
		return INSTANCE;
	}

	/** The groups of the accounts, by id (as text), in id order. */
	public Map<String, UserGroupBean> getUsergroupsForAccounts(Long[] accountIds) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroupDefinition"));
		query.addSelectColumn(Column.getColumn("UserGroupDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserGroupDefinition", "ACCOUNTID"), accountIds, QueryConstants.IN));
		query.addSortColumn(new SortColumn(Column.getColumn("UserGroupDefinition", "GROUPID"), true));
		Map<String, UserGroupBean> groups = new LinkedHashMap<>();
		for (var rows = DataAccessUtil.getInstance().get(query).getRows("UserGroupDefinition"); rows.hasNext();) {
			var group = rows.next();
			groups.put(group.get("GROUPID").toString(), new UserGroupBean(group.getString("NAME"), AccountUtil.getInstance().getAccountName(group.getLong("ACCOUNTID"))));
		}
		return groups;
	}
}
