/*
 * Checks the request API and several MSP utility singletons against a running server. It covers
 * how a request's account and site are chosen, how closing bills a contract, and how
 * notifications, approvals, links and metadata follow the request's account. The @BeforeAll setup
 * creates two accounts with two sites each, their users, a Charge Per Incident service plan and an
 * active Acme contract on that plan. Every test reuses these. Some tests call utilities directly,
 * and those utilities read the current user and account from thread-locals. @AfterEach clears
 * those thread-locals so values cannot carry over into a later test on the same thread.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.event.util.MSPEventNotificationUtil;
import com.calvodex.servicedesk.framework.EventsFeedStandIn;
import com.calvodex.servicedesk.framework.ServerTestSupport;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPWorkOrderToCIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Requests of accounts and sites: the MSP add and update flow, billing on close, notifications, approvals and links. */
class RequestsTest extends ServerTestSupport {
	/**
	 * Acme has HQ and Branch, and Globex has its own site named "HQ" plus Globex Site. The tests
	 * rely on the two "HQ" sites sharing a name across accounts.
	 */
	private static long acme, globex, hq, branch, globexHQ, globexSite, plan, contract, admin;

	@BeforeAll
	static void accounts() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		hq = addSite("HQ", acme);
		branch = addSite("Branch", acme);
		globexHQ = addSite("HQ", globex);
		globexSite = addSite("Globex Site", globex);
		addRequester("acme-user", acme);
		addRequester("globex-user", globex);
		addUser("acme-tech", "SDAccountManager", acme);
		// admin is the user behind ADMIN_KEY. The billing tests expect the cost rows to be
		// recorded against this user.
		admin = userId(ADMIN_KEY);
		// On a Charge Per Incident plan, closing a request is expected to use up one unit of the
		// contract.
		plan = add("serviceplans", "serviceplan", fields("name", "Per incident", "plantype", "Charge Per Incident"));
		contract = add("accountcontracts", "accountcontract", fields("contractname", "Acme support", "account", reference(acme), "serviceplan", reference(plan),
				"isactivecontract", true));
	}

	/**
	 * MDHThreadLocal holds the current user, MSPThreadLocal holds a key/value map and
	 * AccountThreadLocal holds the account id. The direct utility calls below set or change all
	 * three.
	 */
	@AfterEach
	void clearThreadLocals() {
		MDHThreadLocal.clear();
		MSPThreadLocal.clear();
		AccountThreadLocal.setAccountId(null);
	}

	/**
	 * The key chooses which user makes the request. This matters because a requester posting for
	 * themselves is checked differently from a technician.
	 */
	private static Answer addRequest(String key, JSONObject request) throws Exception {
		return call("POST", "/api/v3/requests", wrap("request", request).toString(), key);
	}

	private static JSONObject request(Answer answer) {
		// The response body is the assertion message, so the server's error appears when an add or
		// update is refused.
		assertEquals(200, answer.status(), answer.json().toString());
		return answer.json().getJSONObject("request");
	}

	private static JSONObject update(long id, JSONObject changes) throws Exception {
		return request(call("PUT", "/api/v3/requests/" + id, wrap("request", changes)));
	}

	private static long idOf(JSONObject request, String field) {
		return request.getJSONObject(field).getLong("id");
	}

	@Test
	void addMatchesTheSiteNameInTheRequestersAccount() throws Exception {
		// The site name "branch" is lower-case. It still matches Acme's "Branch" because it is
		// looked up in the requester's account.
		JSONObject created = request(addRequest(ADMIN_KEY, fields("subject", "Printer", "requester", reference(userId("acme-user")), "site", named("branch"))));
		assertEquals(branch, idOf(created, "site"));
		assertEquals(acme, idOf(created, "account"));
		// The request history records why the account was chosen, with the value saying it came
		// from the site.
		assertEquals(1, count("WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ? AND d.COLUMNNAME = ?"
				+ " AND d.CURRENT_VALUE = ?", created.getLong("id"), "REQUEST_ACCOUNT_REASON", "{\"account_from\":\"site\"}"));
		// When an admin posts, a site name from another account is refused with code 20004 and no
		// field.
		Answer noSuchSite = addRequest(ADMIN_KEY, fields("subject", "x", "requester", reference(userId("acme-user")), "site", named("Globex Site")));
		assertRefused(noSuchSite, 20004, null);
		assertEquals("No site of that name in the requester's account", error(noSuchSite).getString("message"));
		// When the requester posts for themselves, the same name resolves to Globex's site.
		JSONObject byRequester = request(addRequest("acme-user", fields("subject", "x", "requester", reference(userId("acme-user")), "site", named("Globex Site"))));
		assertEquals(globexSite, idOf(byRequester, "site"));
	}

	@Test
	void aSiteNamedWithoutTheNameCheckBringsItsAccount() throws Exception {
		JSONObject own = request(addRequest("acme-user", fields("subject", "Own key", "requester", reference(userId("acme-user")), "site", named("Branch"))));
		assertEquals(acme, idOf(own, "account"));
		// Only the count is checked here. When the requester posts with their own key, one reason
		// row is written, whatever its value.
		assertEquals(1, count("WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ? AND d.COLUMNNAME = ?",
				own.getLong("id"), "REQUEST_ACCOUNT_REASON"));
		// A technician requester named with Globex's site gets the Globex account, even though
		// acme-tech belongs to Acme.
		JSONObject byTechnician = request(addRequest(ADMIN_KEY, fields("subject", "Tech", "requester", reference(userId("acme-tech")), "site", named("Globex Site"))));
		assertEquals(globex, idOf(byTechnician, "account"));
	}

	@Test
	void addWithAnAccountGivesATechnicianRequesterTheDefaultSite() throws Exception {
		// A technician requester given only an account gets HQ, the site the test expects as
		// Acme's default.
		JSONObject byTechnician = request(addRequest(ADMIN_KEY, fields("subject", "VPN", "requester", reference(userId("acme-tech")), "account", reference(acme))));
		assertEquals(hq, idOf(byTechnician, "site"));
		addRequester("branch-user", acme);
		// The requester's own site is set straight in SDUser. A plain requester then gets that
		// site (Branch) instead of HQ.
		execute("UPDATE SDUser SET SITEID = ? WHERE USERID = ?", branch, userId("branch-user"));
		JSONObject byRequester = request(addRequest(ADMIN_KEY, fields("subject", "VPN", "requester", reference(userId("branch-user")), "account", reference(acme))));
		assertEquals(branch, idOf(byRequester, "site"));
	}

	@Test
	void updateKeepsOrDerivesTheAccountAndMatchesSitesInIt() throws Exception {
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Mail", "requester", reference(userId("acme-user"))))).getLong("id");
		// An update that leaves out the account keeps the existing one.
		assertEquals(acme, idOf(update(id, fields("subject", "Mail down")), "account"));
		// "BRANCH" matches Branch, because site names are matched within the request's current
		// account.
		assertEquals(branch, idOf(update(id, fields("site", named("BRANCH"))), "site"));
		// Globex Site is outside Acme, so the update is refused with code 20001 on the site field.
		assertRefused(call("PUT", "/api/v3/requests/" + id, wrap("request", fields("site", named("Globex Site")))), 20001, "site");
		// After moving to Globex, the site is expected to become Globex's HQ.
		JSONObject moved = update(id, fields("account", named("Globex")));
		assertEquals(globex, idOf(moved, "account"));
		assertEquals(globexHQ, idOf(moved, "site"));
		addUser("free-tech", "SDGuest", null);
		// free-tech has no account. The SDUser row is added by hand so that the user can be the
		// requester.
		execute("INSERT INTO SDUser (USERID, DEPTID) VALUES (?, 5)", userId("free-tech"));
		long noAccount = request(addRequest(ADMIN_KEY, fields("subject", "Own", "requester", reference(userId("free-tech"))))).getLong("id");
		// A request with no account takes its account from the site given later: Branch gives
		// Acme.
		assertEquals(acme, idOf(update(noAccount, fields("site", reference(branch))), "account"));
		long old = addSite("Old", acme);
		long onOld = request(addRequest(ADMIN_KEY, fields("subject", "Old", "requester", reference(userId("acme-user")), "site", reference(old)))).getLong("id");
		assertEquals(200, call("DELETE", "/api/v3/sites/" + old, null).status());
		// The site has been deleted, and the update sends its id with a different name. The stored
		// site stays the same id.
		assertEquals(old, idOf(update(onOld, fields("site", new JSONObject().put("id", old).put("name", "Gone"))), "site"));
	}

	@Test
	void closingBillsTheRequestOnce() throws Exception {
		long closed = request(addRequest(ADMIN_KEY, fields("subject", "Done", "requester", reference(userId("acme-user")), "status", named("Closed"),
				"accountcontract", reference(contract)))).getLong("id");
		// Closing on create writes one cost row for the admin and one consumed unit of the Acme
		// contract.
		assertEquals(1, count("WorkOrderToCost WHERE WORKORDERID = ? AND USERID = ?", closed, admin));
		assertEquals(1, count("ContractConsumedUnits WHERE WORKORDERID = ? AND CONTRACTID = ? AND UNITS = 1", closed, contract));
		long open = request(addRequest(ADMIN_KEY, fields("subject", "Open", "requester", reference(userId("acme-user")), "accountcontract", reference(contract))))
				.getLong("id");
		// On Hold and Resolved do not bill, so no cost row exists yet.
		update(open, fields("status", named("On Hold")));
		update(open, fields("status", named("Resolved")));
		assertEquals(0, count("WorkOrderToCost WHERE WORKORDERID = ?", open));
		update(open, fields("status", named("Closed")));
		// Saving an already closed request again must not bill twice. Both counts stay at 1.
		update(open, fields("status", named("Closed"), "subject", "Saved again"));
		assertEquals(1, count("WorkOrderToCost WHERE WORKORDERID = ?", open));
		assertEquals(1, count("ContractConsumedUnits WHERE WORKORDERID = ?", open));
		// Globex has no contract, so the closed request gets a cost row but no consumed unit.
		long noContract = request(addRequest(ADMIN_KEY, fields("subject", "Free", "requester", reference(userId("globex-user")), "status", named("Closed"))))
				.getLong("id");
		assertEquals(1, count("WorkOrderToCost WHERE WORKORDERID = ?", noContract));
		assertEquals(0, count("ContractConsumedUnits WHERE WORKORDERID = ?", noContract));
	}

	@Test
	void reopeningGivesBackTheUnits() throws Exception {
		JSONObject fields = fields("subject", "Done", "requester", reference(userId("acme-user")), "status", named("Closed"), "accountcontract", reference(contract));
		long reopened = request(addRequest(ADMIN_KEY, fields)).getLong("id");
		long resolved = request(addRequest(ADMIN_KEY, fields)).getLong("id");
		// Both requests start closed with one unit each. Going back to Open returns the unit (0
		// rows), while Resolved keeps it (1 row).
		update(reopened, fields("status", named("Open")));
		update(resolved, fields("status", named("Resolved")));
		assertEquals(0, count("ContractConsumedUnits WHERE WORKORDERID = ?", reopened));
		assertEquals(1, count("ContractConsumedUnits WHERE WORKORDERID = ?", resolved));
	}

	@Test
	void aFirstSiteGivesTheRequesterItsDepartmentAndAccount() throws Exception {
		long initech = addAccount("Initech");
		addRequester("initech-user", initech);
		addRequester("initech-dept-user", initech);
		long site = addSite("Initech HQ", initech);
		// Sales is a department of Initech HQ. The first request of each requester is made before
		// any site is set on it.
		execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES (?, ?)", "Sales", site);
		execute("UPDATE SDUser SET DEPTID = 999 WHERE USERID = ?", userId("initech-dept-user"));
		for (String key : new String[] {"initech-user", "initech-dept-user"}) {
			long id = request(addRequest(ADMIN_KEY, fields("subject", "Desk", "requester", reference(userId(key)), "account", reference(initech)))).getLong("id");
			// Given only the account, the new request has no site.
			assertTrue(call("GET", "/api/v3/requests/" + id, null).json().getJSONObject("request").isNull("site"));
			update(id, fields("site", reference(site)));
		}
		// After the site is set, a requester with no department takes Sales and is mapped to
		// Initech.
		assertEquals(1, count("SDUser u JOIN DepartmentDefinition d ON u.DEPTID = d.DEPTID WHERE u.USERID = ? AND d.DEPTNAME = 'Sales'", userId("initech-user")));
		assertEquals(1, count("RequesterAccountMapping WHERE USERID = ? AND ACCOUNTID = ?", userId("initech-user"), initech));
		// A requester who already had a department keeps DEPTID 999.
		assertEquals(1, count("SDUser WHERE USERID = ? AND DEPTID = 999", userId("initech-dept-user")));
		long bare = addSite("Initech Lab", initech);
		addRequester("lab-user", addAccount("Lab"));
		// lab-user belongs to another account, but the request is raised for Initech and then
		// given Initech Lab, which has no department.
		long onBare = request(addRequest(ADMIN_KEY, fields("subject", "Lab", "requester", reference(userId("lab-user")), "account", reference(initech)))).getLong("id");
		assertEquals(bare, idOf(update(onBare, fields("site", reference(bare))), "site"));
		// Since that site has no department, lab-user still has no department.
		assertEquals(0, count("SDUser WHERE USERID = ? AND DEPTID IS NOT NULL", userId("lab-user")));
	}

	@Test
	void changingTheAccountMovesContractAndAssets() throws Exception {
		long fixed = add("serviceplans", "serviceplan", fields("name", "Fixed", "plantype", "Fixed Charge"));
		long globexContract = add("accountcontracts", "accountcontract", fields("contractname", "Globex fixed", "account", reference(globex), "serviceplan",
				reference(fixed), "isactivecontract", true));
		long here = add("assets", "asset", fields("name", "PC at HQ", "account", reference(acme), "site", reference(hq)));
		long there = add("assets", "asset", fields("name", "PC at Globex", "account", reference(globex), "site", reference(globexHQ)));
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Move", "requester", reference(userId("acme-user")), "status", named("Closed"),
				"accountcontract", reference(contract), "assets", new JSONArray().put(reference(here))))).getLong("id");
		// The Globex asset is linked straight in the table, so the request holds assets of both
		// accounts before the move.
		execute("INSERT INTO WorkOrderToCI (WORKORDERID, CIID) VALUES (?, ?)", id, there);
		JSONObject moved = update(id, fields("account", named("Globex")));
		// Moving to Globex switches the contract to Globex's active contract and clears the Acme
		// units. Links to Acme assets are dropped, while the Globex asset stays linked.
		assertEquals(globexContract, idOf(moved, "accountcontract"));
		assertEquals(0, count("ContractConsumedUnits WHERE WORKORDERID = ?", id));
		assertEquals(0, count("WorkOrderToCI WHERE WORKORDERID = ? AND CIID = ?", id, here));
		assertEquals(1, count("WorkOrderToCI WHERE WORKORDERID = ? AND CIID = ?", id, there));

		long second = add("accountcontracts", "accountcontract", fields("contractname", "Acme extra", "account", reference(acme), "serviceplan", reference(plan)));
		long kept = request(addRequest(ADMIN_KEY, fields("subject", "Stay", "requester", reference(userId("acme-user")), "status", named("Closed"),
				"accountcontract", reference(contract), "assets", new JSONArray().put(reference(here))))).getLong("id");
		// Changing the contract of a closed request moves its unit to the new contract.
		update(kept, fields("accountcontract", reference(second)));
		assertEquals(1, count("ContractConsumedUnits WHERE WORKORDERID = ? AND CONTRACTID = ?", kept, second));

		MSPWorkOrderToCIUtil links = (MSPWorkOrderToCIUtil) WorkOrderToCIUtil.getInstance();
		// An empty list of ids to keep removes nothing. kept still has its one link.
		links.removeAssetsForWorkOrder(kept, List.of());
		assertEquals(1, count("WorkOrderToCI WHERE WORKORDERID = ?", kept));
		// Removing from one request leaves another request's links alone.
		links.removeAssetsForWorkOrder(id, List.of(there));
		assertEquals(0, count("WorkOrderToCI WHERE WORKORDERID = ?", id));
		assertEquals(1, count("WorkOrderToCI WHERE WORKORDERID = ?", kept));
	}

	@Test
	void anAccountChangeMovesTheRequestsTasks() throws Exception {
		long id = request(addRequest(ADMIN_KEY, fields("subject", "With task", "requester", reference(userId("acme-user"))))).getLong("id");
		long task = add("tasks", "task", fields("title", "Check", "associated_entity", "request", "request", reference(id)));
		update(id, fields("account", named("Globex")));
		// When the account changes, the request's tasks are mapped to the new account.
		assertEquals(1, count("TaskAccountMapping WHERE TASKID = ? AND ACCOUNTID = ?", task, globex));
	}

	@Test
	void notificationsDropBlockedAddresses() throws Exception {
		add("blocked_emails", "blocked_email", fields("email_id", "spam@x.test"));
		execute("UPDATE AaaUser SET EMAIL_ID = 'manager@acme.test' WHERE API_KEY = 'acme-tech'");
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Mail", "requester", reference(userId("acme-user"))))).getLong("id");
		String notifications = "/api/v3/requests/" + id + "/notifications";
		JSONObject sent = call("POST", notifications, wrap("notification", fields("subject", "Hi", "type", "reply", "sendAccManagersEnabled", true, "request",
				reference(id), "to", new JSONArray().put(fields("email_id", "a@acme.test")).put(fields("email_id", "SPAM@x.test")), "cc",
				new JSONArray().put(fields("email_id", "spam@x.test"))))).json().getJSONObject("notification");
		assertEquals("[{\"email_id\":\"a@acme.test\"}]", sent.getJSONArray("to").toString());
		assertEquals(0, sent.getJSONArray("cc").length());
		// When every to address is blocked, the notification is refused on the to field with this
		// message.
		Answer blocked = call("POST", notifications, wrap("notification", fields("subject", "Hi", "to", new JSONArray().put(fields("email_id", "spam@x.test")))));
		assertRefused(blocked, 4001, "to");
		assertEquals("TO Address is blocked", error(blocked).getString("message"));
		// With notify-cc enabled, the cc addresses of a conversation are moved into to. The flag
		// is reset at once so later tests see the default.
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'IS_NOTIFY_CC_USERS_ENABLED'");
		JSONObject conversation = call("POST", notifications, wrap("notification", fields("subject", "Re", "type", "conversation", "cc",
				new JSONArray().put(fields("email_id", "b@acme.test"))))).json().getJSONObject("notification");
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'IS_NOTIFY_CC_USERS_ENABLED'");
		assertEquals("[{\"email_id\":\"b@acme.test\"}]", conversation.getJSONArray("to").toString());
		assertEquals(0, conversation.getJSONArray("cc").length());
		// Two notifications were sent and one was refused, so the history holds 2 rows, and 2 + 1
		// = 3.
		assertEquals(3, count("WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'NOTIFICATION'", id) + 1);
		// The recipient list is expected to be as long as the AaaUser table.
		assertEquals(count("AaaUser"), call("GET", notifications + "/_allowed_values/recipient", null).json().getJSONArray("recipient").length());
		// A notification without any to address is refused on the to field.
		assertRefused(call("POST", "/api/v3/requests/" + id + "/notifications", wrap("notification", fields("subject", "x"))), 4001, "to");
	}

	@Test
	void associationsKeepToTheRequestsAccount() throws Exception {
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Link", "requester", reference(userId("acme-user"))))).getLong("id");
		long msp = com.adventnet.mspdesk.util.AccountUtil.getInstance().getMSPOrganization();
		// Each pair is a project id and its account. 9004 is added below with no account mapping.
		long[][] projects = {{9001, acme}, {9002, globex}, {9003, msp}};
		for (long[] project : projects) {
			execute("INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (?, 'P')", project[0]);
			execute("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (?, ?)", project[0], project[1]);
		}
		execute("INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (9004, 'No account')");
		// The utility reads the current user from MDHThreadLocal, so it is set before validating.
		MDHThreadLocal.setUserId(admin);
		WorkOrderAuthorizationUtil util = WorkOrderAuthorizationUtil.getInstance();
		// Acme and MSP projects may be linked to an Acme request.
		util.validateAssociateInput(null, "request_project_association", id, 9001L, false);
		util.validateAssociateInput(null, "request_project_association", id, 9003L, false);
		for (long refused : new long[] {9002, 9004}) {
			// A Globex project, or a project with no account, is refused with code 4001 on field
			// ACCOUNT.
			SDPAPIException e = assertThrows(SDPAPIException.class, () -> util.validateAssociateInput(null, "request_project_association", id, refused, false));
			assertEquals(4001, e.getCode());
			assertEquals("ACCOUNT", e.getField());
		}
		// Request id -1 gives code 4008.
		assertEquals(4008, assertThrows(SDPAPIException.class, () -> util.validateAssociateInput(null, "request_project_association", -1L, 9001L, false)).getCode());
		MDHThreadLocal.setUserId(userId("globex-user"));
		// A user of another account gives code 4002, even for a project that is allowed.
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> util.validateAssociateInput(null, "request_project_association", id, 9001L, false)).getCode());
	}

	@Test
	void theDependencyPageNeedsAccessToTheRequest() throws Exception {
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Page", "requester", reference(userId("acme-user"))))).getLong("id");
		// A user without access to the request gets 403, the AuthError view and no subject.
		Answer refused = call("GET", "/AssoDependencyRequest.do?WorkorderId=" + id, null, "globex-user");
		assertEquals(403, refused.status());
		assertEquals("AuthError", refused.json().getString("view"));
		assertFalse(refused.json().getJSONObject("request").has("subject"));
		Answer shown = call("GET", "/AssoDependencyRequest.do?WorkorderId=" + id, null, "acme-user");
		assertEquals(200, shown.status());
		assertEquals("Page", shown.json().getJSONObject("request").getString("subject"));
	}

	@Test
	void serviceApprovalsRunInTheRequestsAccount() throws Exception {
		// The request names template 77 before that template has any account mapping. The mapping
		// rows are inserted afterwards.
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Laptop", "requester", reference(userId("acme-user")), "template", reference(77)))).getLong("id");
		execute("INSERT INTO ServiceTempAccMapping (TEMPACCMAPID, TEMPLATEID, ACCOUNTID) VALUES (500, 77, ?)", acme);
		// Mapping 500 gives Acme's use of template 77 a stage 2 named Finance.
		execute("INSERT INTO TempAccToApproveMapping (TEMPACCMAPID, STAGEID, STAGENAME) VALUES (500, 2, 'Finance')");
		MSPWorkOrder bean = new MSPWorkOrder();
		bean.setId(id);
		bean.setAccountID(acme);
		// These thread-local values are set so the test can check afterwards that the utility
		// leaves them as they were.
		AccountThreadLocal.setAccountId(7L);
		MSPThreadLocal.get().put("1", "3");
		MSPRequestMLAUtil util = (MSPRequestMLAUtil) RequestMLAUtil.getInstance();
		assertEquals("level 1", util.getNextApprovalLevelName(id).replace("Finance", "?"));
		// Adds approval level 1 for admin, recorded under the bean's account (Acme).
		util.addServiceApproval(bean, new ArrayList<>(List.of(admin)), new ArrayList<>());
		assertEquals(1, count("ApprovalLevel l JOIN Approval a ON a.APPROVALLEVELID = l.APPROVALLEVELID WHERE l.WORKORDERID = ? AND l.LEVELNO = 1"
				+ " AND l.ACCOUNTID = ? AND a.USERID = ?", id, acme, admin));
		// The caller's account id (7) and map entry are still in place after the call.
		assertEquals(7L, AccountThreadLocal.getAccountId());
		assertEquals("3", MSPThreadLocal.get().get("1"));
		// With level 1 added, the next level is 2, which takes its name from the Finance stage.
		assertEquals("Finance", util.getNextApprovalLevelName(id));
		util.addServiceApproval(bean, new ArrayList<>(), new ArrayList<>());
		// Empty lists still add level 2, so the next level is 3, and no stage names it.
		assertEquals("level 3", util.getNextApprovalLevelName(id));
	}

	@Test
	void aRequestFromATemplateGetsItsFirstStageOfApprovers() throws Exception {
		long laptop = insert("RequestTemplate_List", "TEMPLATENAME", "Laptop").getLong("TEMPLATEID");
		// Stage 1 holds admin and org role 3, and stage 2 holds org role 4. Level 1 is named
		// Manager, and this configuration is for Acme only.
		MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(String.valueOf(acme), String.valueOf(laptop), null, false, false, false, false,
				new HashMap<>(Map.of("Stage1Approval", new String[] {String.valueOf(admin), "3_orgRoleId"}, "Stage2Approval", new String[] {"4_orgRoleId"})),
				new HashMap<>(Map.of(1, "Manager")));
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Laptop", "requester", reference(userId("acme-user")), "template", reference(laptop)))).getLong("id");
		// Two approvals are expected at level 1, one for the user and one for the org role. Only
		// the first stage is created.
		assertEquals(2, count("ApprovalLevel l JOIN Approval a ON a.APPROVALLEVELID = l.APPROVALLEVELID WHERE l.WORKORDERID = ? AND l.LEVELNO = 1"
				+ " AND l.LEVELNAME = 'Manager' AND l.ACCOUNTID = ? AND (a.USERID = ? OR a.ORGROLEID = 3)", id, acme, admin));
		assertEquals(1, count("ApprovalLevel WHERE WORKORDERID = ?", id));
		// A Globex requester using the same template gets no approvals, because the configuration
		// belongs to Acme.
		long none = request(addRequest(ADMIN_KEY, fields("subject", "Laptop", "requester", reference(userId("globex-user")), "template", reference(laptop)))).getLong("id");
		assertEquals(0, count("ApprovalLevel WHERE WORKORDERID = ?", none));
	}

	@Test
	void theRequestFlowReachesTheMspRequestUtility() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamHandler log = new StreamHandler(out, new SimpleFormatter());
		// The handler captures what WorkOrderAPIUtil logs while the request is added. It is
		// removed before its buffer is flushed and read.
		Logger.getLogger(WorkOrderAPIUtil.class.getName()).addHandler(log);
		long id = request(addRequest(ADMIN_KEY, fields("subject", "Logged", "requester", reference(userId("acme-user"))))).getLong("id");
		Logger.getLogger(WorkOrderAPIUtil.class.getName()).removeHandler(log);
		log.flush();
		assertTrue(out.toString().contains("Request " + id + ": ADD by " + admin + " in account " + acme), out.toString());
		String metainfo = "/api/v3/requests/metainfo";
		// The default caller sees the contract number field in metainfo, while the Acme technician
		// does not see the contract name.
		assertTrue(call("GET", metainfo, null).json().getJSONObject("metainfo").getJSONObject("fields").has("accountcontract.contractnumber"));
		JSONObject techFields = call("GET", metainfo, null, "acme-tech").json().getJSONObject("metainfo").getJSONObject("fields");
		assertFalse(techFields.has("accountcontract.name"));
		assertEquals("subject", techFields.getJSONObject("subject").getString("display_name"));
	}

	@Test
	void requestMetadataCarriesTheContractForItsViewers() throws Exception {
		WorkOrderAPIUtil util = WorkOrderAPIUtil.getInstance();
		assertTrue(util instanceof MSPWorkOrderAPIUtil);
		// Rule criteria list account, site and a contract group with exactly the keys
		// display_name, type and fields.
		JSONObject criteria = util.getModifiedWFRuleCriteriaMetaInfo("request_custom_trigger.criteria", new JSONObject()).getJSONObject("fields");
		assertTrue(criteria.has("account") && criteria.has("site"));
		assertEquals(Set.of("display_name", "type", "fields"), criteria.getJSONObject("accountcontract").keySet());
		assertEquals("Contract", criteria.getJSONObject("accountcontract").getString("display_name"));
		JSONObject actions = util.getModifiedWFRuleActionMetaInfo("incident_request_business_rule.field_update", new JSONObject()).getJSONObject("fields");
		assertEquals("Associate Contract", actions.getJSONObject("accountcontract").getString("display_name"));
		MDHThreadLocal.setUserId(admin);
		// Metadata for list fields depends on the user in MDHThreadLocal. Admin gets the contract
		// fields and acme-tech does not.
		JSONObject forViewer = util.getLWFMetaInfo(new JSONObject(), "request").getJSONObject("fields");
		assertTrue(forViewer.has("subject") && forViewer.has("accountcontract.name") && forViewer.has("accountcontract.contractnumber"));
		MDHThreadLocal.setUserId(userId("acme-tech"));
		JSONObject forOthers = util.getLWFMetaInfo(new JSONObject(), "request").getJSONObject("fields");
		assertTrue(forOthers.has("subject") && !forOthers.has("accountcontract.name"));
		MSPWorkOrderAPIUtil msp = (MSPWorkOrderAPIUtil) util;
		long system = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser();
		// The expected results: false for admin with account 0 and for the system user with no
		// account, and true for admin with Acme and for acme-tech with no account.
		assertFalse(msp.restrictAccountOnServiceCategoryInRequestAllowedValues(admin, 0L));
		assertFalse(msp.restrictAccountOnServiceCategoryInRequestAllowedValues(system, null));
		assertTrue(msp.restrictAccountOnServiceCategoryInRequestAllowedValues(admin, acme));
		assertTrue(msp.restrictAccountOnServiceCategoryInRequestAllowedValues(userId("acme-tech"), null));
		// When a contract and is_billable false are both given, they are stored as sent.
		JSONObject unbilled = request(addRequest(ADMIN_KEY, fields("subject", "As given", "requester", reference(userId("acme-user")), "accountcontract",
				reference(contract), "is_billable", false)));
		assertEquals(contract, idOf(unbilled, "accountcontract"));
		assertFalse(unbilled.getBoolean("is_billable"));
		MDHThreadLocal.clear();
		// Reading the request's details with no current user still sets AccountThreadLocal to the
		// request's account. @AfterEach resets it.
		util.getRequestDetailsJSON(null, unbilled.getLong("id"), null, null, false);
		assertEquals(acme, AccountThreadLocal.getAccountId());
	}

	@Test
	void theEventsFeedIsReadFromTheConfiguredServer() throws Exception {
		JSONArray events = new JSONArray().put(fields("title", "Webinar", "date", "2030-01-01"));
		EventsFeedStandIn feed = new EventsFeedStandIn(0, events);
		// The events utility reads its server address from this system property, so it points at
		// the local feed server.
		System.setProperty("sdp.events.url", "http://localhost:" + feed.getPort());
		try {
			EventNotificationUtil util = EventNotificationUtil.getInstance();
			assertTrue(util instanceof MSPEventNotificationUtil);
			assertEquals(events.toString(), util.getEvents().toString());
		} finally {
			System.clearProperty("sdp.events.url");
			feed.stop();
		}
	}
}
