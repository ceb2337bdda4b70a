/*
 * Keeps MSP billing data in step with worklogs on requests. After the parent listener runs, each
 * add, update or delete adjusts consumed units and the request's worklog metadata. Adds apply the
 * new bean, and deletes remove the old bean. Updates remove the old values and then apply the new
 * ones. getIsWorklogBillabilityChanged reports whether the billable flag differs between two
 * beans.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class MSPWorklogListener extends WorklogListener {	
	private static final Logger LOGGER = Logger.getLogger(MSPWorklogListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		NavigationInfo navigationInfo = event.getNavigationInfo();
		String parentEntityName = navigationInfo.getParentEntity().getName();
		// Worklogs under any other parent entity get no billing changes.
		if("request".equals(parentEntityName)){
			Long requestId = navigationInfo.getParentId();
			MSPWorklogBean worklogNewBean = (MSPWorklogBean)event.new_beanobj;
			MSPWorklogBean worklogOldBean = (MSPWorklogBean)event.old_ro_beanobj;
			if(event.getType().equals(EventType.ADD)){
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId,worklogNewBean, true);
			}else if(event.getType().equals(EventType.UPDATE)){
				APIRequest apiRequest = APIContext.getAPIRequest();
				// A bean stored as the transient value "newBean" by earlier processing replaces
				// the event's new bean, so billing uses that version.
				if(apiRequest.getTransientValue("newBean") != null){
					worklogNewBean = (MSPWorklogBean) apiRequest.getTransientValue("newBean");
				}
				// The old bean is passed with false and the new one with true, in the same order
				// as the delete and add branches, so an update works as a delete followed by an
				// add.
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId,worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId,worklogNewBean, true);
			}
			else if(event.getType().equals(EventType.DELETE)){
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId,worklogOldBean, false);
			}
		}
	}

	protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
		// Both beans are cast to the MSP subtype, so callers must pass MSPWorklogBean instances or
		// the cast throws.
		MSPWorklogBean mspOldBean = (MSPWorklogBean) oldBean;
		MSPWorklogBean mspNewBean = (MSPWorklogBean) newBean;

		if (!mspOldBean.isBillable().equals(mspNewBean.isBillable())) {
			return true;
		}
		return false;
	}

}
