package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;

/** Users not yet approved as requesters (e.g. unknown e-mail senders) and the requests they raised. */
public class UnapprovedUserUtil {

	public static UnapprovedUserUtil getInstance() throws Exception {
		return (UnapprovedUserUtil) ServiceDeskUtil.getUtilClassInstance("UNAPPROVEDUSER_UTIL", null);
	}

	/**
	 * Approves the requesters of the requests (WorkOrder rows of the DO), on the site and department when given, and
	 * opens the requests; answers their ids.
	 */
	public ArrayList activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId, Long parentUserId) throws Exception {
		ArrayList<Long> woIds = new ArrayList<>();
		Iterator<Row> rows = dobj.getRows("WorkOrder");
		while (rows.hasNext()) {
			Row workOrder = rows.next();
			UpdateQueryImpl user = new UpdateQueryImpl("SDUser");
			user.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), workOrder.get("REQUESTERID"), QueryConstants.EQUAL));
			user.setUpdateColumn("STATUS", "Active");
			if (siteId != null) {
				user.setUpdateColumn("SITEID", siteId);
			}
			if (deptId != null) {
				user.setUpdateColumn("DEPTID", deptId);
			}
			ResourcesUtil.getInstance().update(user);
			UpdateQueryImpl request = new UpdateQueryImpl("WorkOrder");
			request.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrder.get("WORKORDERID"), QueryConstants.EQUAL));
			request.setUpdateColumn("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
			ResourcesUtil.getInstance().update(request);
			woIds.add(workOrder.getLong("WORKORDERID"));
		}
		return woIds;
	}
}
