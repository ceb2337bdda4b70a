package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import org.json.JSONObject;

/** The request UPDATE helpers: merging the stored values, status history, and what follows the update. */
public class WorkOrderUpdateAPIUtil extends WorkOrderAPIUtil {

	public WorkOrderUpdateAPIUtil() throws Exception {
	}

	/** The edition's utility (WORKORDERUPDATEAPI_UTIL). */
	public static WorkOrderUpdateAPIUtil getInstance() throws Exception {
		return (WorkOrderUpdateAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERUPDATEAPI_UTIL", null);
	}

	/** A request keeps its status and requester when the update clears them. */
	public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
		for (String kept : new String[] {"status", "requester"}) {
			if (woNewBean.isNull(kept) && !woOldBean.isNull(kept)) {
				woNewBean.put(kept, woOldBean.get(kept));
			}
		}
	}

	/** Keeps the stored request on the call, for what follows the update. */
	public void invokePreDBHandlingForUpdate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
		getWOTransientObject(request).setOldWOBean(woOldBean);
	}

	/** A status change is written to the request's history. */
	protected void handleStatusChangeForUpdate(Long woID, DataObject woDO, Long newStatusID, Long statusInDB, String statusChangeComments,
			APIRequest apiRequest, WorkOrderTransientObject woTransObj) throws Exception {
		DataObject historyDO = new DataObject();
		Row history = WorkOrderUtil.getInstance().createHistoryRow(woID, "STATUSCHANGE");
		historyDO.addRow(history);
		DataAccessUtil.getInstance().add(historyDO);
		historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(history.get("HISTORYID"), "STATUSID", String.valueOf(statusInDB),
				String.valueOf(newStatusID)));
		DataAccessUtil.getInstance().update(historyDO);
	}

	/** Runs handleStatusChangeForUpdate when the update changes the status. */
	public void handleStatusChange(APIRequest apiRequest, DataObject woDO, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
		if (woNewBean.getStatusID() != null && !woNewBean.getStatusID().equals(woOldBean.getStatusID())) {
			JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("request");
			handleStatusChangeForUpdate(woNewBean.getId(), woDO, woNewBean.getStatusID(), woOldBean.getStatusID(),
					input == null ? null : input.optString("status_change_comments", null), apiRequest, getWOTransientObject(apiRequest));
		}
	}

	/** After the update: the request is notified on. */
	public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event) throws Exception {
		notifyOnRequest(woNewBean, event);
	}
}
