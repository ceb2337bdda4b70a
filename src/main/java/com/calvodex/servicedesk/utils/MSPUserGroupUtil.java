package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The user groups of accounts (UserGroupsAccMapping). */
public class MSPUserGroupUtil {
	private static final MSPUserGroupUtil INSTANCE = new MSPUserGroupUtil();

	public static MSPUserGroupUtil getInstance() {
		return INSTANCE;
	}

	/** The user groups of the accounts: group id (as text) to its account. */
	public Map<String, Long> getUsergroupsForAccounts(Long[] accountIds) throws Exception {
		Map<String, Long> groups = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("UserGroupsAccMapping",
				new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN)).getRows("UserGroupsAccMapping");
		while (rows.hasNext()) {
			Row row = rows.next();
			groups.put(row.get("USERGROUPID").toString(), row.getLong("ACCOUNTID"));
		}
		return groups;
	}
}
