/*
 * Extends the work-order API helper with MSP behaviour, where each request belongs to a customer
 * account and may carry a billing contract. Before a save, invokePreDBHandlingsInBean checks or
 * replaces the request's contract and sets its billable flag. On a change to Closed,
 * invokeStatusChangeRelatedOperation records cost and consumed units. Several overrides take the
 * parent's JSON result and edit it, for example per-account approval settings and contract fields
 * in rule and list metadata. Synchronous notifications run with the request's account placed in
 * MSPThreadLocal and restored afterwards.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderAPIUtil extends WorkOrderAPIUtil {

	/**
	 * Internal event for sign-off. Its description comes from the i18n key alone, because
	 * getParamsForOperationDescription supplies no parameters.
	 */
	public enum INTERNAL_OPERATIONS implements EntityInternalEvent{
		SIGNOFF("sdp.request.closed.signoff.info");

		private String i18NKeyForOperationDescription=null;
		INTERNAL_OPERATIONS(String i18NKeyForOperationDescription){
			this.i18NKeyForOperationDescription=i18NKeyForOperationDescription;
		}
		public String getI18NKeyForOperationDescription() {
			return i18NKeyForOperationDescription;
		}

		public String getParamsForOperationDescription() {
			return null;
		}

		/**
		 * The string form is the constant's name, e.g. "SIGNOFF".
		 */
		public String getEntityInternalEventAsString(){
			return this.toString();
		}
	}

	private static Logger logger = Logger.getLogger(MSPWorkOrderAPIUtil.class.getName());

	static {
		// Runs once when the class loads and adds these workflow-rule criteria contexts to
		// WFRuleCriteriaWithMSPFields, alongside whatever the set already holds.
		WFRuleCriteriaWithMSPFields.add("request_custom_trigger.criteria");
		WFRuleCriteriaWithMSPFields.add("incident_request_business_rule.criteria"); // No I18N
		WFRuleCriteriaWithMSPFields.add("service_request_business_rule.criteria");
		WFRuleCriteriaWithMSPFields.add("request_timer.criteria");
		WFRuleCriteriaWithMSPFields.add("request_pre_rule.criteria");
		WFRuleCriteriaWithMSPFields.add("request_post_rule.criteria");
		WFRuleCriteriaWithMSPFields.add("note_business_rule.criteria");
		WFRuleCriteriaWithMSPFields.add("note_custom_trigger.criteria");
		WFRuleCriteriaWithMSPFields.add("notification_business_rule.criteria");
		WFRuleCriteriaWithMSPFields.add("notification_custom_trigger.criteria");
		WFRuleCriteriaWithMSPFields.add("approval_custom_trigger.criteria");
		WFRuleCriteriaWithMSPFields.add("approval_level_custom_trigger.criteria");
	}

	public MSPWorkOrderAPIUtil() throws Exception{
		super();
	}

	/**
	 * The holder is initialised only on the first getInstance call, so the instance is built
	 * lazily and once, through the JVM's class initialisation.
	 */
	private static class ObjectHolder {
		 public static MSPWorkOrderAPIUtil instance;
	        static {
	        try {
	            // A class configured under WORKORDERAPI_UTIL is preferred, with this class as the
	            // fallback. If creation throws, the error is logged and getInstance returns null.
	            instance = (MSPWorkOrderAPIUtil)HdServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
	            if(instance == null){
	            	instance = new MSPWorkOrderAPIUtil();
	            }
	        } catch (Exception e) {
	            logger.log(Level.SEVERE,"Unable to instantiate class for MSPWorkOrderAPIUtil:",e);
	        }
	    }
	}
	public static MSPWorkOrderAPIUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Billing runs only when the status really becomes Closed. On ADD any non-null new status
	 * counts; on UPDATE the old status must be known and different.
	 */
	public void invokeStatusChangeRelatedOperation(WorkOrder woNewBean, EntityEvent event) throws Exception {
		Long newStatusID = woNewBean.getStatusID();
		Long oldStatusID = null;
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		if (currentOperationType == EntityOperation.UPDATE) {
			oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}
		// Example: an UPDATE from Open to Closed bills, but Closed to Closed does not. Any other
		// operation type also fails this test, because oldStatusID stays null.
		if (newStatusID != null && (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !oldStatusID.equals(newStatusID)))) {
			if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
				// Cost rows are added before consumed units are recorded. Both are keyed by the
				// work order id, and the acting user is taken from HdServiceDeskUtil.
				CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(woNewBean.getId(), HdServiceDeskUtil.getInstance().getUserId());
				MSPBillingUtil.getInstance().addConsumedUnitsForRequest(woNewBean.getId());
			}
		}
	}
	
	/**
	 * For service templates that carry approval configurations, replaces them with the settings
	 * for the request's account. Any exception is caught and the parent's response is returned as
	 * built so far.
	 */
	@Override
	public JSONObject getRequestDetailsJSON(HttpServletRequest request,Long woId,DataObject woDO,SDPAPIForm form,boolean fromApproval){
		JSONObject responseObj = super.getRequestDetailsJSON(request,woId,woDO,form,fromApproval);
		try{
			if(responseObj.has("request_template")){
				JSONObject reqTempObj = responseObj.getJSONObject("request_template");
				if(reqTempObj.has("is_service_template") && reqTempObj.getBoolean("is_service_template") && reqTempObj.has("approval_configurations")){
					Row tempRow = woDO.getFirstRow("WorkOrder");
					Long templateId = (Long) tempRow.get("TEMPLATEID");
					Row accountRow = woDO.getFirstRow("WorkOrderAccountMapping");
					Long accountId = (Long) accountRow.get("ACCOUNTID");
					// Templates that run on the default workflow are looked up with account 0
					// instead of the request's own account.
					if(MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId)){
						accountId = 0L;
					}
					JSONObject mspApprovalConfig = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(templateId, accountId);
					reqTempObj.put("approval_configurations", mspApprovalConfig);
					responseObj.put("request_template", reqTempObj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseObj;
	}

	/**
	 * For business-rule field-update actions, relabels the accountcontract field and strips every
	 * key except display_name, type and fields.
	 */
	@Override
	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		metaInfo = super.getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		// Without a fields object or a context string, the parent's metadata is returned as it is.
		if(metaInfoObj == null || forStr == null || "".equals(forStr)){
			return metaInfo;
		}
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr)){
			if(metaInfoObj.has("accountcontract") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("accountcontract"))){
				JSONObject contractObj = metaInfoObj.optJSONObject("accountcontract");
				contractObj.put("display_name",bnd.getString("msp.contract.associate.contract"));
				// The key names are copied into an array first, so removing entries from the
				// object does not disturb this loop.
				JSONArray keys = contractObj.names();
				for(int i=0;i<keys.length();i++){
					if("display_name".equals(keys.get(i)) || "type".equals(keys.get(i)) || "fields".equals(keys.get(i))){
						continue;
					}
					contractObj.remove(String.valueOf(keys.get(i)));
				}
			}
		}
		return metaInfo;
	}

	/**
	 * Does the same pruning as the action variant, but for request trigger, pre-rule, post-rule
	 * and timer criteria, and with a different label key.
	 */
	@Override
	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		metaInfo = super.getModifiedWFRuleCriteriaMetaInfo(forStr, metaInfo);
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if(metaInfoObj == null || forStr == null || "".equals(forStr)){
			return metaInfo;
		}
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		if("request_custom_trigger.criteria".equals(forStr) || "request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr) || "request_timer.criteria".equals(forStr)){
			if(metaInfoObj.has("accountcontract") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("accountcontract"))){
				JSONObject contractObj = metaInfoObj.optJSONObject("accountcontract");
				contractObj.put("display_name",bnd.getString("sdp.msp.billing.contracts.si"));
				JSONArray keys = contractObj.names();
				for(int i=0;i<keys.length();i++){
					if("display_name".equals(keys.get(i)) || "type".equals(keys.get(i)) || "fields".equals(keys.get(i))){
						continue;
					}
					contractObj.remove(String.valueOf(keys.get(i)));
				}
			}
		}
		return metaInfo;
	}
	
	/**
	 * Runs the parent's handling first. Then, only under an MSP license, it corrects the contract
	 * and billable flag on the new bean before it is written.
	 */
	@Override
	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
		super.invokePreDBHandlingsInBean(event);
		
		if(ServiceDeskUtil.isMSPLicense()){
			MSPWorkOrder woNewBean = (MSPWorkOrder)event.new_beanobj;
			MSPWorkOrder woOldBean = (MSPWorkOrder)event.old_ro_beanobj;
			MSPBillingUtil mspBillingUtil = MSPBillingUtil.getInstance();
			Long accountId = woNewBean.getAccountID();
			if(EventType.ADD.equals(event.getType())) {
				// On ADD, an invalid contract is dropped and a default is tried in its place. A
				// request left with no contract, or on a Fixed Charge plan, is marked billable.
				if(!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
					woNewBean.remove("accountcontract");
				}
				if(woNewBean.getAccountcontractID()==null) {
					mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
				}
				if(woNewBean.getAccountcontractID()==null || "Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))){
					woNewBean.setIsBillableRequest(true);
				}
			}
			else if(EventType.UPDATE.equals(event.getType())){ 
				// On UPDATE, a work order that is not applicable for billing loses its contract.
				// An invalid contract is replaced by the old one if that was different, otherwise
				// by the default.
				if(!mspBillingUtil.isWorkOrderApplicableForBilling(woNewBean.getWorkOrderID(),accountId)){
					woNewBean.remove("accountcontract");
				}else if(!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())){
					Long invalidContractId = woNewBean.getAccountcontractID();
					woNewBean.remove("accountcontract");
					// Ids are compared as strings, so a null on either side becomes "null" instead
					// of throwing. Example: old 7 with invalid new 9 restores 7, while old 9 with
					// new 9 falls back to the default.
					if(woOldBean.getAccountcontractID() !=null && !String.valueOf(woOldBean.getAccountcontractID()).equals(String.valueOf(invalidContractId))){
						woNewBean.setAccountcontractID(woOldBean.getAccountcontractID());
					}else{
						mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
					}
				}
				// Once a Charge Per Incident request is billed, or its job sheet is confirmed, the
				// billable flag keeps its old value. The no-contract or Fixed Charge check that
				// follows can still set it to true.
				if("Charge Per Incident".equals(MSPBillingUtil.getInstance().getPlanType(woOldBean.getAccountcontractID())) && (MSPBillingUtil.getInstance().isWorkOrderBilled(woNewBean.getWorkOrderID()) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(woNewBean.getWorkOrderID()))){
					woNewBean.setIsBillableRequest(woOldBean.getIsBillableRequest());
				}
				if(woNewBean.getAccountcontractID()==null || "Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))){
					woNewBean.setIsBillableRequest(true);
				}
			}
		}
	}

	/**
	 * Fills AccountThreadLocal only when it holds no account (null or 0). It takes
	 * request.account.id when the response has a request, otherwise the template's first
	 * associated account; an existing non-zero account is kept.
	 */
	protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception{
		Long accountId = AccountThreadLocal.getAccountId();
		if ((accountId == null || Long.valueOf(0).equals(accountId)) && responseObj.has("request")) {
			if(responseObj.getJSONObject("request").has("account") && !responseObj.getJSONObject("request").isNull("account")) {
				Long requestaccount = responseObj.getJSONObject("request").getJSONObject("account").optLong("id");
				// Only a positive id is set. optLong yields 0 when id is absent, and that value is
				// skipped.
				if(requestaccount!=null && requestaccount>0)
					AccountThreadLocal.setAccountId(requestaccount);		
			}
		} else if (accountId == null || Long.valueOf(0).equals(accountId)) {
			if(responseObj.has("template")) {
			// This path expects template.associated_accounts to hold at least one entry; otherwise
			// the JSON call throws.
			Long templateAccount = responseObj.getJSONObject("template").getJSONArray("associated_accounts").getJSONObject(0).getLong("id");
			AccountThreadLocal.setAccountId(templateAccount);
			}
		}
	}
	
	/**
	 * The requester and account are read from the first WorkOrder and WorkOrderAccountMapping rows
	 * of woDo.
	 */
	public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception{
		Long requesterID = (Long) woDo.getFirstValue("WorkOrder", "REQUESTERID");
		Long woAccId = (Long) woDo.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");

		return MSPServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterID, woAccId);
	}
	
	@Override
	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {
		metaInfo = super.getLWFMetaInfo(metaInfo,module);
		// Without permission to view billing contracts, the parent's metadata is returned
		// unchanged.
		if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// metaInfo must already hold a fields object, because get throws if it is absent. The
		// contract name and number are added as single-line string fields.
		JSONObject fieldsObj = (JSONObject) metaInfo.get("fields");
		JSONObject accountcontractname = new JSONObject();
		accountcontractname.put("display_type", "Single Line");
		accountcontractname.put("type", "string");
		accountcontractname.put("display_name", bnd.getString("sdp.contract.addNew.CName"));
		fieldsObj.put("accountcontract.name", accountcontractname);
		JSONObject accountcontractnumber = new JSONObject();
		accountcontractnumber.put("display_type", "Single Line");
		accountcontractnumber.put("type", "string");
		accountcontractnumber.put("display_name", bnd.getString("msp.contract.no"));
		fieldsObj.put("accountcontract.contractnumber", accountcontractnumber);
		metaInfo.put("fields", fieldsObj);
		}
		return metaInfo;
	}
	
	@Override
	public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify, NotificationBean notifyOldBean,
			Map<String, Object> inputData, Long loggedInUserId, Long helpdeskId, WorkOrder woBean,
			String operationDetail) {
		// Notify with the request's account set in the thread local, then restore the previous account
		HashMap mspThreadLocalMap = MSPThreadLocal.get();
		// Key "1" of the MSPThreadLocal map holds the account id as a string. The prior value is
		// saved so the finally block can put it back even when the notification fails.
		String oldAccountId = (String) mspThreadLocalMap.get("1");
		try {
			Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
			mspThreadLocalMap.put("1", String.valueOf(accountId));
			MSPThreadLocal.set(mspThreadLocalMap);
			super.notifyOnRequestSynchronousUsingAPI(woId,userId,notify, notifyOldBean,
					inputData, loggedInUserId, helpdeskId, woBean,
					operationDetail);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occured while setting account in threadlocal");
			e.printStackTrace();
		}finally {
			// Restoring here keeps the request's account from carrying over to later work on this
			// thread. If there was no prior value, null is put back.
			mspThreadLocalMap.put("1", oldAccountId);
			MSPThreadLocal.set(mspThreadLocalMap);
			logger.log(Level.FINE," Account ID reseted to {0} ",oldAccountId);
		}
		
	}

	/**
	 * Returns false only when no account is given (null or 0) and the user is SDAdmin or the
	 * system user. Example: account 12 gives true for every user, and account 0 gives true for
	 * anyone else.
	 */
	public boolean restrictAccountOnServiceCategoryInRequestAllowedValues(Long userId,Long accountId) throws  Exception{
		if(accountId != null && !accountId.equals(0L)){
			return true;
		}else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId) || ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Adds a FROM_ADDRESS_REASON history diff row under the given row's HISTORYID, with an empty
	 * old value and the reason JSON as the new value. Nothing is added when no reason is set.
	 */
	protected void addMSPHistoryForNotification(DataObject historyDO, Row historyRow) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		MSPNotificationTransientObject mspnotifyTrans = MSPRequestNotificationAPIUtil.getMSPNotificationTransientObject(apiRequest);
		JSONObject fromAddresReasonObj = mspnotifyTrans.getFromAddressReason();
		if (fromAddresReasonObj != null && !fromAddresReasonObj.isEmpty()) {
			historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "FROM_ADDRESS_REASON", "", fromAddresReasonObj.toString()));
		}
	}

}
