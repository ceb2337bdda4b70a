package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The links of requests to assets (WorkOrderToCI). */
public class WorkOrderToCIUtil {

	/** The edition's utility (WORKORDERTOCI_UTIL). */
	public static WorkOrderToCIUtil getInstance() {
		try {
			return (WorkOrderToCIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERTOCI_UTIL", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
