package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;

/** Requests: history rows and who may reach a request. */
public class WorkOrderUtil {
	private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

	public static WorkOrderUtil getInstance() {
		return INSTANCE;
	}

	/** A history diff row of the history entry: the column's old and new value. */
	public Row createHistoryDiffRow(Object historyId, String columnName, String oldValue, String newValue) {
		Row diff = new Row("WorkOrderHistoryDiff");
		diff.set("HISTORYID", historyId);
		diff.set("COLUMNNAME", columnName);
		diff.set("PREV_VALUE", oldValue);
		diff.set("CURRENT_VALUE", newValue);
		return diff;
	}

	/** A history entry of the request for the operation, by the current user. */
	public Row createHistoryRow(Long woId, String operation) {
		Row history = new Row("WorkOrderHistory");
		history.set("WORKORDERID", woId);
		history.set("OPERATION", operation);
		history.set("OPERATOR", HdServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		return history;
	}

	/** Whether the current user may reach the request: an administrator, a technician of its account, or its own requester. */
	public boolean checkUserAccessPersmission(Long woId) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserIdFromAPIContext();
		if (sdUtil.isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		Long account = MSPDeskUtil.getInstance().getWOAccountId(woId);
		if (sdUtil.isTechnicianCheck(userId)) {
			return account == null || AccountUtil.getInstance().getAccountTechs(account, userId).containsKey(userId);
		}
		Object requester = DBUtilities.getInstance().getValue("WorkOrder", "WORKORDERID", woId, "REQUESTERID");
		return userId != null && userId.equals(requester);
	}

	/** Approves or rejects (attribute Action) the approval APPROVALID of the record ITEMID as the user BY, with COMMENTS: whether it was pending for that user. */
	public boolean updateApprovalDetails(javax.servlet.http.HttpServletRequest request, String workOrderId, String module) throws Exception {
		return com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil.getInstance().update("UPDATE Approval SET STATUS = ?, COMMENTS = ?, ACTIONDATE = ? WHERE APPROVALID = ? AND USERID = ?"
				+ " AND STATUS = 'Pending Approval' AND APPROVALLEVELID IN (SELECT APPROVALLEVELID FROM ApprovalLevel WHERE WORKORDERID = ?)",
				"Approve".equals(request.getAttribute("Action")) ? "Approved" : "Denied", request.getAttribute("COMMENTS"), System.currentTimeMillis(),
				Long.valueOf((String) request.getAttribute("APPROVALID")), Long.valueOf((String) request.getAttribute("BY")), Long.valueOf(workOrderId)) > 0;
	}
}
