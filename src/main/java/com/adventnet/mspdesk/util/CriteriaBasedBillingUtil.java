package com.adventnet.mspdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Criteria-based billing: the closed requests to be costed (WorkOrderToCost). */
public class CriteriaBasedBillingUtil {
	private static final CriteriaBasedBillingUtil INSTANCE = new CriteriaBasedBillingUtil();

	public static CriteriaBasedBillingUtil getInstance() {
		return INSTANCE;
	}

	/** Records that the user closed the request, for costing. */
	public void addToWorkOrderToCostTable(Long woId, Long userId) throws Exception {
		Row cost = new Row("WorkOrderToCost");
		cost.set("WORKORDERID", woId);
		cost.set("USERID", userId);
		DataObject dobj = new DataObject();
		dobj.addRow(cost);
		DataAccessUtil.getInstance().add(dobj);
	}
}
