package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/** The request ADD helpers: the defaults of a new request, its history, and what follows its insert. */
public class WorkOrderAddAPIUtil extends WorkOrderAPIUtil {

	public WorkOrderAddAPIUtil() throws Exception {
	}

	/** The edition's utility (WORKORDERADDAPI_UTIL). */
	public static WorkOrderAddAPIUtil getInstance() throws Exception {
		return (WorkOrderAddAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);
	}

	/** A new request without a site gets its requester's. */
	public void setAddRequestPreDefaultValues(WorkOrder woBean, boolean isRequestFromMobile) throws Exception {
		if (woBean.getSiteID() == null && woBean.getSiteName() == null) {
			assignRequesterSite(woBean, !ServiceDeskUtil.getInstance().isTechnicianCheck(woBean.getRequesterID()));
		}
	}

	/** The requester's own site (SDUser.SITEID), when he has one. */
	protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester) throws Exception {
		Long site = woBean.getRequesterID() == null ? null : ServiceDeskUtil.getInstance().getRequesterSite(woBean.getRequesterID());
		if (site != null) {
			woBean.setSiteID(site);
		}
	}

	/** The history of the new request: its CREATE entry, stored; the DO returned is written by the caller with what is added to it. */
	public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
		DataObject historyDO = new DataObject();
		historyDO.addRow(WorkOrderUtil.getInstance().createHistoryRow((Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"), "CREATE"));
		return DataAccessUtil.getInstance().add(historyDO);
	}

	/** After the insert: the request is notified on; one from a template gets the first level of the template's approvals. */
	public void invokePostDBHandlingForAdd(WorkOrder woBean, EntityEvent event) throws Exception {
		notifyOnRequest(woBean, event);
		if (woBean.getTemplateID() != null) {
			RequestMLAUtil.getInstance().addTemplateApprovalLevel(woBean);
		}
	}
}
