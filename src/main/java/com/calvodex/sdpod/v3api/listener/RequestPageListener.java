package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.survey.util.CommonSurveyUtil;

import org.json.JSONObject;

/**
 * After a request is added or updated: its custom triggers are selected (RequestActionExecutionUtil); when it has just
 * been closed (its status is the one named "Closed"), its survey is sent (CommonSurveyUtil).
 */
public class RequestPageListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.ADD && event.getType() != EventType.UPDATE) {
			return;
		}
		EntityBeanObject request = event.new_beanobj;
		RequestActionExecutionUtil.getInstance().executeActionTriggers("Request", request, id(request, "site"));
		Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		boolean wasClosed = event.old_ro_beanobj != null && closed != null && closed.equals(id(event.old_ro_beanobj, "status"));
		if (closed != null && closed.equals(id(request, "status")) && !wasClosed) {
			CommonSurveyUtil.getInstance().sendSurvey(request.getId(), id(request, "requester"));
		}
	}

	private static Long id(JSONObject bean, String field) {
		JSONObject reference = bean.optJSONObject(field);
		return reference == null || !reference.has("id") ? null : reference.getLong("id");
	}
}
