package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.RequestHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The request (WorkOrder) helpers of the v3 flow shared by its add and update: defaults, metadata, responses, notifications. */
public class WorkOrderAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	private static final String TRANSIENT_KEY = "WO_TRANSIENT_OBJECT";
	/** The rule-criteria keys whose criteria metadata carries the MSP fields account, site and accountcontract. */
	protected static final Set<String> WFRuleCriteriaWithMSPFields = new LinkedHashSet<>();

	public WorkOrderAPIUtil() throws Exception {
	}

	/** The edition's utility (WORKORDERAPI_UTIL). */
	public static WorkOrderAPIUtil getInstance() throws Exception {
		return (WorkOrderAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
	}

	/** The request call's transient object, made on first use. */
	public static WorkOrderTransientObject getWOTransientObject(APIRequest apiRequest) {
		Object transientObject = apiRequest.getTransientValue(TRANSIENT_KEY);
		if (transientObject == null) {
			transientObject = new WorkOrderTransientObject();
			apiRequest.setTransientValue(TRANSIENT_KEY, transientObject);
		}
		return (WorkOrderTransientObject) transientObject;
	}

	protected WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
		return getWOTransientObject(event.request);
	}

	/** The request's details ({"request": ..}, with "request_template" when it has one); the account context is taken from them. */
	public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form, boolean fromApproval) {
		try {
			Entity entity = Entity.getByName("request");
			RequestHandler handler = (RequestHandler) entity.getHandler();
			APIRequest apiRequest = new APIRequest(HdServiceDeskUtil.getInstance().getUserId(), entity, woId, null, null);
			JSONObject details = handler.convertToJSON(apiRequest, woDO != null ? woDO : handler.fetchRequest(woId));
			JSONObject response = new JSONObject().put("request", details);
			Long templateId = ((WorkOrder) details).getTemplateID();
			if (templateId != null) {
				response.put("request_template", new JSONObject().put("id", templateId).put("is_service_template",
						com.calvodex.servicedesk.utils.MSPServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)));
			}
			handleTemplateResponseForMSP(response);
			return response;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hook after a request or template response is built; the core keeps no account context. */
	protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {
	}

	/** The metadata of a rule action editor: request business-rule field updates may set the MSP fields. */
	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		return forStr != null && forStr.endsWith("_request_business_rule.field_update") ? addMSPFields(metaInfo) : metaInfo;
	}

	/** The metadata of a rule criteria editor: the listed keys' criteria may use the MSP fields. */
	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		return WFRuleCriteriaWithMSPFields.contains(forStr) ? addMSPFields(metaInfo) : metaInfo;
	}

	private static JSONObject addMSPFields(JSONObject metaInfo) throws Exception {
		JSONObject fields = metaInfo.optJSONObject("fields");
		if (fields == null) {
			fields = new JSONObject();
			metaInfo.put("fields", fields);
		}
		for (String name : new String[] {"account", "site", "accountcontract"}) {
			Field field = Entity.getByName("request").getFieldByName(name);
			fields.put(name, new JSONObject().put("display_name", name).put("type", field.getType()).put("lookup_entity", field.getReferredEntity().getName())
					.put("api_name", name).put("fields", new JSONObject().put("name", new JSONObject().put("type", "string"))));
		}
		return metaInfo;
	}

	/** Before a request is written: a new request without a status is Open. */
	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
		WorkOrder bean = (WorkOrder) event.new_beanobj;
		if (EventType.ADD.equals(event.getType()) && bean.getStatusID() == null) {
			bean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
		}
	}

	/** The metadata of the module's list view: its fields with their types. */
	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {
		JSONObject fields = metaInfo.optJSONObject("fields") != null ? metaInfo.getJSONObject("fields") : new JSONObject();
		for (Field field : Entity.getByName(module).getFields()) {
			fields.put(field.getName(), fields.optJSONObject(field.getName(), new JSONObject()).put("type", field.getType()).put("display_name", field.getName()));
		}
		return metaInfo.put("fields", fields);
	}

	/** Notifies on a request operation: the notification is logged with its account context; no mail is sent. */
	public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify, NotificationBean notifyOldBean, Map<String, Object> inputData,
			Long loggedInUserId, Long helpdeskId, WorkOrder woBean, String operationDetail) throws Exception {
		LOGGER.log(Level.INFO, "Request {0}: {1} by {2} in account {3}", new Object[] {woId, notify, loggedInUserId, MSPThreadLocal.get().get("1")});
	}

	/** Notifies on the request operation with the request as it is stored. */
	protected void notifyOnRequest(WorkOrder woBean, EntityEvent event) throws Exception {
		Long userId = event.request.userId;
		getInstance().notifyOnRequestSynchronousUsingAPI(woBean.getId(), userId, event.getType().name(), null, event.request.inputData.getInputJSON().toMap(), userId,
				null, woBean, event.getType().name());
	}

	/** Writes the history entry of a notification sent on the request. */
	public void addNotificationHistory(Long woId) throws Exception {
		DataObject historyDO = new DataObject();
		Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(woId, "NOTIFICATION");
		historyDO.addRow(historyRow);
		DataAccessUtil.getInstance().add(historyDO);
		addMSPHistoryForNotification(historyDO, historyRow);
		DataAccessUtil.getInstance().update(historyDO);
	}

	/** Hook while a notification's history is written; the core adds nothing. */
	protected void addMSPHistoryForNotification(DataObject historyDO, Row historyRow) throws Exception {
	}
}
