package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Notification templates (NotificationContent). Once a template's rows are built for an add or update, its HTML
 * content is handed to handleHTMLContent. GET /{templates}/{id}/dollar_variables lists the ${..} variables the
 * template may use: the fields of its module's entity, or for a chat template (module "chat") the chat's variable.
 */
public class NotificationTemplateHandler extends DefaultEntityHandler {

	public NotificationTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		handleHTMLContent(bean, dobj, apiRequest, getDiff(entity.newBean(), bean));
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		handleHTMLContent(bean, dobj, apiRequest, getDiff(apiRequest.authInfo.oldBean, bean));
	}

	/** The template's rows are built with its content as given; the edition may act on them. */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
	}

	@Override
	public JSONObject handleCustomOperation(APIRequest apiRequest, String operation) throws Exception {
		if (!"dollar_variables".equals(operation) || apiRequest.entityId == null) {
			return super.handleCustomOperation(apiRequest, operation);
		}
		EntityBeanObject template = convertToJSON(apiRequest, fetch(apiRequest.entityId));
		authorize(apiRequest, template, template);
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("dollar_variables");
		if ("chat".equalsIgnoreCase(template.optString("module"))) {
			modifyDollarVarsTemplateResponseForChat(response, new SDResourceBundle(apiRequest.userId));
			return response.getData();
		}
		Entity module = Entity.getByName(template.optString("module"));
		if (module == null) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "module");
		}
		JSONArray variables = new JSONArray();
		for (Field field : module.getFields()) {
			variables.put(new JSONObject().put("name", "${" + module.getName() + "." + field.getName() + "}").put("display_name", field.getName()));
		}
		response.setData(new JSONObject().put("dollar_variables", variables));
		return response.getData();
	}

	/** The variable of a chat template: the requester's name. */
	public void modifyDollarVarsTemplateResponseForChat(EntityOrRelationshipResponse response, SDResourceBundle bnd) {
		response.setData(new JSONObject().put("name", "${requester.name}").put("display_name", bnd.getString("sdp.requester.name")));
	}
}
