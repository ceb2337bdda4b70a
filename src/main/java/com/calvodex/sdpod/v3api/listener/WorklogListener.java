/*
 * Acts only on an update whose is_billable value differs between the stored and the new worklog.
 * It then rewrites TIMESPENT on the WorkLogCharges row whose CHARGEID is the worklog's id: the new
 * time_spent when billable, else null. Adds, deletes and updates that keep the same billability
 * change nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.WorklogBean;

import java.util.Objects;

/** Keeps a worklog's billable time (WorkLogCharges) in step with its billability: its time spent when billable, else none. */
public class WorklogListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (EventType.UPDATE.equals(event.getType()) && getIsWorklogBillabilityChanged((WorklogBean) event.old_ro_beanobj, (WorklogBean) event.new_beanobj)) {
			UpdateQueryImpl update = new UpdateQueryImpl("WorkLogCharges");
			update.setCriteria(new Criteria(Column.getColumn("WorkLogCharges", "CHARGEID"), event.new_beanobj.getId(), QueryConstants.EQUAL));
			// optBoolean reads a missing is_billable as false, so such a worklog has its TIMESPENT
			// cleared.
			update.setUpdateColumn("TIMESPENT", event.new_beanobj.optBoolean("is_billable") ? event.new_beanobj.opt("time_spent") : null);
			ResourcesUtil.getInstance().update(update);
		}
	}

	protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
		return !Objects.equals(oldBean.opt("is_billable"), newBean.opt("is_billable"));
	}
}
