package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.bean.WorkOrder;

/** What a request call keeps beside its input: the stored request before an update. */
public class WorkOrderTransientObject {
	private WorkOrder oldWOBean;

	public WorkOrder getOldWOBean() {
		return oldWOBean;
	}

	public void setOldWOBean(WorkOrder oldWOBean) {
		this.oldWOBean = oldWOBean;
	}
}
