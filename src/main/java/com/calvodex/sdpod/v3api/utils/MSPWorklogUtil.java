package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The MSP edition's worklog rules: account managers' operations, who sees billable time, and how worklog history is shown. */
public class MSPWorklogUtil {
	/** The worklog's time columns shown in history as display strings, with the worklog field of each. */
	public static final Map<String, String> CPH_WORKLOG_TIME_FIELDS_COL_MAP = Map.of("TIMESPENT", "time_spent");
	/** The worklog's key columns, never shown in history. */
	public static final Collection<String> WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP = List.of("CHARGEID", "REQUESTCHARGEID", "WORKORDERID", "SPBRID");
	private static final MSPWorklogUtil INSTANCE = new MSPWorklogUtil();

	public static MSPWorklogUtil getInstance() {
		return INSTANCE;
	}

	/** Account managers may do anything with worklogs but delete them or run them through bill rules. */
	public boolean isAccManagerAllowedForOperation(EntityOperation operation, String convenienceOperationName) {
		return operation != EntityOperation.DELETE && !"run_through_billrules".equals(convenienceOperationName);
	}

	/** Whether the current user may see billable time: SDAdmin or role ViewBillableTime. */
	public boolean isUserAllowedToViewBillableTime() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return util.isUserContainsRoleInAPIContext("SDAdmin") || util.isUserContainsRoleInAPIContext("ViewBillableTime");
	}
}
