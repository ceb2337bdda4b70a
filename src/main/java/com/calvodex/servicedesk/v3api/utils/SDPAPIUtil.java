package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/** v3 API calls made from inside the program. */
public class SDPAPIUtil {

	/**
	 * Updates each record of the entity with the same input, as the user, inside the current call. The answer's
	 * status is FAILED when any update was refused; its result lists each record's status. The flags of the
	 * core's bulk flow (notification, history and the like) change nothing here.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, Object criteria, JSONObject input, Long userId,
			Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, Object extra, Boolean flag5, Boolean flag6) throws Exception {
		Entity entity = Entity.getByName(entityName);
		JSONObject entityInput = new JSONObject().put(entityName, input);
		APIRequest bulk = new APIRequest(userId, entity, null, EntityOperation.UPDATE, new InputData(entityInput));
		APIRequest outer = APIContext.getAPIRequest();
		JSONArray statuses = new JSONArray();
		boolean failed = false;
		for (Long id : ids) {
			APIRequest one = new APIRequest(userId, entity, id, EntityOperation.UPDATE, new InputData(new JSONObject(entityInput.toString())));
			APIContext.setAPIRequest(one);
			try {
				entity.getHandler().handleOperation(one);
				statuses.put(new JSONObject().put("id", id).put("status", "success"));
			} catch (SDPAPIException e) {
				failed = true;
				statuses.put(new JSONObject().put("id", id).put("status", "failed").put("status_code", e.getCode()));
			} finally {
				APIContext.setAPIRequest(outer);
			}
		}
		bulk.er = new EntityOrRelationshipResponse(entityName);
		bulk.er.setData(new JSONObject().put(entity.getPlural(), statuses));
		bulk.er.setFinalStatus(failed ? MessageType.FAILED : MessageType.SUCCESS);
		bulk.result = new APIResult(bulk.er);
		return bulk;
	}

	/**
	 * Runs one operation of the entity's handler in-process, as the user (null: the caller), inside the current call, with the
	 * entity's fields as input: the answer's result and er hold the outcome (status FAILED with the error's code and field when it
	 * was refused). The flags of the core's internal call (notification, history and the like) change nothing here.
	 */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, Object p5, Object p6,
			Object p7, boolean flag8, boolean flag9, boolean flag10, Long userId, boolean flag12, Object p13, boolean flag14) throws Exception {
		return invoke(entityName, id, operation, input, null, userId);
	}

	/** The same, with one more flag of the core's internal call. */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, Object p5, Object p6,
			Object p7, boolean flag8, boolean flag9, boolean flag10, Long userId, boolean flag12, Object p13, boolean flag14, boolean flag15) throws Exception {
		return invoke(entityName, id, operation, input, null, userId);
	}

	/** The same, under the navigation's parent record when one is given. */
	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
			Object extra, boolean flag1, Long userId, boolean flag2, Object extra2) throws Exception {
		return invoke(entityName, entityId, operation, input, navigationInfo, userId);
	}

	private static APIRequest invoke(String entityName, Long id, EntityOperation operation, JSONObject input,
			NavigationInfo navigationInfo, Long userId) throws Exception {
		Entity entity = Entity.getByName(entityName);
		APIRequest call = new APIRequest(userId != null ? userId : ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), entity, id, operation,
				new InputData(input == null ? new JSONObject() : new JSONObject().put(entityName, input)));
		call.navigationInfo = navigationInfo;
		APIRequest outer = APIContext.getAPIRequest();
		APIContext.setAPIRequest(call);
		try {
			call.result = entity.getHandler().handleOperation(call);
			call.er = call.result.getResponse();
			call.er.setFinalStatus(MessageType.SUCCESS);
		} catch (SDPAPIException e) {
			call.er = new EntityOrRelationshipResponse(entityName);
			call.er.setData(new JSONObject().put("status_code", e.getCode()).put("field", e.getField()));
			call.er.setFinalStatus(MessageType.FAILED);
			call.result = new APIResult(call.er);
		} finally {
			APIContext.setAPIRequest(outer);
		}
		return call;
	}

	/** Where the path (/{entities}/{id}/{sub-resource}) stands: its parent record and sub-resource. */
	public static NavigationInfo getNavigationInfo(String path) throws Exception {
		return APIFrameworkUtil.getNavigationInfo(path);
	}

	/**
	 * Runs the operation on several records of the entity (the navigation's sub-resource when given) inside the current call,
	 * as the caller: UPDATE takes each record's fields with its "id" from the input, DELETE the ids. The flags of the core's
	 * bulk flow change nothing here.
	 */
	public static void invokeBulkOperation(String entityName, Long[] ids, EntityOperation operation, JSONArray input,
			NavigationInfo navigationInfo, Object p6, Object p7, boolean flag8, boolean flag9, Object p10,
			Object p11, Object p12, boolean flag13, boolean flag14, Object transientObj, boolean flag16, Boolean flag17) throws Exception {
		Entity entity = navigationInfo != null ? navigationInfo.getParentEntity().getChildEntity(navigationInfo.getRefField()) : Entity.getByName(entityName);
		int count = operation == EntityOperation.DELETE ? ids.length : input.length();
		APIRequest outer = APIContext.getAPIRequest();
		for (int i = 0; i < count; i++) {
			JSONObject fields = operation == EntityOperation.DELETE ? new JSONObject() : new JSONObject(input.getJSONObject(i).toString());
			Long id = operation == EntityOperation.DELETE ? ids[i] : Long.valueOf(fields.remove("id").toString());
			APIRequest one = new APIRequest(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), entity, id, operation,
					new InputData(new JSONObject().put(entity.getName(), fields)));
			one.navigationInfo = navigationInfo;
			APIContext.setAPIRequest(one);
			try {
				entity.getHandler().handleOperation(one);
			} finally {
				APIContext.setAPIRequest(outer);
			}
		}
	}
}
