/*
 * Turns one legacy request API call into work on requests, worklogs, notes, resolutions,
 * conversations and menu actions, and renders the reply in the caller's format through
 * MSPAPIFormatUtil. The constructor fixes the operation name and the technician's resource bundle.
 * performOperation reads the request id, sub-resource and item id from the URL tokens and switches
 * on the operation name. v3 flows in SDPAPIRequestUtil do the main writes, and direct SQL through
 * its update, rows and value methods covers the rest; an unmatched pairing of operation and path
 * ends in "Invalid operation".
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

/**
 * The legacy request API's operations, chosen by the operation name (which a module's executor may rewrite before calling
 * this): named operations and the HTTP verbs on /request/{id}[/notes[/{id}]|/worklog/{id}]. Requests and worklogs run
 * through their v3 flows; notes, resolutions, assignment and menu actions are written here.
 */
public class SDPAPIRequestExecutor {
	protected String operationName;
	protected Long technicianID;
	protected HttpServletRequest httpRequest;
	protected ResourceBundle bnd;

	public SDPAPIRequestExecutor(String operationName, Long technicianID) {
		this.operationName = operationName;
		this.technicianID = technicianID;
		// If the locale lookup throws for this technician, the default ApplicationResources bundle
		// is used, so construction does not fail.
		try {
			bnd = ResourceBundle.getBundle("ApplicationResources", ResourcesUtil.getInstance().getLocale(technicianID));
		} catch (Exception e) {
			bnd = ResourceBundle.getBundle("ApplicationResources");
		}
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	/**
	 * Columns are read in the given order, so the array lines up with the caller's header names; a
	 * missing or null column becomes an empty string.
	 */
	private static String[] values(Map<String, Object> row, String... columns) {
		String[] values = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = row.get(columns[i]) == null ? "" : String.valueOf(row.get(columns[i]));
		}
		return values;
	}

	private static Properties element(MSPAPIFormatUtil f, Object input, String element) throws Exception {
		// A payload may come under the operation's own element or under details; if the named
		// element gives no properties, details is read instead.
		Properties props = f.getElementAsProperties(input, element);
		return props.isEmpty() ? f.getElementAsProperties(input, "details") : props;
	}

	private static JSONObject ref(String value) {
		// Only an all-digit value is treated as an id: "12" gives {"id":12}, while "Network" or
		// "-3" are sent as a name.
		return value.matches("\\d+") ? new JSONObject().put("id", Long.valueOf(value)) : new JSONObject().put("name", value);
	}

	/** The v3 request fields that the legacy details give. */
	private static JSONObject requestFields(Properties details) {
		JSONObject fields = new JSONObject();
		// Both requester and requesterid map to requester; requesterid comes later, so when both
		// are given it overwrites the name. Blank values are left out, and every field except
		// subject becomes an id or name reference.
		String[][] names = {{"subject", "subject"}, {"requester", "requester"}, {"requesterid", "requester"}, {"accountid", "account"}, {"siteid", "site"},
				{"status", "status"}, {"category", "category"}, {"contractid", "accountcontract"}};
		for (String[] name : names) {
			String value = details.getProperty(name[0]);
			if (value != null && !value.isBlank()) {
				fields.put(name[1], "subject".equals(name[1]) ? value : ref(value));
			}
		}
		return fields;
	}

	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws Exception {
		MSPAPIFormatUtil f = MSPAPIFormatUtil.forFormat(format);
		SDPAPIRequestUtil util = SDPAPIRequestUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Each id is taken only when the token is all digits, otherwise it is null; the second
		// token names the sub-resource and is empty when absent. Tokens 5, notes, 9 give request
		// 5, sub notes and item 9.
		Long id = urlTokenList.isEmpty() || !urlTokenList.get(0).matches("\\d+") ? null : Long.valueOf(urlTokenList.get(0));
		Long item = urlTokenList.size() > 2 && urlTokenList.get(2).matches("\\d+") ? Long.valueOf(urlTokenList.get(2)) : null;
		String op = operationName;
		String sub = urlTokenList.size() > 1 ? urlTokenList.get(1) : "";
		switch (op) {
			case "ADD_REQUEST": {
				Properties details = f.getElementAsProperties(inputData, "details");
				JSONObject request = util.v3("requests", null, null, EntityOperation.ADD, requestFields(details)).getJSONObject("request");
				// The description does not go through requestFields; it is written by SQL using
				// the id that the v3 add returned.
				util.update("UPDATE WorkOrder SET DESCRIPTION = ? WHERE WORKORDERID = ?", details.getProperty("description"), request.getLong("id"));
				return f.renderSuccessMessage(new String[] {request.get("id").toString(), request.optString("subject")}, new String[] {"workorderid", "subject"},
						"request", "Request added successfully", op);
			}
			case "GET_REQUESTS": {
				JSONArray requests = util.v3("requests", null, null, EntityOperation.GET, null).getJSONArray("requests");
				ArrayList<String[]> rows = new ArrayList<>();
				for (Object r : requests) {
					// Each listed request is read again by its id through getRequestDetails, one
					// lookup per request, to fill the table row.
					Map details = util.getRequestDetails(((JSONObject) r).get("id").toString());
					rows.add(new String[] {(String) details.get("workorderid"), (String) details.get("subject"), (String) details.get("requester"),
							(String) details.get("status"), (String) details.get("account")});
				}
				return f.renderTable(new String[] {"workorderid", "subject", "requester", "status", "account"}, rows, "requests", op);
			}
			case "DELETE_REQUEST":
				util.v3("requests", null, id, EntityOperation.DELETE, null);
				return f.renderSuccessMessage(new String[0], new String[0], "request", "Request deleted successfully", op);
			case "PICKUP_REQUEST":
			case "ASSIGN_REQUEST": {
				// PICKUP_REQUEST assigns the calling user, while ASSIGN_REQUEST needs an all-digit
				// technicianid; in both cases the target must pass isTechnicianCheck before the
				// owner changes.
				Long technician = userId;
				if ("ASSIGN_REQUEST".equals(op)) {
					String given = f.getElementAsProperties(inputData, "details").getProperty("technicianid", "");
					if (!given.matches("\\d+")) {
						throw new SDPAPIException("Mandatory element 'technicianid' not specified");
					}
					technician = Long.valueOf(given);
				}
				if (!ServiceDeskUtil.getInstance().isTechnicianCheck(technician)) {
					throw new SDPAPIException("Invalid technician");
				}
				util.update("UPDATE WorkOrder SET OWNERID = ? WHERE WORKORDERID = ?", technician, id);
				// The history row names the caller as operator, even when another technician is
				// the one assigned.
				util.update("INSERT INTO WorkOrderHistory (WORKORDERID, OPERATION, OPERATOR, OPERATIONTIME, DESCRIPTION) VALUES (?, 'ASSIGN', ?, ?, ?)", id, userId,
						System.currentTimeMillis(), "Assigned to technician " + technician);
				return f.renderSuccessMessage(new String[] {technician.toString()}, new String[] {"technicianid"}, "request",
						"PICKUP_REQUEST".equals(op) ? "Request picked up successfully" : "Request assigned successfully", op);
			}
			case "ADD_CONVERSATION": {
				Properties details = element(f, inputData, "conversation");
				if (details.getProperty("description", "").isBlank()) {
					throw new SDPAPIException("Missing mandatory element 'description'");
				}
				// Without an explicit to, the requester's email is looked up, and if that is null
				// too no recipient is added; the subject falls back from title to subject to
				// "Conversation".
				Object to = details.getProperty("to") != null ? details.getProperty("to")
						: util.value("SELECT u.EMAIL_ID FROM WorkOrder w JOIN AaaUser u ON u.USER_ID = w.REQUESTERID WHERE w.WORKORDERID = ?", id);
				JSONObject fields = new JSONObject().put("subject", details.getProperty("title", details.getProperty("subject", "Conversation")))
						.put("description", details.getProperty("description")).put("type", "conversation");
				if (to != null) {
					fields.put("to", new JSONArray().put(new JSONObject().put("email_id", to)));
				}
				long conversation = util.v3("notifications", id, null, EntityOperation.ADD, fields).getJSONObject("notification").getLong("id");
				// The notification that the v3 add created is then stamped by SQL with the calling
				// user as sender and the current time.
				util.update("UPDATE Notification SET SENDERID = ?, NOTIFICATIONDATE = ? WHERE NOTIFICATIONID = ?", userId, System.currentTimeMillis(), conversation);
				return f.renderSuccessMessage(new String[] {String.valueOf(conversation)}, new String[] {"conversationid"}, "conversation",
						"Conversation added successfully", op);
			}
			case "GET_RESOLUTION": {
				List<Map<String, Object>> rows = util.rows("SELECT * FROM RequestResolution WHERE WORKORDERID = ?", id);
				// With no resolution row, three null values are rendered under "No resolution
				// given" instead of an error.
				return f.renderSuccessMessage(rows.isEmpty() ? new String[3] : values(rows.get(0), "RESOLUTION", "TECHNICIANID", "LASTUPDATEDTIME"),
						new String[] {"resolution", "technicianid", "lastupdatedtime"}, "resolution", rows.isEmpty() ? "No resolution given" : "Resolution retrieved successfully", op);
			}
			case "ADD_RESOLUTION":
			case "EDIT_RESOLUTION": {
				String text = element(f, inputData, "resolution").getProperty("resolutiontext", "");
				if (text.isBlank()) {
					throw new SDPAPIException("Missing mandatory element 'resolutiontext'");
				}
				// The MERGE keyed on WORKORDERID inserts or replaces the single resolution row, so
				// ADD and EDIT run the same statement and differ only in their message.
				util.update("MERGE INTO RequestResolution (WORKORDERID, RESOLUTION, TECHNICIANID, LASTUPDATEDTIME) KEY (WORKORDERID) VALUES (?, ?, ?, ?)", id, text, userId,
						System.currentTimeMillis());
				return f.renderSuccessMessage(new String[0], new String[0], "resolution",
						"ADD_RESOLUTION".equals(op) ? "Resolution added successfully" : "Resolution updated successfully", op);
			}
			case "GET_WORKLOGS": {
				ArrayList<String[]> rows = new ArrayList<>();
				for (Object worklog : util.v3("worklogs", id, null, EntityOperation.GET, null).getJSONArray("worklogs")) {
					// Worklogs are flattened to text and placed under the legacy headers, so
					// owner's id appears as technicianid and is_billable as billable.
					Map<String, String> flat = flat((JSONObject) worklog);
					rows.add(new String[] {flat.get("id"), flat.get("owner"), flat.get("start_time"), flat.get("end_time"), flat.get("time_spent"), flat.get("is_billable")});
				}
				return f.renderTable(new String[] {"worklogid", "technicianid", "starttime", "endtime", "timespent", "billable"}, rows, "worklogs", op);
			}
			case "ADD_WORKLOG": {
				JSONObject worklog = util.v3("worklogs", id, null, EntityOperation.ADD, worklogFields(element(f, inputData, "worklog"))).getJSONObject("worklog");
				return f.renderSuccessMessage(new String[] {worklog.get("id").toString()}, new String[] {"worklogid"}, "worklog", "Worklog added successfully", op);
			}
			case "GET_NOTE":
			case "DELETE_NOTE": {
				// Both ids must match, so a note of another request, or a missing note id, is
				// refused before any read or delete.
				List<Map<String, Object>> rows = util.rows("SELECT * FROM RequestNotes WHERE NOTESID = ? AND WORKORDERID = ?", item, id);
				if (rows.isEmpty()) {
					throw new SDPAPIException("Invalid noteid");
				}
				if ("DELETE_NOTE".equals(op)) {
					util.update("DELETE FROM RequestNotes WHERE NOTESID = ?", item);
					return f.renderSuccessMessage(new String[0], new String[0], "note", "Note deleted successfully", op);
				}
				return f.renderSuccessMessage(values(rows.get(0), "NOTESID", "NOTESTEXT", "USERID", "NOTESDATE", "ISPUBLIC"),
						new String[] {"noteid", "notestext", "userid", "notesdate", "ispublic"}, "note", "Note retrieved successfully", op);
			}
			case "MENU_ACTION": {
				List<Map<String, Object>> menus = util.rows("SELECT * FROM MenuAction WHERE MENUID = ?", item);
				JSONArray offered = RequestActionExecutionUtil.getInstance().getRequestMenus(id, (Long) util.value("SELECT SERVICEID FROM WorkOrder WHERE WORKORDERID = ?", id));
				// The second token must be menuaction, the menu must exist and it must be among
				// the menus offered for this request and its service; any failed check gives the
				// same error.
				if (!"menuaction".equals(sub) || menus.isEmpty() || IntStream.range(0, offered.length()).noneMatch(i -> offered.getJSONObject(i).getLong("id") == item)) {
					throw new SDPAPIException("Invalid menu action");
				}
				Object fields = menus.get(0).get("UPDATEFIELDS");
				// The menu's UPDATEFIELDS text is parsed as the v3 update body; a null value
				// becomes an empty update.
				util.v3("requests", null, id, EntityOperation.UPDATE, new JSONObject(fields == null ? "{}" : fields.toString()));
				return f.renderSuccessMessage(new String[0], new String[0], "menuaction", "Menu action " + menus.get(0).get("MENUNAME") + " executed", op);
			}
			case "PUT":
				// This branch handles only /request/{id}; the description goes through SQL and
				// only when one is given.
				if (urlTokenList.size() == 1 && id != null) {
					Properties details = f.getElementAsProperties(inputData, "details");
					util.v3("requests", null, id, EntityOperation.UPDATE, requestFields(details));
					if (details.getProperty("description") != null) {
						util.update("UPDATE WorkOrder SET DESCRIPTION = ? WHERE WORKORDERID = ?", details.getProperty("description"), id);
					}
					return f.renderSuccessMessage(new String[0], new String[0], "request", "Request updated successfully", op);
				}
				if ("notes".equals(sub) && item != null && urlTokenList.size() == 3) {
					String text = element(f, inputData, "note").getProperty("notestext", "");
					// A blank text, or an update that changes no row because the note is missing
					// or belongs to another request, is refused.
					if (text.isBlank() || util.update("UPDATE RequestNotes SET NOTESTEXT = ? WHERE NOTESID = ? AND WORKORDERID = ?", text, item, id) == 0) {
						throw new SDPAPIException("Invalid note");
					}
					return f.renderSuccessMessage(new String[0], new String[0], "note", "Note updated successfully", op);
				}
				// a worklog edit falls to the worklog branch below
			case "GET":
			case "DELETE":
				// The note list is served only for GET on /request/{id}/notes; a PUT or DELETE on
				// that path matches no branch and ends as an invalid operation.
				if ("GET".equals(op) && "notes".equals(sub) && urlTokenList.size() == 2) {
					ArrayList<String[]> notes = new ArrayList<>();
					for (Map<String, Object> row : util.rows("SELECT * FROM RequestNotes WHERE WORKORDERID = ? ORDER BY NOTESID", id)) {
						notes.add(values(row, "NOTESID", "NOTESTEXT", "USERID", "NOTESDATE", "ISPUBLIC"));
					}
					return f.renderTable(new String[] {"noteid", "notestext", "userid", "notesdate", "ispublic"}, notes, "notes", op);
				}
				// PUT, GET and DELETE on /request/{id}/worklog/{wid} all land here, and worklog()
				// picks its action from operationName again.
				if ("worklog".equals(sub) && item != null && urlTokenList.size() == 3) {
					return worklog(f, util, id, item, inputData);
				}
				break;
			default:
		}
		throw new SDPAPIException("Invalid operation");
	}

	/** Gets, edits (element worklog: starttime, endtime in ms, billable, technicianid, contractid) or deletes the request's worklog through its v3 flow. */
	private Object worklog(MSPAPIFormatUtil f, SDPAPIRequestUtil util, Long id, Long worklogId, Object inputData) throws Exception {
		String op = operationName;
		// A delete returns at once; a PUT updates and then, like GET, reads the worklog back so
		// the reply shows the stored values.
		if ("DELETE".equals(op)) {
			util.v3("worklogs", id, worklogId, EntityOperation.DELETE, null);
			return f.renderSuccessMessage(new String[0], new String[0], "worklog", "Worklog deleted successfully", op);
		}
		if ("PUT".equals(op)) {
			util.v3("worklogs", id, worklogId, EntityOperation.UPDATE, worklogFields(element(f, inputData, "worklog")));
		}
		JSONObject worklog = util.v3("worklogs", id, worklogId, EntityOperation.GET, null).getJSONObject("worklog");
		return f.renderMap(flat(worklog), "PUT".equals(op) ? "Worklog updated successfully" : "Worklog retrieved successfully", "worklog", op);
	}

	/** The v3 worklog fields that the legacy element worklog gives (starttime, endtime in ms, billable, technicianid, contractid). */
	private static JSONObject worklogFields(Properties props) {
		JSONObject fields = new JSONObject();
		String[][] names = {{"starttime", "start_time"}, {"endtime", "end_time"}, {"billable", "is_billable"}, {"technicianid", "owner"}, {"contractid", "accountcontract"}};
		for (String[] name : names) {
			String value = props.getProperty(name[0]);
			if (value != null) {
				// Times are wrapped as {"value": n} and ids as {"id": n}, and absent properties
				// are left out. billable is true only for "true" in any case, so "yes" gives
				// false; a non-numeric time or id throws NumberFormatException.
				fields.put(name[1], name[1].endsWith("_time") ? new JSONObject().put("value", Long.valueOf(value))
						: "is_billable".equals(name[1]) ? Boolean.valueOf(value) : new JSONObject().put("id", Long.valueOf(value)));
			}
		}
		return fields;
	}

	/** A v3 worklog's fields as text: a reference by its id, a time by its value. */
	private static Map<String, String> flat(JSONObject worklog) {
		Map<String, String> flat = new LinkedHashMap<>();
		for (String key : worklog.keySet()) {
			Object value = worklog.get(key);
			// A nested object yields its value, else its id, else an empty string, so owner
			// {"id":5} gives "5"; JSON null also gives an empty string, and the map keeps keys in
			// keySet order.
			flat.put(key, value instanceof JSONObject ? ((JSONObject) value).optString("value", ((JSONObject) value).optString("id")) : value == JSONObject.NULL ? "" : String.valueOf(value));
		}
		return flat;
	}
}
