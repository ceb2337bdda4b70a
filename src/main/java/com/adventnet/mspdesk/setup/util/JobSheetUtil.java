package com.adventnet.mspdesk.setup.util;

import com.adventnet.servicedesk.utils.DBUtilities;

/** Job sheets of requests (JobSheet): what a technician's work on a request was, confirmed by the customer. */
public class JobSheetUtil {
	private static final JobSheetUtil INSTANCE = new JobSheetUtil();

	public static JobSheetUtil getInstance() {
		return INSTANCE;
	}

	public boolean isJobSheetConfirmedForRequest(Long woId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getValue("JobSheet", "WORKORDERID", woId, "ISCONFIRMED"));
	}
}
