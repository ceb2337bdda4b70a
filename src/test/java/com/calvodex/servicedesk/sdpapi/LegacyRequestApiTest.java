/*
 * Tests the legacy request API under /sdpapi/request against the server the superclass starts,
 * with one in-memory database for the whole class, so records and users added by one test stay
 * there for the others. Each test adds its own request through ADD_REQUEST in the account made
 * once in @BeforeAll, then drives the legacy paths through sdp and judges each answer with ok or
 * refused, which read the status and message fields of the JSON body. Rows that the legacy calls
 * read but no call here writes, such as attachments, settings and users, are put in first with
 * execute or addUser. Worklogs, contracts and menu actions are set up through the /api/v3
 * endpoints and then read or changed through the legacy paths.
 */
package com.calvodex.servicedesk.sdpapi;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The legacy request API (/sdpapi/request/...) through the started server. */
class LegacyRequestApiTest extends ServerTestSupport {
	private static long acme;

	@BeforeAll
	static void account() throws Exception {
		acme = addAccount("Acme");
	}

	/**
	 * The same call made with the administrator's key.
	 */
	private static Answer sdp(String method, String path, String input) throws Exception {
		return sdp(method, path, input, ADMIN_KEY);
	}

	private static Answer sdp(String method, String path, String input, String key) throws Exception {
		// Adds format=json after "&" when the path already has a query, and after "?" otherwise.
		// For example, "?operation=ADD_REQUEST" becomes
		// "/sdpapi/request?operation=ADD_REQUEST&format=json" and "/5/notes" becomes
		// "/sdpapi/request/5/notes?format=json". call parses every body as a JSONObject, and
		// getRequestInEachFormat shows that without this parameter the answer is XML.
		return call(method, "/sdpapi/request" + path + (path.contains("?") ? "&" : "?") + "format=json", input, key);
	}

	/**
	 * Wraps fields as {"operation":{"details":{...}}}, the input shape the legacy calls read their
	 * fields from.
	 */
	private static String details(JSONObject fields) {
		return new JSONObject().put("operation", new JSONObject().put("details", fields)).toString();
	}

	/**
	 * Gives the description "<subject> in full", which descriptionsConversationsAndNotifications
	 * reads back as "Mail in full". The status is not checked, so a refused add fails at
	 * getJSONObject("request").
	 */
	private static long request(String subject) throws Exception {
		return sdp("POST", "?operation=ADD_REQUEST", details(new JSONObject().put("subject", subject).put("accountid", acme).put("description", subject + " in full"))).json()
				.getJSONObject("request").getLong("workorderid");
	}

	/**
	 * Adds the worklog through /api/v3 as the administrator, starting at 1000000 and ending at
	 * 4600000. editRequestNotesAndWorklogThroughTheBase reads those values back as strings through
	 * the legacy path.
	 */
	private static long worklog(long id) throws Exception {
		return call("POST", "/api/v3/requests/" + id + "/worklogs", new JSONObject().put("worklog", new JSONObject().put("owner", reference(userId(ADMIN_KEY)))
				.put("start_time", new JSONObject().put("value", 1000000)).put("end_time", new JSONObject().put("value", 4600000)))).json().getJSONObject("worklog").getLong("id");
	}

	/**
	 * The JSON body is passed as the assertion message, so a failure shows what the server
	 * answered.
	 */
	private static void refused(Answer answer, String message) {
		assertEquals(400, answer.status(), answer.json().toString());
		assertEquals("Failed", answer.json().getString("status"));
		assertEquals(message, answer.json().getString("message"));
	}

	/**
	 * Returns the message, or "" through optString when there is none, so callers can compare it
	 * with the expected success text.
	 */
	private static String ok(Answer answer) {
		assertEquals(200, answer.status(), answer.json().toString());
		assertEquals("Success", answer.json().getString("status"), answer.json().toString());
		return answer.json().optString("message");
	}

	// the checks every call rests on

	@Test
	void commonChecks() throws Exception {
		long id = request("Checks");
		// Account 999 and site 999 are refused as lacking permission, not as unknown ids.
		refused(sdp("PUT", "/" + id, details(new JSONObject().put("accountid", 999))), "You do not have permission for this account");
		refused(sdp("PUT", "/" + id, details(new JSONObject().put("siteid", 999))), "You do not have permission for this site");
		refused(sdp("GET", "/abc", null), "Invalid operation");
		// With no id after it, an unknown sub-path gives the plain message. At 300 an id follows
		// it, and the message then ends with the name of that sub-path.
		refused(sdp("GET", "/" + id + "/nothing", null), "Invalid operation");
		refused(sdp("GET", "/" + id + "/nothing/1", null), "Invalid operation-nothing");
		refused(sdp("GET", "/" + id + "/notes/1/a/b/c", null), "Invalid operation");
		refused(sdp("GET", "/99999", null), "Invalid requestid");
		// addRequester maps the user to acme with no role. A GET of the request is therefore
		// refused with the technician message, and both worklog paths are refused for requesters.
		addRequester("req-key", acme);
		refused(sdp("GET", "/" + id, null, "req-key"), "Technician does not have permissions to view this request");
		refused(sdp("GET", "/" + id + "/worklog/new", null, "req-key"), "Requester does not have permission to worklogs");
		refused(sdp("GET", "/" + id + "/worklogs", null, "req-key"), "Requester does not have permission to worklogs");
	}

	// requests

	@Test
	void getRequestInEachFormat() throws Exception {
		long id = request("Printer");
		Answer got = sdp("GET", "/" + id, null);
		ok(got);
		assertEquals("Printer", got.json().getJSONObject("details").getString("subject"));
		// The account id comes back as a string.
		assertEquals(String.valueOf(acme), got.json().getJSONObject("details").getString("accountid"));
		// raw sends no format parameter, so the answer is XML. format=html gives table cells
		// instead.
		assertTrue(raw("GET", "/sdpapi/request/" + id).contains("<subject>Printer</subject>"));
		assertTrue(raw("GET", "/sdpapi/request/" + id + "?format=html").contains("<th>subject</th><td>Printer</td>"));
	}

	@Test
	void deleteRequest() throws Exception {
		long id = request("Old");
		assertEquals("Request deleted successfully", ok(sdp("DELETE", "/" + id, null)));
		// Once deleted, the same id reads as an unknown request.
		refused(sdp("GET", "/" + id, null), "Invalid requestid");
	}

	@Test
	void addAndListRequests() throws Exception {
		long id = request("Listed");
		// Compared as text against the serialized list, where workorderid is a quoted string.
		assertTrue(sdp("GET", "?operation=GET_REQUESTS", null).json().getJSONArray("requests").toString().contains("\"workorderid\":\"" + id + "\""));
	}

	@Test
	void editRequestNotesAndWorklogThroughTheBase() throws Exception {
		long id = request("Edit me");
		ok(sdp("PUT", "/" + id, details(new JSONObject().put("subject", "Edited"))));
		assertEquals("Edited", sdp("GET", "/" + id, null).json().getJSONObject("details").getString("subject"));
		ok(sdp("POST", "/" + id + "/notes", new JSONObject().put("note", new JSONObject().put("notestext", "first")).toString()));
		// Index 0 is the only note, the one just added.
		long note = sdp("GET", "/" + id + "/notes", null).json().getJSONArray("notes").getJSONObject(0).getLong("noteid");
		ok(sdp("PUT", "/" + id + "/notes/" + note, new JSONObject().put("note", new JSONObject().put("notestext", "second")).toString()));
		assertEquals("second", sdp("GET", "/" + id + "/notes/" + note, null).json().getJSONObject("note").getString("notestext"));
		long worklog = worklog(id);
		assertEquals("1000000", sdp("GET", "/" + id + "/worklog/" + worklog, null).json().getJSONObject("worklog").getString("start_time"));
		// The legacy PUT names the field starttime, while /api/v3 takes start_time.
		ok(sdp("PUT", "/" + id + "/worklog/" + worklog, new JSONObject().put("worklog", new JSONObject().put("starttime", 2000000)).toString()));
		ok(sdp("DELETE", "/" + id + "/worklog/" + worklog, null));
		ok(sdp("POST", "/" + id + "/worklogs", new JSONObject().put("worklog", new JSONObject().put("technicianid", userId(ADMIN_KEY)).put("starttime", 1000000).put("endtime", 4600000)).toString()));
		// Index 0 holds the worklog from 348, since the one from 344 was deleted at 347.
		assertEquals("4600000", sdp("GET", "/" + id + "/worklogs", null).json().getJSONArray("worklogs").getJSONObject(0).getString("endtime"));
		// None of the edits above leave a resolution row for the request.
		assertEquals(0, count("RequestResolution WHERE WORKORDERID = ?", id));
		// A POST on the bare id names no operation.
		refused(sdp("POST", "/" + id, null), "Invalid operation");
	}

	// description, conversations, notifications, attachments, details, history

	@Test
	void descriptionsConversationsAndNotifications() throws Exception {
		long id = request("Mail");
		assertEquals("Mail in full", sdp("GET", "/" + id + "/description", null).json().getJSONArray("Full Description").getJSONObject(0).getString("description"));
		// Without input, the missing description is reported.
		refused(sdp("POST", "/" + id + "/conversations", null), "Missing mandatory element 'description'");
		ok(sdp("POST", "/" + id + "/conversations", details(new JSONObject().put("description", "Any news?").put("to", "user@acme.test"))));
		ok(sdp("POST", "/" + id + "/reply", details(new JSONObject().put("to", "user@acme.test").put("subject", "Re: Mail").put("description", "Done"))));
		JSONArray all = sdp("GET", "/" + id + "/allconversations", null).json().getJSONArray("conversations");
		// After one conversation and one reply there are three entries. The request itself comes
		// first, as type "request".
		assertEquals(3, all.length());
		assertEquals("request", all.getJSONObject(0).getString("type"));
		long conversation = sdp("GET", "/" + id + "/conversations", null).json().getJSONArray("conversations").getJSONObject(0).getLong("id");
		// The notifications list holds the reply from 362, whose title 371 reads as "Re: Mail".
		long notification = sdp("GET", "/" + id + "/notifications", null).json().getJSONArray("conversations").getJSONObject(0).getLong("id");
		Answer one = sdp("GET", "/" + id + "/conversations/" + conversation, null);
		assertEquals("user@acme.test", one.json().getJSONArray("Conversation").getJSONObject(0).getString("to"));
		assertTrue(one.json().has("attachments"));
		assertEquals("Re: Mail", sdp("GET", "/" + id + "/notifications/" + notification, null).json().getJSONArray("Notification").getJSONObject(0).getString("title"));
		// A PUT on a conversation's description path also returns that description.
		assertEquals("Any news?", sdp("PUT", "/" + id + "/conversations/" + conversation + "/description", null).json().getJSONArray("Full Description").getJSONObject(0)
				.getString("description"));
		assertEquals("Done", sdp("GET", "/" + id + "/notifications/" + notification + "/description", null).json().getJSONArray("Full Description").getJSONObject(0)
				.getString("description"));
		// Any other suffix after a notification id is refused.
		refused(sdp("GET", "/" + id + "/notifications/" + notification + "/other", null), "Invalid operation");
	}

	@Test
	void attachmentsDetailsAndHistory() throws Exception {
		long id = request("Details");
		// The attachment row is written straight to the table, and its NAME is read back as
		// filename.
		execute("INSERT INTO Attachment (WORKORDERID, NAME, ATTACHMENTSIZE) VALUES (?, 'log.txt', 120)", id);
		assertEquals("log.txt", sdp("GET", "/" + id + "/attachments", null).json().getJSONArray("request").getJSONObject(0).getString("filename"));
		Answer all = sdp("GET", "/" + id + "/details", null);
		assertEquals("Details", all.json().getJSONArray("fields").getJSONObject(0).getString("value"));
		// The fourth field of the details lists four allowed values.
		assertEquals(4, all.json().getJSONArray("fields").getJSONObject(3).getJSONArray("allowedvalues").length());
		assertTrue(all.json().has("attachments") && all.json().has("conversations") && all.json().getJSONArray("billing").getJSONObject(0).has("billingstatus"));
		assertEquals("CREATE", sdp("GET", "/" + id + "/history", null).json().getJSONArray("history").getJSONObject(0).getString("operation"));
	}

	// notes, reply, pickup, assign, resolution

	@Test
	void seededAdministratorAddsAndDeletesNotesTechnicianWithoutModifyRequestsCannot() throws Exception {
		long id = request("Notes");
		String input = new JSONObject().put("note", new JSONObject().put("notestext", "Called").put("ispublic", "true")).toString();
		// plain-key has the SDAdmin role in acme, yet the note add and the note delete at 403 are
		// refused, while the administrator's succeed.
		addUser("plain-key", "SDAdmin", acme);
		refused(sdp("POST", "/" + id + "/notes", input, "plain-key"), "Invalid operation");
		// Sent as the administrator, so only the missing body is at fault.
		refused(sdp("POST", "/" + id + "/notes", null), "No input data given");
		Answer note = sdp("POST", "/" + id + "/notes", input);
		assertEquals("Note added successfully", ok(note));
		String path = "/" + id + "/notes/" + note.json().getJSONObject("note").getLong("noteid");
		refused(sdp("DELETE", path, null, "plain-key"), "Invalid operation");
		assertEquals("Note deleted successfully", ok(sdp("DELETE", path, null)));
	}

	@Test
	void replyPickupAssignResolution() throws Exception {
		long id = request("Work");
		// Only 'to' is given, so 'subject' is missing.
		refused(sdp("POST", "/" + id + "/reply", details(new JSONObject().put("to", "x@y.z"))), "Mandatory elements 'to' and 'subject' not specified");
		ok(sdp("PUT", "/" + id + "/pickup", null));
		// A pickup with no input makes the caller, here the administrator, the request's
		// technician.
		assertEquals(String.valueOf(userId(ADMIN_KEY)), sdp("GET", "/" + id, null).json().getJSONObject("details").getString("technicianid"));
		refused(sdp("PUT", "/" + id + "/assign", null), "Mandatory element 'technicianid' not specified");
		addUser("tech-key", "SDAdmin", acme);
		ok(sdp("PUT", "/" + id + "/assign", details(new JSONObject().put("technicianid", userId("tech-key")))));
		assertEquals(String.valueOf(userId("tech-key")), sdp("GET", "/" + id, null).json().getJSONObject("details").getString("technicianid"));
		refused(sdp("POST", "/" + id + "/resolution", null), "Missing mandatory element 'resolutiontext'");
		ok(sdp("POST", "/" + id + "/resolution", details(new JSONObject().put("resolutiontext", "Restarted"))));
		// The PUT replaces the resolution text. 420 reads it back under the key "resolution".
		ok(sdp("PUT", "/" + id + "/resolution", details(new JSONObject().put("resolutiontext", "Replaced"))));
		assertEquals("Replaced", sdp("GET", "/" + id + "/resolution", null).json().getJSONObject("resolution").getString("resolution"));
	}

	// billing

	@Test
	void billingBillableAndContracts() throws Exception {
		long plan = add("serviceplans", "serviceplan", new JSONObject().put("name", "Hourly").put("plantype", "Charge Per Hour"));
		long first = add("accountcontracts", "accountcontract", new JSONObject().put("contractname", "A1").put("account", reference(acme)).put("serviceplan", reference(plan))
				.put("isactivecontract", true));
		// The request is tied to the first contract when it is added, so its billing shows that
		// contract's plan type.
		long id = sdp("POST", "?operation=ADD_REQUEST", details(new JSONObject().put("subject", "Billing").put("accountid", acme).put("contractid", first))).json()
				.getJSONObject("request").getLong("workorderid");
		Answer billing = sdp("GET", "/" + id + "/billing", null);
		assertEquals("Request bill details retrieved successfully", ok(billing));
		assertEquals("Charge Per Hour", billing.json().getJSONObject("request").getString("plantype"), billing.json().toString());
		// Only "true" and "false" are taken. 436 shows that the success message repeats the value.
		refused(sdp("PUT", "/" + id + "/billable", details(new JSONObject().put("billable", "maybe"))), "Mandatory elements 'billable' not specified or specified with values other than true or false");
		assertEquals("Billable status changed to false", ok(sdp("PUT", "/" + id + "/billable", details(new JSONObject().put("billable", "false")))));
		assertEquals("false", sdp("GET", "/" + id + "/billing", null).json().getJSONObject("request").getString("billable"));
		long second = add("accountcontracts", "accountcontract", new JSONObject().put("contractname", "A2").put("account", reference(acme)).put("serviceplan", reference(plan))
				.put("isactivecontract", true));
		assertTrue(sdp("GET", "/" + id + "/associatebillingcontract", null).json().getJSONArray("contracts").toString().contains("A2"));
		ok(sdp("PUT", "/" + id + "/associatebillingcontract", details(new JSONObject().put("contractid", second))));
		// After the association, the billing reads the second contract's id.
		assertEquals(String.valueOf(second), sdp("GET", "/" + id + "/billing", null).json().getJSONObject("request").getString("contractid"));
		// With this setting false, the contract choice path is refused. 445 deletes the row so
		// that later tests see no such setting, since the database lives for the whole class.
		execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BillingContract', 'CHANGE_CONTRACT_IN_REQUEST', 'false')");
		refused(sdp("GET", "/" + id + "/associatebillingcontract", null), "Invalid operation-associatebillingcontract");
		execute("DELETE FROM GlobalConfig WHERE CATEGORY = 'BillingContract'");
	}

	// sign-off and approvals

	@Test
	void signoffAndApprovals() throws Exception {
		long id = request("Approve me");
		// Before ENDUSER_SIGNOFF is set, sign-off is refused outright. Afterwards only the missing
		// requester is reported, at 455.
		refused(sdp("POST", "/" + id + "/signoff", null), "Invalid operation");
		execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Request', 'ENDUSER_SIGNOFF', 'true')");
		refused(sdp("POST", "/" + id + "/signoff", null), "Mandatory elements 'requester' not specified");
		assertEquals("Request signed off successfully", ok(sdp("POST", "/" + id + "/signoff", details(new JSONObject().put("requester", "Ann").put("comments", "Fine")))));
		assertEquals("Ann", sdp("GET", "/" + id + "/signoff", null).json().getJSONObject("signoff").getString("requestername"));
		assertEquals("Closed", call("GET", "/api/v3/requests/" + id, null).json().getJSONObject("request").getJSONObject("status").optString("name", "Closed"));
		addUser("approver-key", "SDAdmin", acme);
		// Gives approver-key the address the approval is sent to at 463. The approval at 469 then
		// succeeds with that key, while the administrator's at 468 is refused.
		execute("UPDATE AaaUser SET EMAIL_ID = 'boss@acme.test' WHERE API_KEY = 'approver-key'");
		assertTrue(sdp("GET", "/" + id + "/approval/template", null).json().getJSONObject("details").getString("subject").contains("Approve me"));
		// Without input the send fails. Only the message is checked here.
		assertEquals("Error sending approval", sdp("POST", "/" + id + "/approval", null).json().getString("message"));
		assertEquals("Request submitted for approval", ok(sdp("POST", "/" + id + "/approval", details(new JSONObject().put("to", "boss@acme.test").put("subject", "Please").put("description", "OK?")))));
		JSONObject approval = sdp("GET", "/" + id + "/approval", null).json().getJSONArray("approval").getJSONObject(0);
		assertEquals("Pending Approval", approval.getString("status"));
		String path = "/" + id + "/approval/" + approval.getString("approvalid");
		// A single approval cannot be read by GET.
		refused(sdp("GET", path, null), "Invalid operation");
		assertEquals("User does not have permission to approve/reject this request", sdp("POST", path, details(new JSONObject().put("status", "approve"))).json().getString("message"));
		assertEquals("Approval details updated successfully", ok(sdp("POST", path, details(new JSONObject().put("status", "approve").put("comments", "Go")), "approver-key")));
		assertEquals("Approved", sdp("GET", "/" + id + "/approval", null).json().getJSONArray("approval").getJSONObject(0).getString("status"));
		assertEquals("Approval deleted successfully", ok(sdp("DELETE", path, null)));
		// Once the approval is deleted, the request's approval list is empty.
		assertEquals(0, sdp("GET", "/" + id + "/approval", null).json().getJSONArray("approval").length());
	}

	// worklogs and additional costs

	@Test
	void newWorklogFormAndAdditionalCosts() throws Exception {
		long id = request("Costs");
		JSONObject form = sdp("GET", "/" + id + "/worklog/new", null).json();
		// The new-worklog form carries contract, permission, chargeable-time and default sections.
		assertTrue(form.has("contractdetails") && form.has("Allowed_Contracts") && form.has("userpermissions") && form.has("chargeabletime") && form.has("defaults"));
		assertEquals("true", form.getJSONObject("worklog permission").getString("addworklog"));
		long worklog = worklog(id);
		String costs = "/" + id + "/worklog/" + worklog + "/additionalcost";
		refused(sdp("POST", costs, null), "Mandatory elements description, quantity and price");
		assertEquals("Additional cost added successfully", ok(sdp("POST", costs, details(new JSONObject().put("description", "Cable").put("quantity", "2").put("price", "5")))));
		JSONObject cost = sdp("GET", costs, null).json().getJSONArray("additionalcost").getJSONObject(0);
		assertEquals("Cable", cost.getString("description"));
		// A PUT with no body names the missing elements.
		refused(sdp("PUT", costs + "/" + cost.getString("addchargeid"), null), "Mandatory elements 'description/quantity/price' not specified");
		assertEquals("Additional cost updated successfully",
				ok(sdp("PUT", costs + "/" + cost.getString("addchargeid"), details(new JSONObject().put("description", "Cable 2m").put("quantity", "1").put("price", "7")))));
		// A single cost cannot be read by GET.
		refused(sdp("GET", costs + "/" + cost.getString("addchargeid"), null), "Invalid operation");
		assertEquals("Additional cost deleted successfully", ok(sdp("DELETE", costs + "/" + cost.getString("addchargeid"), null)));
		// The worklog belongs to the first request, so reaching it under another request is
		// refused.
		refused(sdp("GET", "/" + request("Other") + "/worklog/" + worklog + "/additionalcost", null), "Invalid operation");
	}

	// menu actions

	@Test
	void menuAction() throws Exception {
		long id = request("Menu");
		// update_fields is sent as a JSON string rather than an object. Running the menu at 503
		// sets the subject it names.
		long menu = add("menu_actions", "menu_action", new JSONObject().put("name", "Rename").put("update_fields", new JSONObject().put("subject", "Renamed").toString()));
		ok(sdp("PUT", "/" + id + "/menuaction/" + menu, null));
		assertEquals("Renamed", sdp("GET", "/" + id, null).json().getJSONObject("details").getString("subject"));
		// The menuaction path with no menu id is refused with its name appended.
		refused(sdp("PUT", "/" + id + "/menuaction", null), "Invalid operation-menuaction");
	}

	@Test
	void referencesShowTheNamesOfTheirRecords() throws Exception {
		// addUser stores the key as FIRST_NAME, so the requester named "Ann" is this user.
		addRequester("Ann", acme);
		long id = sdp("POST", "?operation=ADD_REQUEST", details(new JSONObject().put("subject", "Names").put("accountid", acme).put("requester", "Ann"))).json()
				.getJSONObject("request").getLong("workorderid");
		JSONObject details = sdp("GET", "/" + id, null).json().getJSONObject("details");
		// Joins four fields into one string, so a single assertion checks the requester's name,
		// the status "Open", the account name and the requester's id.
		assertEquals("Ann Open Acme " + userId("Ann"), details.getString("requester") + " " + details.getString("status") + " " + details.getString("account") + " "
				+ details.getString("requesterid"));
	}

	@Test
	void aChildIsReachedOnlyUnderItsParent() throws Exception {
		long id = request("Mine"), other = request("Not mine"), worklog = worklog(id);
		// The legacy path is refused and /api/v3 answers 404 at 522 for the wrong parent. Under
		// its own request the worklog is found at 523.
		refused(sdp("GET", "/" + other + "/worklog/" + worklog, null), "Invalid operation");
		assertEquals(404, call("PUT", "/api/v3/requests/" + other + "/worklogs/" + worklog, wrap("worklog", fields("is_billable", false))).status());
		assertEquals(200, call("GET", "/api/v3/requests/" + id + "/worklogs/" + worklog, null).status());
	}

	@Test
	void worklogFormListsOptionsAndFollowsBillable() throws Exception {
		// Adds a request_worklog field with the options Onsite and Remote. The form lists them as
		// allowedvalues.
		add("udf_fields", "udf_field", fields("entity", "request_worklog", "display_name", "Where", "table_name", "WorkLog_Fields", "options", new JSONArray().put("Onsite").put("Remote")));
		long id = request("Form");
		worklog(id);
		// The form is asked with billable "true" and shows nonoperational hours above zero.
		JSONObject billable = sdp("GET", "/" + id + "/worklog/new", details(new JSONObject().put("billable", "true"))).json();
		assertEquals("[\"Onsite\",\"Remote\"]", billable.getJSONArray("WorkLog_Additional_Fields").getJSONObject(0).getJSONArray("allowedvalues").toString());
		assertTrue(billable.getJSONArray("chargeabletime").getJSONObject(0).getInt("nonoperationalhours") > 0);
		ok(sdp("PUT", "/" + id + "/billable", details(new JSONObject().put("billable", "false"))));
		JSONObject not = sdp("GET", "/" + id + "/worklog/new", details(new JSONObject().put("billable", "false"))).json();
		// After billable is set to false, the form's nonoperational hours read "0" and its
		// billable default "false". Both are joined so that one assertion checks them.
		assertEquals("0 false", not.getJSONArray("chargeabletime").getJSONObject(0).getString("nonoperationalhours") + " " + not.getJSONArray("defaults").getJSONObject(0).getString("billable"));
	}

	@Test
	void onlyMenusOfferedOnTheRequestRun() throws Exception {
		long id = request("Menus");
		long other = add("menu_actions", "menu_action", fields("name", "Elsewhere", "update_fields", "{\"subject\":\"Moved\"}"));
		// Saves the menu through the page call with the id of a new account, Globex. On acme's
		// request it is then refused as an invalid menu action, and the subject stays "Menus" at
		// 545.
		page(ADMIN_KEY, "/RequestExternalMenuAction.do", "method", "saveMenu", "menu_id", other, "name", "Elsewhere", "accountid", addAccount("Globex"));
		refused(sdp("PUT", "/" + id + "/menuaction/" + other, null), "Invalid menu action");
		assertEquals("Menus", sdp("GET", "/" + id, null).json().getJSONObject("details").getString("subject"));
	}

	@Test
	void notificationAttachmentsAreRead() throws Exception {
		long id = request("Sheet");
		ok(sdp("POST", "/" + id + "/reply", details(new JSONObject().put("to", "user@acme.test").put("subject", "Sheet").put("description", "Attached"))));
		// The attachment row carries MODULE 'notification'. The notification made by the reply at
		// 551 then lists it among its attachments.
		execute("INSERT INTO Attachment (WORKORDERID, NAME, ATTACHMENTSIZE, MODULE) VALUES (?, 'JobSheet.pdf', 900, 'notification')", id);
		long notification = sdp("GET", "/" + id + "/notifications", null).json().getJSONArray("conversations").getJSONObject(0).getLong("id");
		assertEquals("JobSheet.pdf", sdp("GET", "/" + id + "/notifications/" + notification, null).json().getJSONArray("attachments").getJSONObject(0).getString("filename"));
	}
}
