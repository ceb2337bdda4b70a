/*
 * Reads and writes a request's data for the MSP request API, mostly by SQL through db(). Status,
 * billable, contract and reply changes go through db().v3 with JSON input instead. Most reads
 * return positional String arrays, or lists of them, whose order the callers must match; str()
 * turns nulls into empty strings. notifications() is the shared query behind the description,
 * conversation and notification reads. Writes that take Properties check their mandatory keys and
 * refuse bad input with SDPAPIException; the class keeps no state beyond its singleton.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.framework.OutgoingMailServer;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/** The MSP request API's reads and writes on a request: conversations, billing, worklog forms and costs, sign-off and approvals. */
public class MSPAPIRequestUtil {
	private static final MSPAPIRequestUtil INSTANCE = new MSPAPIRequestUtil();
	/**
	 * The order matches the four values getWorklogPermission returns for a technician: add, edit,
	 * delete, then viewcost.
	 */
	public static final String[] WORKLOG_PERMISSION_COLUMNS = {"addworklog", "editworklog", "deleteworklog", "viewcost"};

	public static MSPAPIRequestUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Every query goes through this singleton. value gives one column, and callers treat null as
	 * no match. rows gives a list of column maps. update gives a count that callers compare with
	 * 0.
	 */
	private static SDPAPIRequestUtil db() {
		return SDPAPIRequestUtil.getInstance();
	}

	/**
	 * Keeps array cells from holding null: a missing column becomes "", and anything else goes
	 * through String.valueOf, e.g. Long 42 becomes "42".
	 */
	private static String str(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	public boolean isValidRequestId(Long requestId) throws Exception {
		return db().value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", requestId) != null;
	}

	/** Who may view a request: an administrator, a technician of the request's account, or its requester. */
	public boolean canUserViewRequest(Long userId, Long requestId) throws Exception {
		return WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
	}

	/** Whether service requests may be read here (GlobalConfig SDPAPI / SERVICE_REQUEST_FETCHABLE, off when absent). */
	public boolean isSReqFetchable() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDPAPI", "SERVICE_REQUEST_FETCHABLE");
	}

	/**
	 * The request type reads the request's own description ("" when absent). Other types look the
	 * item up among the request's notifications of that kind, so an id of the wrong kind or
	 * request fails with e.g. "Invalid conversationid".
	 */
	public String getFullDescription(Long requestId, Long itemId, MSPSDPAPIConstants.ConversationType type) throws Exception {
		if (type == MSPSDPAPIConstants.ConversationType.request) {
			return str(db().value("SELECT DESCRIPTION FROM WorkOrder WHERE WORKORDERID = ?", requestId));
		}
		List<Map<String, Object>> rows = notifications(requestId, itemId, type);
		if (rows.isEmpty()) {
			throw new SDPAPIException("Invalid " + type + "id");
		}
		return str(rows.get(0).get("DESCRIPTION"));
	}

	/** The request's conversations (type conversation) or other notifications, or one of them (itemId). */
	private static List<Map<String, Object>> notifications(Long requestId, Long itemId, MSPSDPAPIConstants.ConversationType type) throws Exception {
		// conversation matches the type exactly. notification takes every other type and also
		// NULL, which the <> test alone would drop. The request type adds no filter and so covers
		// all of the request's notifications.
		String kind = type == MSPSDPAPIConstants.ConversationType.conversation ? "n.NOTIFICATIONTYPE = 'conversation'"
				: type == MSPSDPAPIConstants.ConversationType.notification ? "(n.NOTIFICATIONTYPE IS NULL OR n.NOTIFICATIONTYPE <> 'conversation')" : "TRUE";
		// With no itemId, "? IS NULL" still consumes the null parameter, so both calls bind two
		// values and the clause is always true. The LEFT JOIN keeps notifications whose sender has
		// no user row, with FIRST_NAME left null.
		return db().rows("SELECT n.*, u.FIRST_NAME FROM Notification n LEFT JOIN AaaUser u ON u.USER_ID = n.SENDERID WHERE n.WORKORDERID = ? AND " + kind
				+ (itemId == null ? " AND ? IS NULL" : " AND n.NOTIFICATIONID = ?") + " ORDER BY n.NOTIFICATIONID", requestId, itemId);
	}

	/**
	 * Comma-joins the addresses of one kind ("to" or "cc") for a notification, or returns "" when
	 * there are none.
	 */
	private static String addresses(Object notificationId, String type) throws Exception {
		List<String> emails = new ArrayList<>();
		db().rows("SELECT EMAILID FROM NotificationToAddr WHERE NOTIFICATIONID = ? AND ADDRTYPE = ?", notificationId, type).forEach(r -> emails.add(str(r.get("EMAILID"))));
		return String.join(",", emails);
	}

	/** Rows {id, type, from, title, createdtime, description}; for the request type, the request's own entry comes first. */
	public ArrayList getConversations(Long requestId, MSPSDPAPIConstants.ConversationType type, ResourceBundle bnd) throws Exception {
		ArrayList<String[]> rows = new ArrayList<>();
		if (type == MSPSDPAPIConstants.ConversationType.request) {
			// An unknown requestId returns no row, so get(0) throws IndexOutOfBoundsException
			// here. The request's own entry takes the requester as sender and has an empty
			// createdtime.
			Map<String, Object> own = db().rows("SELECT w.TITLE, w.DESCRIPTION, u.FIRST_NAME FROM WorkOrder w LEFT JOIN AaaUser u ON u.USER_ID = w.REQUESTERID WHERE w.WORKORDERID = ?",
					requestId).get(0);
			rows.add(new String[] {requestId.toString(), "request", str(own.get("FIRST_NAME")), str(own.get("TITLE")), "", str(own.get("DESCRIPTION"))});
		}
		for (Map<String, Object> n : notifications(requestId, null, type)) {
			// A NULL NOTIFICATIONTYPE comes out as an empty type column.
			rows.add(new String[] {str(n.get("NOTIFICATIONID")), str(n.get("NOTIFICATIONTYPE")), str(n.get("FIRST_NAME")), str(n.get("SUBJECT")),
					str(n.get("NOTIFICATIONDATE")), str(n.get("DESCRIPTION"))});
		}
		return rows;
	}

	/** Rows {attachmentid, filename, size, sizeunits} of the request's attachments. */
	public ArrayList getRequestAttachmentDetails(Long requestId, ResourceBundle bnd) throws Exception {
		// A null type takes the "? IS NULL" branch, so every attachment of the request is listed
		// whatever its MODULE.
		return getAttachmentDetails(requestId, null, null, bnd);
	}

	/** The same rows for the attachments the request keeps for its conversations or notifications (Attachment MODULE of the type). */
	public ArrayList getAttachmentDetails(Long requestId, Long itemId, MSPSDPAPIConstants.ConversationType type, ResourceBundle bnd) throws Exception {
		ArrayList<String[]> rows = new ArrayList<>();
		// With a type, MODULE must equal the enum constant's name, e.g. "conversation". The size
		// unit is always the literal "bytes".
		for (Map<String, Object> a : db().rows("SELECT * FROM Attachment WHERE WORKORDERID = ?" + (type == null ? " AND ? IS NULL" : " AND MODULE = ?") + " ORDER BY ATTACHMENTID",
				requestId, type == null ? null : type.toString())) {
			rows.add(new String[] {str(a.get("ATTACHMENTID")), str(a.get("NAME")), str(a.get("ATTACHMENTSIZE")), "bytes"});
		}
		return rows;
	}

	/** Rows {name, value, type, displayvalue, allowedvalues, mandatory} of the request's fields. */
	public ArrayList getRequestFieldDetails(Long requestId, ResourceBundle bnd) throws Exception {
		Map details = db().getRequestDetails(requestId.toString());
		List<String> statuses = new ArrayList<>();
		db().rows("SELECT STATUSNAME FROM StatusDefinition ORDER BY STATUSID").forEach(r -> statuses.add(str(r.get("STATUSNAME"))));
		ArrayList<Object[]> rows = new ArrayList<>();
		// Each entry is {name, type, mandatory}; only subject is mandatory.
		String[][] fields = {{"subject", "text", "true"}, {"description", "text", "false"}, {"requester", "reference", "false"}, {"status", "select", "false"},
				{"account", "reference", "false"}, {"site", "reference", "false"}, {"category", "reference", "false"}, {"technician", "reference", "false"}};
		for (String[] field : fields) {
			// The value column prefers the "<name>id" entry, e.g. "statusid", and falls back to
			// the name entry, which always fills displayvalue. Only status gets allowed values:
			// every StatusDefinition name, in STATUSID order.
			Object id = details.get(field[0] + "id");
			rows.add(new Object[] {field[0], str(id != null ? id : details.get(field[0])), field[1], str(details.get(field[0])),
					"status".equals(field[0]) ? statuses : new ArrayList<>(), field[2]});
		}
		return rows;
	}

	/** The 13 billing values of the request, in the order of the billing table. */
	public String[] getRequestBillingDetails(Long requestId, ResourceBundle bnd) throws Exception {
		MSPBillingUtil billing = MSPBillingUtil.getInstance();
		MSPDeskUtil desk = MSPDeskUtil.getInstance();
		Long contractId = billing.getContractId(requestId);
		Object billable = db().value("SELECT ISBILLABLE FROM WorkOrderToContract WHERE WORKORDERID = ?", requestId);
		ServicePlanDetails plan = billing.getServicePlanForContract(contractId);
		Object currency = db().value("SELECT CURRENCY FROM AccountContract WHERE CONTRACTID = ?", contractId);
		// Only an explicit false makes the billable slot "false"; a missing link row counts as
		// billable. The contract id slot is null rather than "" when the request has no contract.
		return new String[] {contractId == null ? "" : billing.getContractStatus(contractId), "", String.valueOf(!Boolean.FALSE.equals(billable)),
				plan == null ? "" : plan.getPlanType(), "", str(currency), contractId == null ? null : contractId.toString(), contractId == null ? "" : billing.getContractNameFromContractId(contractId),
				billing.isWorkOrderBilled(requestId) ? "Billed" : "Not billed", String.valueOf(Boolean.TRUE.equals(db().value("SELECT ISCONFIRMED FROM JobSheet WHERE WORKORDERID = ?", requestId))),
				String.valueOf(desk.hasPermissionToViewAssociatedBillingContract()), String.valueOf(desk.hasPermissionToAssociateContract()),
				String.valueOf(billing.canAssociateBillingContract(requestId))};
	}

	public String[] getConversationDetails(Long requestId, Long conversationId) throws Exception {
		List<Map<String, Object>> rows = notifications(requestId, conversationId, MSPSDPAPIConstants.ConversationType.conversation);
		if (rows.isEmpty()) {
			throw new SDPAPIException("Invalid conversationid");
		}
		Map<String, Object> c = rows.get(0);
		// Fields are {id, sender name, date, subject, to, cc}, with to and cc each a comma-joined
		// list.
		return new String[] {str(c.get("NOTIFICATIONID")), str(c.get("FIRST_NAME")), str(c.get("NOTIFICATIONDATE")), str(c.get("SUBJECT")), addresses(conversationId, "to"),
				addresses(conversationId, "cc")};
	}

	public String[] getNotificationDetails(Long requestId, Long notificationId) throws Exception {
		List<Map<String, Object>> rows = notifications(requestId, notificationId, MSPSDPAPIConstants.ConversationType.notification);
		if (rows.isEmpty()) {
			throw new SDPAPIException("Invalid notificationid");
		}
		Map<String, Object> n = rows.get(0);
		// Fields are {id, subject, description, date, sender name, recipient name, to, cc}. The
		// recipient name is a second lookup by RECIPIENTID and is "" when no user matches.
		return new String[] {str(n.get("NOTIFICATIONID")), str(n.get("SUBJECT")), str(n.get("DESCRIPTION")), str(n.get("NOTIFICATIONDATE")), str(n.get("FIRST_NAME")),
				str(db().value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", n.get("RECIPIENTID"))), addresses(notificationId, "to"), addresses(notificationId, "cc")};
	}

	/** The request's history entries, as its v3 history answers them. */
	public JSONArray getRequestHistory(Long requestId) throws Exception {
		// getJSONArray throws JSONException when the v3 answer has no request_histories key.
		return db().v3("history", requestId, null, EntityOperation.GET, null).getJSONArray("request_histories");
	}

	public Long getNoteDate(Long noteId) throws Exception {
		// The cast requires the column to come back as a Long; a missing note gives null.
		return (Long) db().value("SELECT NOTESDATE FROM RequestNotes WHERE NOTESID = ?", noteId);
	}

	/** The worklog's values (worklogid, technicianid, starttime, endtime, timespent, contractid); empty when it is not the request's. */
	public HashMap getWorkLogDetails(Long requestId, Long worklogId) throws Exception {
		HashMap<String, String> details = new HashMap<>();
		// Matching both CHARGEID and WORKORDERID leaves the map empty for a worklog of another
		// request. If several contract links exist, the loop overwrites the keys and the last row
		// wins.
		for (Map<String, Object> w : db().rows("SELECT c.*, k.CONTRACTID FROM ChargesTable c LEFT JOIN WorklogToContract k ON k.CHARGEID = c.CHARGEID WHERE c.CHARGEID = ? AND c.WORKORDERID = ?",
				worklogId, requestId)) {
			String[][] keys = {{"worklogid", "CHARGEID"}, {"technicianid", "TECHNICIANID"}, {"starttime", "TS_STARTTIME"}, {"endtime", "TS_ENDTIME"}, {"timespent", "TIMESPENT"}};
			for (String[] key : keys) {
				details.put(key[0], str(w.get(key[1])));
			}
			// Unlike the other keys, contractid is present with a null value when the worklog has
			// no contract link.
			details.put("contractid", w.get("CONTRACTID") == null ? null : str(w.get("CONTRACTID")));
		}
		return details;
	}

	/** Rows {name, value, type, displayvalue, allowedvalues} of the additional fields defined for the table. */
	public ArrayList getUDFFieldDetails(String udfTableName, String entityId) throws Exception {
		ArrayList<Object[]> rows = new ArrayList<>();
		for (Map<String, Object> f : db().rows("SELECT * FROM UDFFieldDefinition WHERE TABLE_NAME = ? ORDER BY FIELDID", udfTableName)) {
			// The value column is always "". OPTIONS must hold JSON array text: null becomes an
			// empty list, and any other text throws JSONException.
			rows.add(new Object[] {str(f.get("NAME")), "", str(f.get("TYPE")), str(f.get("DISPLAY_NAME")), new JSONArray(f.get("OPTIONS") == null ? "[]" : str(f.get("OPTIONS"))).toList()});
		}
		return rows;
	}

	public DataObject getAdditionalWorklogCost(Long worklogId) throws Exception {
		// Returns every AddRequestCharges row whose CHARGEID is the worklog id.
		return DataAccessUtil.getInstance().get("AddRequestCharges", new Criteria(Column.getColumn("AddRequestCharges", "CHARGEID"), worklogId, QueryConstants.EQUAL));
	}

	/** The caller's worklog rights (WORKLOG_PERMISSION_COLUMNS), or the one message why it has none. */
	public String[] getWorklogPermission(Long requestId) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// A non-technician gets a one-element array holding the message, a technician four values.
		// The length, 1 or 4, is what separates the two cases.
		if (!util.isTechnicianCheck(util.getUserId())) {
			return new String[] {"Only technicians may add worklogs"};
		}
		// Add, edit and delete are always "true" for a technician; only viewcost depends on
		// billing rights.
		return new String[] {"true", "true", "true", String.valueOf(MSPBillingUtil.getInstance().isAllowedToViewTotalCost())};
	}

	/** Sends the reply (to, cc, subject, description) to the requester and keeps it as a notification of the request. */
	public boolean technicianReply(Long requestId, Long userId, Properties props) throws Exception {
		// to and cc each become a one-element array holding the raw property, so a comma list
		// stays a single email_id string. A missing description becomes "".
		JSONObject fields = new JSONObject().put("subject", props.getProperty("subject")).put("description", props.getProperty("description", "")).put("type", "reply")
				.put("to", new JSONArray().put(new JSONObject().put("email_id", props.getProperty("to"))));
		if (props.getProperty("cc") != null) {
			fields.put("cc", new JSONArray().put(new JSONObject().put("email_id", props.getProperty("cc"))));
		}
		long id = db().v3("notifications", requestId, null, EntityOperation.ADD, fields).getJSONObject("notification").getLong("id");
		// The stored row then gets the caller as sender and the current time in milliseconds as
		// its date.
		db().update("UPDATE Notification SET SENDERID = ?, NOTIFICATIONDATE = ? WHERE NOTIFICATIONID = ?", userId, System.currentTimeMillis(), id);
		// The mail goes out last, so if sending throws, the notification row and its update have
		// already been issued. The method returns true whenever no exception occurs.
		OutgoingMailServer.send(props.getProperty("to"), props.getProperty("cc"), props.getProperty("subject"), props.getProperty("description", ""));
		return true;
	}

	/** Sets whether the request is billable, through the request's update flow. */
	public boolean setBillable(Long requestId, Long userId, Properties props) throws Exception {
		// Boolean.parseBoolean yields true only for "true", in any case; a missing or misspelled
		// value marks the request not billable.
		db().v3("requests", null, requestId, EntityOperation.UPDATE, new JSONObject().put("is_billable", Boolean.parseBoolean(props.getProperty("billable"))));
		return true;
	}

	/** The chargeable time of a billable worklog from the last worklog's end to endTime (none when not billable): {workhours, workminutes} under a per-incident plan, else the 4 kinds of hours and minutes. */
	public String[] getNewWorklogComputedHours(Long requestId, long endTime, boolean billable) throws Exception {
		Long start = BillingTimerUtil.getInstance().getLastWorkLogTime(requestId, null);
		// The span collapses to zero (start = endTime) when there is no earlier worklog, when that
		// worklog ends after endTime, or when the worklog is not billable.
		start = start == null || start > endTime || !billable ? endTime : start;
		Map<String, Long> hours = BillingTimerUtil.getInstance().getHours(requestId, start, endTime, null);
		ServicePlanDetails plan = MSPBillingUtil.getInstance().getServicePlanForContract(MSPBillingUtil.getInstance().getContractId(requestId));
		if (plan != null && "Charge Per Incident".equalsIgnoreCase(plan.getPlanType())) {
			// A per-incident plan ignores the hour kinds. For example, a span of 5,400,000 ms
			// gives 5,400,000 / 3,600,000 = 1 hour and 5,400,000 / 60,000 % 60 = 30 minutes, so
			// {"1", "30"}.
			long all = endTime - start;
			return new String[] {String.valueOf(all / 3600000), String.valueOf(all / 60000 % 60)};
		}
		List<String> values = new ArrayList<>();
		// Otherwise there are eight values: whole hours, then leftover minutes, for each kind in
		// this order.
		for (String key : new String[] {"operHours", "nonOperHours", "weekendHours", "holidayHours"}) {
			values.add(String.valueOf(hours.get(key) / 3600000));
			values.add(String.valueOf(hours.get(key) / 60000 % 60));
		}
		return values.toArray(new String[0]);
	}

	/** Appends the defaults of a new worklog: the caller as technician, and billable as the request is (the response's contract details). */
	public Object getWorkLogDefaultValueDetails(MSPAPIFormatUtil apiUtil, Object response) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ArrayList<String[]> rows = new ArrayList<>();
		// response must be a JSONObject whose contractdetails array has a first entry with a
		// billable string. Otherwise the cast or the JSON lookup throws.
		rows.add(new String[] {str(userId), str(db().value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userId)),
				((JSONObject) response).getJSONArray("contractdetails").getJSONObject(0).getString("billable")});
		// The defaults are appended as a one-row table named "defaults".
		return apiUtil.appendTable(response, new String[] {"technicianid", "technician", "billable"}, rows, "defaults");
	}

	private static double[] cost(Properties props) throws Exception {
		// Only a blank description is refused with SDPAPIException. A missing quantity or price
		// makes parseDouble throw NullPointerException, and non-numeric text throws
		// NumberFormatException. The result is {quantity, price}.
		if (props.getProperty("description", "").isBlank()) {
			throw new SDPAPIException("Mandatory elements description, quantity and price");
		}
		return new double[] {Double.parseDouble(props.getProperty("quantity")), Double.parseDouble(props.getProperty("price"))};
	}

	public void addAdditionalWorklogCost(Long worklogId, Properties props) throws Exception {
		double[] cost = cost(props);
		db().update("INSERT INTO AddRequestCharges (CHARGEID, DESCRIPTION, QUANTITY, PRICE) VALUES (?, ?, ?, ?)", worklogId, props.getProperty("description"), cost[0], cost[1]);
	}

	public void updateAdditionalWorklogCost(Long requestId, Long worklogId, Long costId, Long userId, Properties props) throws Exception {
		double[] cost = cost(props);
		// The cost must belong to the given worklog: a costId under another worklog updates no
		// rows and is refused as invalid.
		if (db().update("UPDATE AddRequestCharges SET DESCRIPTION = ?, QUANTITY = ?, PRICE = ? WHERE ADDCHARGEID = ? AND CHARGEID = ?", props.getProperty("description"), cost[0],
				cost[1], costId, worklogId) == 0) {
			throw new SDPAPIException("Invalid additional cost");
		}
	}

	public boolean deleteAdditionalWorklogCost(Long requestId, Long worklogId, Long costId) throws Exception {
		// False when no row matched both ids, e.g. a cost of another worklog.
		return db().update("DELETE FROM AddRequestCharges WHERE ADDCHARGEID = ? AND CHARGEID = ?", costId, worklogId) > 0;
	}

	/** Keeps the requester's sign-off (requester, comments) and closes the request: whether it was closed. */
	public boolean setSignoff(Long requestId, Long userId, Properties props) throws Exception {
		if (props.getProperty("requester", "").isBlank()) {
			throw new SDPAPIException("Mandatory elements 'requester' not specified");
		}
		// The sign-off row is inserted before the close is attempted, and each call adds a new
		// row.
		db().update("INSERT INTO RequestSignoff (WORKORDERID, REQUESTERNAME, COMMENTS, SIGNOFFTIME) VALUES (?, ?, ?, ?)", requestId, props.getProperty("requester"),
				props.getProperty("comments"), System.currentTimeMillis());
		// Only an SDPAPIException from the close is turned into false, and the sign-off row stays.
		// Other exceptions propagate.
		try {
			db().v3("requests", null, requestId, EntityOperation.UPDATE, new JSONObject().put("status", new JSONObject().put("name", "Closed")));
			return true;
		} catch (SDPAPIException e) {
			return false;
		}
	}

	public String[] getSignoffDetails(Long requestId) throws Exception {
		// Descending SIGNOFFID makes the highest-id sign-off the one returned when there are
		// several.
		List<Map<String, Object>> rows = db().rows("SELECT * FROM RequestSignoff WHERE WORKORDERID = ? ORDER BY SIGNOFFID DESC", requestId);
		if (rows.isEmpty()) {
			throw new SDPAPIException("No sign-off");
		}
		return new String[] {str(rows.get(0).get("REQUESTERNAME")), str(rows.get(0).get("COMMENTS")), str(rows.get(0).get("SIGNOFFTIME"))};
	}

	/** Rows {approvalid, comments, sentdate, status, approver, approveremail, actiondate, approvalstage}. */
	public ArrayList getApprovalData(Long requestId) throws Exception {
		ArrayList<String[]> rows = new ArrayList<>();
		// Only approvals on the request's own levels are listed; approvalstage is the level's
		// LEVELNO. The LEFT JOIN keeps approvers with no user row, whose name is "" but whose
		// email stays.
		for (Map<String, Object> a : db().rows("SELECT a.*, l.LEVELNO, u.FIRST_NAME FROM Approval a JOIN ApprovalLevel l ON l.APPROVALLEVELID = a.APPROVALLEVELID "
				+ "LEFT JOIN AaaUser u ON u.USER_ID = a.USERID WHERE l.WORKORDERID = ? ORDER BY a.APPROVALID", requestId)) {
			rows.add(new String[] {str(a.get("APPROVALID")), str(a.get("COMMENTS")), str(a.get("SENTDATE")), str(a.get("STATUS")), str(a.get("FIRST_NAME")),
					str(a.get("EMAIL")), str(a.get("ACTIONDATE")), str(a.get("LEVELNO"))});
		}
		return rows;
	}

	/** Whether the user is the approver of the pending approval. */
	public boolean canUserApproveRequest(Long approvalId, Long userId) throws Exception {
		// True only while the approval's STATUS is exactly 'Pending Approval' and its USERID is
		// the user.
		return db().value("SELECT APPROVALID FROM Approval WHERE APPROVALID = ? AND USERID = ? AND STATUS = 'Pending Approval'", approvalId, userId) != null;
	}

	/** The default approval mail of the request: to, subject and description. */
	public HashMap getNewApprovalNotifcationTemplate(Long requestId) throws Exception {
		Map details = db().getRequestDetails(requestId.toString());
		HashMap<String, String> template = new HashMap<>();
		template.put("to", "");
		// A missing details key prints as "null" through string concatenation; "to" is left empty.
		template.put("subject", "Approval required for a Request : " + details.get("subject"));
		template.put("description", "Request " + requestId + " (" + details.get("subject") + ") raised by " + details.get("requester") + " needs your approval.");
		return template;
	}

	/** Adds an approval stage to the request with the approver of the address, and mails it. */
	public void submitForApproval(Long requestId, Long userId, String to, String subject, String description) throws Exception {
		if (to == null || to.isBlank()) {
			throw new SDPAPIException("Mandatory element 'to' not specified");
		}
		// The new stage is one above the request's highest level, or 1 for its first: levels 1 and
		// 2 give 3.
		Object level = db().value("SELECT COALESCE(MAX(LEVELNO), 0) + 1 FROM ApprovalLevel WHERE WORKORDERID = ?", requestId);
		long levelId = db().update("INSERT INTO ApprovalLevel (WORKORDERID, LEVELNO, ACCOUNTID) VALUES (?, ?, ?)", requestId, level,
				MSPDeskUtil.getInstance().getWOAccountId(requestId));
		// USERID is null when no user has that email address, so canUserApproveRequest cannot
		// match that approval. The address is still kept in EMAIL.
		db().update("INSERT INTO Approval (APPROVALLEVELID, USERID, EMAIL, STATUS, SENTDATE) VALUES (?, ?, ?, 'Pending Approval', ?)", levelId,
				db().value("SELECT USER_ID FROM AaaUser WHERE EMAIL_ID = ?", to), to, System.currentTimeMillis());
		// The mail is sent after both inserts and has no cc.
		OutgoingMailServer.send(to, null, subject, description);
	}

	/** Deletes the request's approval: whether there was one. */
	public boolean deleteApproval(Long requestId, Long approvalId) throws Exception {
		// The subquery limits the delete to approvals on this request's levels, so an id from
		// another request deletes nothing and returns false. The level row itself stays.
		return db().update("DELETE FROM Approval WHERE APPROVALID = ? AND APPROVALLEVELID IN (SELECT APPROVALLEVELID FROM ApprovalLevel WHERE WORKORDERID = ?)", approvalId,
				requestId) > 0;
	}

	/** The active contracts of the request's account, rendered in the call's format. */
	public Object fetchBillingContractsList(Long requestId) throws Exception {
		ArrayList<String[]> rows = new ArrayList<>();
		// Only active contracts of the request's account are listed. The LEFT JOIN leaves plantype
		// "" when a contract has no plan.
		for (Map<String, Object> c : db().rows("SELECT c.CONTRACTID, c.CONTRACTNAME, p.PLANTYPE FROM AccountContract c LEFT JOIN ServicePlan p ON p.SERVICEPLANID = c.SERVICEPLANID "
				+ "WHERE c.ACCOUNTID = ? AND c.ISACTIVECONTRACT = TRUE ORDER BY c.CONTRACTID", MSPDeskUtil.getInstance().getWOAccountId(requestId))) {
			rows.add(new String[] {str(c.get("CONTRACTID")), str(c.get("CONTRACTNAME")), str(c.get("PLANTYPE"))});
		}
		// Rendered by the formatter MSPAPIFormatUtil.current() returns, as the table "contracts"
		// for a GET.
		return MSPAPIFormatUtil.current().renderTable(new String[] {"contractid", "contractname", "plantype"}, rows, "contracts", "GET");
	}

	public Properties getPropertiesForAssigningContract(String inputData) throws Exception {
		// Reads the input's "details" element as properties, using the same formatter.
		return MSPAPIFormatUtil.current().getElementAsProperties(inputData, "details");
	}

	/** Charges the request to the contract (contractid), through the request's update flow; the answer in the call's format. */
	public Object associateBillingContract(Long requestId, Properties props) throws Exception {
		// Long.valueOf throws NumberFormatException when contractid is missing or not numeric,
		// before any update.
		Long contractId = Long.valueOf(props.getProperty("contractid"));
		db().v3("requests", null, requestId, EntityOperation.UPDATE, new JSONObject().put("accountcontract", new JSONObject().put("id", contractId)));
		// The contract name is looked up only after the update has gone through.
		return MSPAPIFormatUtil.current().renderSuccessMessage(new String[] {contractId.toString(), MSPBillingUtil.getInstance().getContractNameFromContractId(contractId)},
				new String[] {"contractid", "contractname"}, "request", "Billing contract associated to request", "PUT");
	}
}
