package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** User groups of accounts (UserGroupsAccMapping). */
public class MSPUserGroupUtil {
	private static final MSPUserGroupUtil INSTANCE = new MSPUserGroupUtil();

	public static MSPUserGroupUtil getInstance() {
		return INSTANCE;
	}

	/** Every row of UserGroupsAccMapping: which account each group serves and whether it is the account's super group. */
	public DataObject getUserGroupAccMapDO() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
		query.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		return DataAccessUtil.getInstance().get(query);
	}
}
