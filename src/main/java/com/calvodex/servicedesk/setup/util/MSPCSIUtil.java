package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/** Categories per account: a category mapped to accounts (CategoryAccountMapping) is offered to those accounts only. */
public class MSPCSIUtil {
	private static final MSPCSIUtil INSTANCE = new MSPCSIUtil();

	public static MSPCSIUtil getInstance() {
		return INSTANCE;
	}

	/** The base criteria ANDed with: unmapped categories, or those of the account (null or 0: of the user's accounts). */
	public Criteria getUsersAssociatedCategory(Criteria base, Long userId, Long accountId) throws Exception {
		Object[] accounts = accountId != null && accountId != 0 ? new Object[] {accountId}
				: AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).toArray();
		Column category = Column.getColumn("CategoryDefinition", "CATEGORYID");
		Criteria scope = new Criteria(category, mapped(null), QueryConstants.NOT_IN)
				.or(new Criteria(category, mapped(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accounts, QueryConstants.IN)), QueryConstants.IN));
		return APIFrameworkUtil.mergeCriteria(base, scope);
	}

	private static DerivedColumn mapped(Criteria accounts) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryAccountMapping"));
		query.addSelectColumn(Column.getColumn("CategoryAccountMapping", "CATEGORYID"));
		query.setCriteria(accounts);
		return new DerivedColumn("CATEGORYID", query);
	}
}
