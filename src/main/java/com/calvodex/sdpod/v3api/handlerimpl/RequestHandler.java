package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests: a stored request is reached by whoever may access it; add and update run the request flow of the
 * edition's add and update utilities. References are resolved before the flow, except a site given by name only,
 * which the flow's hooks match (within the account) and which is resolved after them.
 */
public class RequestHandler extends DefaultEntityHandler {

	public RequestHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, eob, apiRequest)
				&& (info.oldBean == null || WorkOrderUtil.getInstance().checkUserAccessPersmission(info.oldBean.getId()));
	}

	/** The stored request's rows. */
	public DataObject fetchRequest(Long woId) throws Exception {
		return fetch(woId);
	}

	/** The fields of requests, with those the edition adds (the contract's name and number for those who may see contracts). */
	@Override
	public JSONObject getMetaInfo(APIRequest apiRequest) throws Exception {
		JSONObject answer = super.getMetaInfo(apiRequest);
		WorkOrderAPIUtil.getInstance().getLWFMetaInfo(answer.getJSONObject("metainfo"), entity.getName());
		return answer;
	}

	@Override
	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		MSPWorkOrder bean = (MSPWorkOrder) inputBean(apiRequest, null);
		authorize(apiRequest, null, bean);
		boolean accountGiven = bean.has("account");
		resolveAllButSiteName(apiRequest, bean, null);
		WorkOrderAddAPIUtil addUtil = WorkOrderAddAPIUtil.getInstance();
		addUtil.setAddRequestPreDefaultValues(bean, false);
		resolveReferences(apiRequest, bean, null);
		if (!accountGiven && bean.getAccountID() == null) {
			// a site given by name is an id only now: the pre-defaults take the account from it
			bean.remove("account");
			addUtil.setAddRequestPreDefaultValues(bean, false);
		}
		if (!accountGiven && bean.getAccountID() != null) {
			apiRequest.setTransientValue("MSP_REQUEST_ACCOUNT_REASON", new JSONObject().put("account_from", "site"));
		}
		WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(new EntityEvent(EventType.ADD, apiRequest, null, bean, null));
		apiRequest.entityId = persistNew(convertToDO(apiRequest));
		DataObject woDO = fetch(apiRequest.entityId);
		DataAccessUtil.getInstance().update(addUtil.handleHistoryForAdd(woDO, WorkOrderAPIUtil.getWOTransientObject(apiRequest)));
		MSPWorkOrder stored = (MSPWorkOrder) convertToJSON(apiRequest, woDO);
		addUtil.invokePostDBHandlingForAdd(stored, new EntityEvent(EventType.ADD, apiRequest, new LinkedHashMap<>(), stored, null));
		stored = (MSPWorkOrder) convertToJSON(apiRequest, fetch(apiRequest.entityId));
		fireEvent(EventType.ADD, apiRequest, new LinkedHashMap<>(), stored, null);
		return stored;
	}

	@Override
	protected EntityBeanObject update(APIRequest apiRequest) throws Exception {
		DataObject dobj = fetch(apiRequest.entityId);
		MSPWorkOrder oldBean = (MSPWorkOrder) convertToJSON(apiRequest, dobj);
		MSPWorkOrder bean = (MSPWorkOrder) inputBean(apiRequest, oldBean);
		authorize(apiRequest, oldBean, bean);
		resolveAllButSiteName(apiRequest, bean, oldBean);
		WorkOrderUpdateAPIUtil updateUtil = WorkOrderUpdateAPIUtil.getInstance();
		updateUtil.resetToOldValuesInBean(bean, oldBean);
		resolveReferences(apiRequest, bean, oldBean);
		updateUtil.invokePreDBHandlingForUpdate(apiRequest, oldBean, bean);
		WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(new EntityEvent(EventType.UPDATE, apiRequest, getDiff(oldBean, bean), bean, oldBean));
		Map<String, FieldDiff> diff = getDiff(oldBean, bean);
		for (String changed : diff.keySet()) {
			bean.copyFrom(new JSONObject().put(changed, bean.get(changed)), true);
		}
		updateDOForEdit(apiRequest, dobj);
		DataAccessUtil.getInstance().update(dobj);
		updateUtil.handleStatusChange(apiRequest, dobj, oldBean, bean);
		DataObject woDO = fetch(apiRequest.entityId);
		MSPWorkOrder stored = (MSPWorkOrder) convertToJSON(apiRequest, woDO);
		updateUtil.invokePostDBHandlingForUpdate(stored, woDO, new EntityEvent(EventType.UPDATE, apiRequest, diff, stored, oldBean));
		stored = (MSPWorkOrder) convertToJSON(apiRequest, fetch(apiRequest.entityId));
		fireEvent(EventType.UPDATE, apiRequest, diff, stored, oldBean);
		return stored;
	}

	/** Resolves the references, leaving a site given by name only to the flow's hooks. */
	private void resolveAllButSiteName(APIRequest apiRequest, MSPWorkOrder bean, EntityBeanObject oldBean) throws Exception {
		JSONObject site = bean.optJSONObject("site");
		boolean byName = site != null && !site.has("id");
		if (byName) {
			bean.remove("site");
		}
		resolveReferences(apiRequest, bean, oldBean);
		if (byName) {
			bean.put("site", site);
		}
	}
}
