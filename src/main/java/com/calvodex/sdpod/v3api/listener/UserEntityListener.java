/*
 * On every event except a delete, reads the user's AaaUser row and any SDUser and
 * RequesterAccountMapping rows into one DataObject. It leaves that DataObject on the call for
 * later work in the same call, and only for an add hands it to the login-mail step. That step
 * takes its login fields from the call's input bean and the user id from the fetched rows, so the
 * fetch must come first.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;

import java.util.HashMap;

/**
 * After a user or technician is added or updated, its stored rows are put on the request (transient "userDO"); a new
 * user with a login name is mailed its login.
 */
public class UserEntityListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.DELETE) {
			return;
		}
		APIRequest apiRequest = event.request;
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// Both joins are left joins, so the AaaUser row is kept even when the user has no SDUser
		// row or no account mapping.
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
		// Filters on the id of the bean as it stands after the write.
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), event.new_beanobj.getId(), QueryConstants.EQUAL));
		DataObject userDO = DataAccessUtil.getInstance().get(query);
		apiRequest.setTransientValue("userDO", userDO);
		if (event.getType() == EventType.ADD) {
			// Throws ClassCastException when the call's current input bean is not a UserBean.
			handleAfterDBEventForAdd(apiRequest, event.getEntity().getName(), userDO, (UserBean) apiRequest.inputData.getCurrentBeanObject());
		}
	}

	/** A new user: with a login name, it is mailed its login. */
	protected void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception {
		if (inputJSON.isLoginEnabled()) {
			// The user id is read from the AaaUser row fetched in afterDBEvent, not from the input
			// bean.
			sendMailForLogin(inputJSON, (Long) addDO.getFirstValue("AaaUser", "USER_ID"));
		}
	}

	/**
	 * Uses optString, which yields an empty string for any absent field, so the mail parser always
	 * gets all five keys.
	 */
	public void sendMailForLogin(EntityBeanObject inputJSON, Long userID) throws Exception {
		HashMap<String, Object> details = new HashMap<>();
		details.put("userID", userID);
		details.put("email", inputJSON.optString("email_id"));
		details.put("userName", inputJSON.optString("login_name"));
		details.put("userPwd", inputJSON.optString("password"));
		details.put("fullName", inputJSON.optString("name"));
		NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, details);
	}
}
