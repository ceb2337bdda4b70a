/*
 * Extends the post-save handling of users and technicians with MSP steps, run inside a transaction
 * the listener opens only when the request allows one. afterDBEvent runs the parent handling
 * first. Next, on an SCP license with an MDH setup, an updated user or technician whose login was
 * just enabled gets a role in each help desk. The shared MSP after-save operations run last. A
 * newly added unapproved user triggers a mail to technicians, and sendMailForLogin mails login
 * details built by getUserDetailsMap.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class MSPUserEntityListener extends UserEntityListener {

	private static Logger logger = Logger.getLogger(MSPUserEntityListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		DataObject userDO = null;

		APIRequest apiRequest = event.request;
		// When beginNewTxn is false, no transaction manager is fetched, and every begin, commit
		// and rollback below is skipped.
		Boolean canBeginTxn = apiRequest.beginNewTxn;
		TransactionManager txnMgr = null;

		String entityName = event.getEntity().getName();
		DataTransferObject dto = new DataTransferObject();

		if (canBeginTxn) {
			txnMgr = ResourcesUtil.getInstance().getUserTransaction();
		}
		try {
			if (canBeginTxn) {
				txnMgr.begin();
			}
			// userDO is set only when earlier processing stored it as a transient value; without
			// it the role step is skipped.
			if(apiRequest.getTransientValue("userDO") != null) {
				userDO = (DataObject)APIContext.getAPIRequest().getTransientValue("userDO");
			}

			if (("user".equals(entityName) || "technician".equals(entityName)) && ServiceDeskUtil.isSCPLicense()) {
				if (MDHSettings.getInstance().isMDHSetup() && apiRequest.operation == EntityOperation.UPDATE && userDO != null) {
					addSDGuestRoleForContact(userDO, apiRequest);
				}		
		}
			MSPUserAPIUtil.getInstance().handleAfterDBOperations(event);
			// Status 200 marks success; the finally block reads it to choose between commit and
			// rollback.
			dto.statusCode = 200;

		} catch (Exception e) {
			e.printStackTrace();
			// Setting a status other than 200 before rethrowing makes the finally block roll back
			// instead of committing.
			dto.statusCode = 11001;
			dto.message = new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error"); //No I18N
			throw e;
		} finally {
			try {
				if (dto.statusCode != 200 && canBeginTxn) {
					txnMgr.rollback();
				} else {
					if (canBeginTxn) {
						txnMgr.commit();
					}
					dto.message = "success"; //No I18N
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed commit loses the changes, so the caller must see it.
				if (dto.statusCode == 200) {
					throw e;
				}
			}
		}
	}
	private void addSDGuestRoleForContact(DataObject userDO, APIRequest apiRequest) throws Exception {
		UserBean bean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
		Long userID = bean.getId();
		// Roles are added only when login goes from disabled to enabled; an update that keeps
		// login on, or turns it off, does nothing.
		if (bean.isLoginEnabled() && !oldBean.isLoginEnabled()) {
			// The current help desk and skip-validation flag are saved so the finally block can
			// restore them after the loop switches the thread context for each help desk.
			Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
			Long accID = UserAPIUtil.getInstance().getAccountID(userDO);
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");	//No I18N
			try {
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					Long helpDeskID = (Long)row.get("ID");
					MDHThreadLocal.setHelpdeskId(helpDeskID);
					MDHThreadLocal.setUserSkipValidation(true);
					// A role is added only when the account id is known, the help desk lacks the
					// role, and the user is a portal user, so repeated updates add no duplicates.
					if ( (accID != null && !(UserAPIUtil.getInstance().isSDAuthRoleAlreadyExist(accID, helpDeskID)) ) && MDHUsers.getInstance().isPortalUser(userID) ) {
						DataObject roleDO = UserAPIUtil.getInstance().addSDAuthRoleForRequester(accID, helpDeskID);
						DataAccessUtil.getInstance().add(roleDO);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			}	
		}
	}
	@Override
	protected void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception {
		super.handleAfterDBEventForAdd(apiRequest, entityName, addDO, inputJSON);
		// The mail goes out only for users added with org_user_status UNAPPROVED, and only while
		// the Approval_Tech_Notification notification is enabled.
		if ("user".equals(entityName) && "UNAPPROVED".equals(inputJSON.optString("org_user_status")) && NotificationUtil.getInstance().isNotificationEnabled("Approval_Tech_Notification")) {
			JSONObject emailInfoObj = new JSONObject();
			emailInfoObj.put("requester_name", inputJSON.optString("name"));
			emailInfoObj.put("requester_email", inputJSON.optString("email_id"));
			emailInfoObj.put("notification_type", "Approval_Tech_Notification");
			NotificationStringParser.getInstance().mailTechsToApproveRequester(emailInfoObj);
		}
	}

	public void sendMailForLogin(EntityBeanObject inputJSON, Long userID) throws Exception {
		try {
			// The isCommonNotification flag is set only for ESM directories and removed in
			// finally, so it does not carry over to later work on the same thread.
			if (MDHThreadLocal.isESMDirectory()) {
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			}
			NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, getUserDetailsMap(userID, inputJSON));
		} catch (Exception e) {
			// Only the message of the original exception is kept; its type and stack trace are not
			// passed on.
			throw new Exception(e.getMessage());
		} finally {
			if (MDHThreadLocal.isESMDirectory()) {
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
		}

	}

	private HashMap getUserDetailsMap(Long userId, EntityBeanObject inputJSON) {
		// Fields missing from the bean become empty strings through optString.
		HashMap ht = new HashMap();
		ht.put("userID", userId);
		ht.put("email", inputJSON.optString("email_id"));
		ht.put("userName", inputJSON.optString("login_name"));
		ht.put("userPwd", inputJSON.optString("password"));
		ht.put("fullName", inputJSON.optString("name"));
		return ht;
	}
}
