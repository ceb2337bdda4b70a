package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Users across help desks: the requester role (SDGuest) an account's users get in each help desk (HelpDeskAccountRole). */
public class UserAPIUtil {
	private static final UserAPIUtil INSTANCE = new UserAPIUtil();

	public static UserAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The account of the user in the user's DO (RequesterAccountMapping), or null. */
	public Long getAccountID(DataObject userDO) {
		return (Long) userDO.getFirstValue("RequesterAccountMapping", "ACCOUNTID");
	}

	public boolean isSDAuthRoleAlreadyExist(Long accountId, Long helpDeskId) throws Exception {
		return DataAccessUtil.getInstance().get("HelpDeskAccountRole",
				new Criteria(Column.getColumn("HelpDeskAccountRole", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("HelpDeskAccountRole", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL)))
				.containsTable("HelpDeskAccountRole");
	}

	/** The row that gives the account's users the SDGuest role in the help desk, to be added. */
	public DataObject addSDAuthRoleForRequester(Long accountId, Long helpDeskId) throws Exception {
		Object role = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL))
				.getFirstValue("AaaRole", "ROLE_ID");
		Row row = new Row("HelpDeskAccountRole");
		row.set("ACCOUNTID", accountId);
		row.set("HELPDESKID", helpDeskId);
		row.set("ROLE_ID", role);
		DataObject dobj = new DataObject();
		dobj.addRow(row);
		return dobj;
	}
}
