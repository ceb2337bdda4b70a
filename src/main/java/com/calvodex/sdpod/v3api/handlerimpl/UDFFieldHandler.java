/*
 * Adds and edits custom-field definitions for the module named by the bean's "entity" value. On a
 * write, authorization hands the request to that module's UDF agent and keeps the agent on the
 * request. handleOperation then reads the agent back for its follow-ups. Before conversion, the
 * bean is completed from the module's metadata and its existing fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.additionalfields.DefaultUDFAgent;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;

/**
 * Custom fields (udf_field) of an entity, stored in UDFFieldDefinition. Each write runs the module's UDF agent:
 * its authorization before, its follow-up after, whether or not the write succeeds. A new field gets its name (one no
 * live field of the entity holds) and value table from its type.
 */
public class UDFFieldHandler extends AdminEntityHandler {
	/**
	 * Key of the request's transient value that carries the agent from isAuthorized to
	 * handleOperation.
	 */
	private static final String AGENT = "udfAgent";

	public UDFFieldHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean allowed = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// Reads need no agent. A refusal by the default check returns before any agent is looked
		// up.
		if (!allowed || apiRequest.operation == EntityOperation.GET) {
			return allowed;
		}
		DefaultUDFAgent agent = DefaultUDFAgent.getUDFAgent(eob.optString("entity"));
		// The agent's checks return nothing. A check that returns normally lets the write proceed.
		agent.fieldsAuthorization(info, eob, apiRequest);
		if (eob.isUserGivenField("options")) {
			agent.optionsAuthorization(info, eob, apiRequest);
		}
		// No agent is stored for GET or refused requests, so handleOperation runs no follow-ups
		// for them.
		apiRequest.setTransientValue(AGENT, agent);
		return true;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		APIResult result = null;
		try {
			result = super.handleOperation(apiRequest);
		} finally {
			// This block also runs after a failed operation. The original exception propagates
			// once the follow-ups finish, unless they throw themselves.
			DefaultUDFAgent agent = (DefaultUDFAgent) apiRequest.getTransientValue(AGENT);
			if (agent != null) {
				// The event type is taken from the operation's name, so a write operation without
				// an EventType of the same name makes valueOf throw.
				EntityEvent event = new EntityEvent(EventType.valueOf(apiRequest.operation.name()), apiRequest, null,
						apiRequest.inputData.getCurrentBeanObject(), apiRequest.authInfo.oldBean);
				agent.fieldsPostDBOperations(event);
				if (apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject().isUserGivenField("options")) {
					// result != null tells the options follow-up whether the operation completed.
					agent.optionsPostDBOperations(event, result != null);
				}
			}
		}
		return result;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject field = apiRequest.inputData.getCurrentBeanObject();
		Entity module = Entity.getByName(field.optString("entity"));
		if (module == null) {
			// The field must name a known entity. Otherwise the input is refused as an invalid
			// value for "entity".
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "entity");
		}
		String type = field.optString("type", FieldTypes.STRING);
		field.put("type", type);
		if (!field.has("table_name")) {
			// Multi-select fields use the module's udf_multi_table and every other type its
			// udf_table, unless the caller gave a table.
			field.put("table_name", module.getMetaValue(FieldTypes.MULTI_SELECT.equals(type) ? "udf_multi_table" : "udf_table"));
		}
		if (!field.has("name")) {
			// Numbering starts one past the count of the module's dynamic fields and climbs past
			// any taken name. For example, with 3 dynamic fields and udf_string_4 taken, a new
			// string field is named udf_string_5.
			long count = module.getFields().stream().filter(f -> f.isDynamicField()).count() + 1;
			while (module.getFieldByName("udf_" + type + "_" + count) != null) {
				count++;
			}
			field.put("name", "udf_" + type + "_" + count);
		}
		return super.convertToDO(apiRequest);
	}
}
