/*
 * When an update changes an account group's associated accounts, stores a row holding the group
 * id, the acting user and the current time. It then passes the stored data object to an
 * asynchronous task. The add must finish first because the task receives the rows it returns.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.task.AccountGroupUpdateTask;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

public class MSPAccountGroupEntityListener implements EntityListener {

	public void afterDBEvent(EntityEvent event) throws Exception {
		// Adds, deletes and updates that leave associated_accounts unchanged do nothing here.
		if (event.request.operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("associated_accounts")) {
			DataObject agUpdateDetailsDO = addAGUpdateDetails(event.request.entityId, event.request.userId);
			enableAGUpdateTaskSchedule(agUpdateDetailsDO);
		}
	}
	private DataObject addAGUpdateDetails(Long aGId, Long userId)throws Exception {
		DataObject agUpdateDetailsDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row ( "AGUpdateDetails" );
		row.set ( "GROUPID", aGId);
		row.set ( "INITIATOR", userId );
		row.set ( "INITIATION_TIME",  System.currentTimeMillis() );
		agUpdateDetailsDO.addRow ( row );
		return DataAccessUtil.getInstance().add(agUpdateDetailsDO);
	}
	
	private void enableAGUpdateTaskSchedule(DataObject agUpdateDetailsDO) throws Exception {
		// When the add returns null or nothing, no task is scheduled.
		if (agUpdateDetailsDO != null && !agUpdateDetailsDO.isEmpty()) {
			ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(AccountGroupUpdateTask.class.getName(), 1L, null, null, -1, agUpdateDetailsDO, "CommonActivities");
		} 
	}
}
