package com.calvodex.servicedesk.workorder.util;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.APICodes;

/** Who may do what with a request; here, link it to another record. */
public class WorkOrderAuthorizationUtil {

	/** The edition's utility (WORKORDERAUTHORIZATION_UTIL). */
	public static WorkOrderAuthorizationUtil getInstance() throws Exception {
		return (WorkOrderAuthorizationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERAUTHORIZATION_UTIL", null);
	}

	/** The request must exist, and, unless skipAuth, the current user must have access to it. */
	public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID, Boolean skipAuth) throws Exception {
		if (DBUtilities.getInstance().getValue("WorkOrder", "WORKORDERID", woID, "WORKORDERID") == null) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		if (!Boolean.TRUE.equals(skipAuth) && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woID)) {
			throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
		}
	}
}
