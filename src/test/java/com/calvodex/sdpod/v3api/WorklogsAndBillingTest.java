/*
 * Drives the request worklog, billing contract, cost and search endpoints of the running server
 * through the helpers of ServerTestSupport, then checks both the JSON answers and the rows stored
 * behind them. A single @BeforeAll step creates two accounts, an hourly plan with two bill rules,
 * a per-incident plan and four active contracts. Their ids sit in static fields that every test
 * reads. Each test creates its own requests and worklogs, so tests do not depend on each other's
 * worklogs. The private helpers build worklog JSON and the URLs of each endpoint, and a key
 * argument selects the user the call runs as.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Worklogs of requests charged to billing contracts, contract choices, time split, bill rules, access and search rights, through the started server. */
class WorklogsAndBillingTest extends ServerTestSupport {
	/**
	 * Milliseconds in one hour, since start, end, spent and billable times are all exchanged as
	 * epoch or duration milliseconds.
	 */
	private static final long HOUR = 3600000;
	private static long acme;
	private static long globex;
	private static long admin;
	private static long perHour;
	private static long perHourOther;
	private static long perIncident;
	private static long globexContract;

	/**
	 * Runs once before all tests, so the accounts, plans and contracts are shared and must not be
	 * changed by a test.
	 */
	@BeforeAll
	static void contracts() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		admin = userId(ADMIN_KEY);
		long hourly = add("serviceplans", "serviceplan", new JSONObject().put("name", "Hourly").put("plantype", "Charge Per Hour"));
		// Admin rate is posted first and names the admin as technician; Standard has no
		// technician, so the tests expect admin time to cost 40 per hour and any other
		// technician's time to fall to Standard at 20.
		call("POST", "/api/v3/serviceplans/" + hourly + "/bill_rules", wrap("sp_billrule", new JSONObject().put("name", "Admin rate").put("technician", reference(admin)).put("cost_per_hour", "40")));
		call("POST", "/api/v3/serviceplans/" + hourly + "/bill_rules", wrap("sp_billrule", new JSONObject().put("name", "Standard").put("cost_per_hour", "20")));
		long incident = add("serviceplans", "serviceplan", new JSONObject().put("name", "Per incident").put("plantype", "Charge Per Incident"));
		// Acme gets two contracts on the same hourly plan, used to test choosing another contract
		// at worklog level, while the Globex contract serves as the foreign contract that must be
		// refused.
		perHour = contract("Acme hourly", acme, hourly);
		perHourOther = contract("Acme hourly 2", acme, hourly);
		perIncident = contract("Acme incidents", acme, incident);
		globexContract = contract("Globex hourly", globex, hourly);
	}

	private static long contract(String name, long account, long plan) throws Exception {
		return add("accountcontracts", "accountcontract", new JSONObject().put("contractname", name).put("account", reference(account))
				.put("serviceplan", reference(plan)).put("isactivecontract", true));
	}

	/**
	 * A null contract leaves the request without an account contract, which the tests use to
	 * expect no contract choices and no cost items.
	 */
	private static long request(long account, Long contract) throws Exception {
		JSONObject request = new JSONObject().put("subject", "Printer").put("account", reference(account));
		return add("requests", "request", contract == null ? request : request.put("accountcontract", reference(contract)));
	}

	/**
	 * Builds a local time in March 2024 in the JVM's default zone; 1 March 2024 is a Friday, so
	 * at(1, 17) is Friday 17:00, at(2, 10) is Saturday 10:00 and days 4 to 8 are Monday to Friday.
	 */
	private static long at(int day, int hour) {
		return LocalDateTime.of(2024, 3, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Every worklog is owned by the admin and marked billable, so its cost comes from the Admin
	 * rate rule; the contract is added only when one is given.
	 */
	private static JSONObject worklog(long start, long end, Long contract) {
		JSONObject worklog = new JSONObject().put("owner", reference(admin)).put("start_time", new JSONObject().put("value", start))
				.put("end_time", new JSONObject().put("value", end)).put("is_billable", true);
		return contract == null ? worklog : worklog.put("accountcontract", reference(contract));
	}

	private static Answer addWorklog(long request, JSONObject worklog) throws Exception {
		return call("POST", "/api/v3/requests/" + request + "/worklogs", wrap("worklog", worklog));
	}

	private static JSONArray history(long request) throws Exception {
		return call("GET", "/api/v3/requests/" + request + "/history", null).json().getJSONArray("request_histories");
	}

	/**
	 * Scans from the end, so the latest entry with that operation is returned; with none it throws
	 * an AssertionError that prints the whole history.
	 */
	private static JSONObject entry(JSONArray history, String operation) {
		for (int i = history.length() - 1; i >= 0; i--) {
			if (operation.equals(history.getJSONObject(i).getString("operation"))) {
				return history.getJSONObject(i);
			}
		}
		throw new AssertionError("no history entry " + operation + " in " + history);
	}

	@Test
	void addWorklogChargesTheContract() throws Exception {
		long request = request(acme, perHour);
		Answer added = addWorklog(request, worklog(at(4, 9), at(4, 11), perHour));
		assertEquals(200, added.status(), added.json().toString());
		long worklog = added.json().getJSONObject("worklog").getLong("id");
		// Two hours at the 40 per hour Admin rate give a charge of 80 and 2 consumed units on the
		// contract.
		assertEquals(1, count("NoBillRequestCharges WHERE REQUESTCHARGEID = ? AND ISBILLABLEWORKLOG", worklog));
		assertEquals(1, count("WorklogToContract WHERE CHARGEID = ? AND CONTRACTID = ?", worklog, perHour));
		assertEquals(1, count("DiffRequestCharges WHERE CHARGEID = ? AND CHARGE = 80", worklog));
		assertEquals(1, count("ContractConsumedUnits WHERE CONTRACTID = ? AND CHARGEID = ? AND UNITS = 2", perHour, worklog));
		JSONObject stored = call("GET", "/api/v3/requests/" + request, null).json().getJSONObject("request");
		assertEquals(1, stored.getLong("worklog_count"));
		assertEquals(2 * HOUR, stored.getLong("worklog_time_spent"));
		// The history description of the added worklog names the bill rule that priced it.
		assertTrue(entry(history(request), "ADD_requestworklog").getString("description").contains("Admin rate"));
	}

	@Test
	void addAndUpdateAnswerTheRecordAsStoredByTheListeners() throws Exception {
		long request = request(acme, perHour);
		JSONObject added = addWorklog(request, worklog(at(4, 9), at(4, 11), perHour)).json().getJSONObject("worklog");
		// The answer already carries the cost worked out on save: 9:00 to 11:00 is 2 h × 40 = 80.
		assertEquals(80, added.getDouble("total_cost"));
		String path = "/api/v3/requests/" + request + "/worklogs/" + added.getLong("id");
		// Only the end time is sent; moving it to 12:00 makes 3 h × 40 = 120.
		JSONObject longer = call("PUT", path, wrap("worklog", new JSONObject().put("end_time", new JSONObject().put("value", at(4, 12))))).json();
		assertEquals(120, longer.getJSONObject("worklog").getDouble("total_cost"));
		JSONObject unbilled = call("PUT", path, wrap("worklog", new JSONObject().put("is_billable", false))).json();
		// Turning billing off clears billable_time in the answer.
		assertTrue(unbilled.getJSONObject("worklog").isNull("billable_time"), unbilled.toString());
	}

	@Test
	void updateAndDeleteMoveUnitsMetaAndHistory() throws Exception {
		long request = request(acme, perHour);
		long worklog = addWorklog(request, worklog(at(5, 9), at(5, 11), perHour)).json().getJSONObject("worklog").getLong("id");
		// The end moves to 12:00 and billable time is set to 3 hours in the same update, so units
		// and time spent both become 3.
		JSONObject change = new JSONObject().put("end_time", new JSONObject().put("value", at(5, 12))).put("billable_time", new JSONObject().put("value", 3 * HOUR));
		assertEquals(200, call("PUT", "/api/v3/requests/" + request + "/worklogs/" + worklog, wrap("worklog", change)).status());
		assertEquals(1, count("ContractConsumedUnits WHERE CHARGEID = ? AND UNITS = 3", worklog));
		assertEquals(3 * HOUR, call("GET", "/api/v3/requests/" + request, null).json().getJSONObject("request").getLong("worklog_time_spent"));
		JSONArray history = history(request);
		entry(history, "UPDATE_requestworklog");
		// WORKLOG_EDIT lists changed fields as field, old and new entries.
		JSONArray diff = entry(history, "WORKLOG_EDIT").getJSONArray("diff");
		JSONObject timeSpent = null;
		for (int i = 0; i < diff.length(); i++) {
			// Fails if CHARGEID appears among the changes or if TIMESPENT appears more than once;
			// the loop keeps the TIMESPENT entry for the checks below, and without one the
			// getString call fails.
			assertTrue(!"CHARGEID".equals(diff.getJSONObject(i).getString("field")) && (timeSpent == null || !"TIMESPENT".equals(diff.getJSONObject(i).getString("field"))));
			timeSpent = "TIMESPENT".equals(diff.getJSONObject(i).getString("field")) ? diff.getJSONObject(i) : timeSpent;
		}
		assertEquals("2 hrs 0 mins", timeSpent.getString("old"));
		assertEquals("3 hrs 0 mins", timeSpent.getString("new"));
		assertEquals(200, call("DELETE", "/api/v3/requests/" + request + "/worklogs/" + worklog, null).status());
		// Deleting the worklog removes its consumed units and brings the worklog count back to
		// zero.
		assertEquals(0, count("ContractConsumedUnits WHERE CHARGEID = ?", worklog));
		assertEquals(0, call("GET", "/api/v3/requests/" + request, null).json().getJSONObject("request").getLong("worklog_count"));
	}

	private static JSONArray contractChoices(long request, String key) throws Exception {
		// The key argument makes the call as that user, so the same request can be checked for
		// different permissions.
		return call("GET", "/api/v3/requests/" + request + "/worklogs/_allowed_values/accountcontract", null, key).json().getJSONArray("accountcontract");
	}

	@Test
	void contractChoicesFollowRequestPlanAndPermissions() throws Exception {
		addUser("acme-tech", "SDAccountManager", acme);
		// A request without a contract offers no contract for its worklogs.
		assertEquals(0, contractChoices(request(acme, null), ADMIN_KEY).length());
		JSONArray incident = contractChoices(request(acme, perIncident), ADMIN_KEY);
		assertEquals(perIncident, incident.getJSONObject(0).getLong("id"), incident.toString());
		long hourly = request(acme, perHour);
		JSONArray own = contractChoices(hourly, ADMIN_KEY);
		// By default only the request's own contract is offered, and its plan is looked up to
		// check it is the Hourly one.
		assertEquals(1, own.length());
		assertEquals("Hourly", call("GET", "/api/v3/serviceplans/" + own.getJSONObject(0).getLong("serviceplan"), null).json().getJSONObject("serviceplan").getString("name"));
		// An account manager of the same account gets no choices for this request.
		assertEquals(0, contractChoices(hourly, "acme-tech").length());
		// Inserting this GlobalConfig row allows a worklog to be charged to a contract other than
		// the request's; the finally block deletes it so later tests see the default.
		execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BillingContract', 'CHANGE_CONTRACT_AT_WORKLOG_LEVEL', 'true')");
		try {
			// With the setting on, both Acme hourly contracts are offered, another Acme contract
			// is accepted and the Globex contract is still refused with code 4001 on
			// accountcontract.
			assertEquals(2, contractChoices(hourly, ADMIN_KEY).length());
			assertEquals(200, addWorklog(hourly, worklog(at(6, 9), at(6, 10), perHourOther)).status());
			assertRefused(addWorklog(hourly, worklog(at(6, 9), at(6, 10), globexContract)), 4001, "accountcontract");
		} finally {
			execute("DELETE FROM GlobalConfig WHERE CATEGORY = 'BillingContract'");
		}
		// With the setting removed, the second Acme contract is refused again.
		assertRefused(addWorklog(hourly, worklog(at(6, 9), at(6, 10), perHourOther)), 4001, "accountcontract");
	}

	private static Answer timeSplit(long request, JSONObject worklog, String key) throws Exception {
		// The worklog body goes out as a string; the answer holds a time_split object with one
		// value per kind of hours.
		return call("POST", "/api/v3/requests/" + request + "/worklogs/get_time_split", wrap("worklog", worklog).toString(), key);
	}

	@Test
	void timeSplitByOperationalHoursAndWeekend() throws Exception {
		long request = request(acme, perHour);
		// Friday 17:00 to Saturday 10:00 is 17 hours: the expected 1 operational hour (17 to 18),
		// 6 non-operational hours (18 to 24) and 10 weekend hours (Saturday 0 to 10) add up to it.
		JSONObject split = timeSplit(request, worklog(at(1, 17), at(2, 10), null), ADMIN_KEY).json().getJSONObject("worklog").getJSONObject("time_split");
		assertEquals(HOUR, split.getJSONObject("operHours").getLong("value"));
		assertEquals(6 * HOUR, split.getJSONObject("nonOperHours").getLong("value"));
		assertEquals(10 * HOUR, split.getJSONObject("weekendHours").getLong("value"));
		assertEquals(0, split.getJSONObject("holidayHours").getLong("value"));
		// Working out a split stores no charge for the request.
		assertEquals(0, count("ChargesTable WHERE WORKORDERID = ?", request));
	}

	@Test
	void timeSplitTakesPlainNumberTimes() throws Exception {
		// Times are plain numbers here instead of objects with a value; Monday 9:00 to 11:00
		// splits as 2 operational hours.
		JSONObject plain = new JSONObject().put("start_time", at(4, 9)).put("end_time", at(4, 11));
		JSONObject split = timeSplit(request(acme, perHour), plain, ADMIN_KEY).json().getJSONObject("worklog").getJSONObject("time_split");
		assertEquals(2 * HOUR, split.getJSONObject("operHours").getLong("value"));
	}

	@Test
	void timeSplitRefusesMissingOrReversedTimesAndStrangers() throws Exception {
		long request = request(acme, perHour);
		JSONObject noEnd = worklog(at(1, 17), at(2, 10), null);
		noEnd.remove("end_time");
		// A missing time is refused with code 4012 naming the missing field, a start after the end
		// with 4001 on start_time.
		assertRefused(timeSplit(request, noEnd, ADMIN_KEY), 4012, "end_time");
		assertRefused(timeSplit(request, new JSONObject(), ADMIN_KEY), 4012, "start_time");
		assertRefused(timeSplit(request, worklog(at(2, 10), at(1, 17), null), ADMIN_KEY), 4001, "start_time");
		addUser("globex-manager", "SDAccountManager", globex);
		// A manager of another account gets 403 for a split on an Acme request.
		assertEquals(403, timeSplit(request, worklog(at(1, 17), at(2, 10), null), "globex-manager").status());
	}

	private static Answer billRules(long request, JSONObject input, String key) throws Exception {
		return call("POST", "/api/v3/requests/" + request + "/worklogs/run_through_billrules", wrap("worklog", input).toString(), key);
	}

	@Test
	void billRulesGiveCostOfFirstMatchingRule() throws Exception {
		long request = request(acme, perHour);
		// Without a contractId the request's own contract is used, and the admin matches the Admin
		// rate rule.
		JSONObject forAdmin = billRules(request, new JSONObject().put("techId", admin), ADMIN_KEY).json().getJSONObject("worklog").getJSONObject("cost_details");
		assertEquals("Admin rate", forAdmin.getString("name"));
		// admin + 100 serves as a technician id other than the admin's, so the tests expect the
		// Standard rule, and the given contract comes back as contract_id.
		JSONObject other = billRules(request, new JSONObject().put("contractId", perHourOther).put("techId", admin + 100), ADMIN_KEY).json()
				.getJSONObject("worklog").getJSONObject("cost_details");
		assertEquals("Standard", other.getString("name"));
		assertEquals(perHourOther, other.getLong("contract_id"));
	}

	@Test
	void billRulesTakeNullCustomFields() throws Exception {
		// An explicit JSON null for udf_fields must still give the Admin rate rule.
		JSONObject input = new JSONObject().put("techId", admin).put("udf_fields", JSONObject.NULL);
		Answer answer = billRules(request(acme, perHour), input, ADMIN_KEY);
		assertEquals("Admin rate", answer.json().getJSONObject("worklog").getJSONObject("cost_details").getString("name"), answer.json().toString());
	}

	@Test
	void billRulesRefuseOtherAccountsContractAndUsersWithoutCostView() throws Exception {
		long request = request(acme, perHour);
		// A contract of another account is refused with code 4001 on contractId.
		assertRefused(billRules(request, new JSONObject().put("contractId", globexContract), ADMIN_KEY), 4001, "contractId");
		addUser("acme-viewer", "ViewBillingContract", acme);
		// A user whose role only views billing contracts gets 403 when asking for costs.
		assertEquals(403, billRules(request, new JSONObject(), "acme-viewer").status());
	}

	@Test
	void accountManagersAndCostItemsAccess() throws Exception {
		addUser("acme-manager", "SDAccountManager", acme);
		long request = request(acme, perHour);
		long worklog = addWorklog(request, worklog(at(7, 9), at(7, 10), perHour)).json().getJSONObject("worklog").getLong("id");
		// An account manager may list the worklogs of its own account's request but gets 403 on
		// deleting one and on another account's request.
		assertEquals(200, call("GET", "/api/v3/requests/" + request + "/worklogs", null, "acme-manager").status());
		assertEquals(403, call("DELETE", "/api/v3/requests/" + request + "/worklogs/" + worklog, null, "acme-manager").status());
		assertEquals(403, call("GET", "/api/v3/requests/" + request(globex, globexContract) + "/worklogs", null, "acme-manager").status());
		String costItems = "/worklogs/_allowed_values/additional_cost_items_conf";
		// Cost items are answered for a request with a contract and refused with 403 for one
		// without.
		assertEquals(200, call("GET", "/api/v3/requests/" + request + costItems, null).status());
		assertEquals(403, call("GET", "/api/v3/requests/" + request(acme, null) + costItems, null).status());
	}

	@Test
	void contractAttachmentsNeedAccountAndContractView() throws Exception {
		addUser("acme-plain", "SDGuest", acme);
		addUser("acme-contracts", "ViewBillingContract", acme);
		addUser("globex-contracts", "ViewBillingContract", globex);
		// Contract attachments are served to the default caller and to a contract viewer of the
		// same account, but not to a guest of that account or a contract viewer of another
		// account.
		String attachments = "/api/v3/accountcontracts/" + perHour + "/attachments";
		assertEquals(200, call("GET", attachments, null).status());
		assertEquals(200, call("GET", attachments, null, "acme-contracts").status());
		assertEquals(403, call("GET", attachments, null, "acme-plain").status());
		assertEquals(403, call("GET", attachments, null, "globex-contracts").status());
	}

	private static Answer search(long request, String field, String key) throws Exception {
		// Every search asks for the field to be greater than 0, so a match means the worklog has a
		// positive value there.
		JSONObject input = new JSONObject().put("list_info", new JSONObject().put("search_criteria",
				new JSONObject().put("field", field).put("condition", "greater than").put("value", "0")));
		// The list_info JSON is URL-encoded into the input_data query parameter of a GET.
		return call("GET", "/api/v3/requests/" + request + "/worklogs?input_data=" + java.net.URLEncoder.encode(input.toString(), "UTF-8"), null, key);
	}

	@Test
	void searchOnCostContractAndBillableTimeNeedsTheirViews() throws Exception {
		addUser("acme-contract-viewer", "ViewBillingContract", acme);
		long request = request(acme, perHour);
		addWorklog(request, worklog(at(8, 9), at(8, 10), perHour));
		// One worklog with a positive total cost is found by the admin, while a contract viewer is
		// refused with 4001 on search_criteria for cost and billable time but may search by
		// contract; a guest may not search by contract.
		assertEquals(1, search(request, "total_cost", ADMIN_KEY).json().getJSONArray("worklogs").length());
		assertRefused(search(request, "total_cost", "acme-contract-viewer"), 4001, "search_criteria");
		assertEquals(200, search(request, "accountcontract.id", "acme-contract-viewer").status());
		assertRefused(search(request, "billable_time", "acme-contract-viewer"), 4001, "search_criteria");
		addUser("acme-guest", "SDGuest", acme);
		assertRefused(search(request, "accountcontract.id", "acme-guest"), 4001, "search_criteria");
	}

	@Test
	void searchOnOwnerCostByCostViewers() throws Exception {
		addUser("acme-cost-viewer", "ViewWorklogCost", acme);
		addUser("acme-time-viewer", "ViewBillableTime", acme);
		long request = request(acme, perHour);
		// 8:00 to 10:00 on Friday 8 March, so the worklog has operational and non-operational
		// hours but no weekend hours.
		addWorklog(request, worklog(at(8, 8), at(8, 10), perHour));
		// For each cost field the admin and a worklog cost viewer find the worklog, while a
		// billable time viewer is refused.
		for (String field : new String[] {"owner_cost", "owner.cost_per_hour", "operational_cost", "non_operational_cost"}) {
			assertEquals(1, search(request, field, ADMIN_KEY).json().getJSONArray("worklogs").length());
			assertEquals(1, search(request, field, "acme-cost-viewer").json().getJSONArray("worklogs").length());
			assertRefused(search(request, field, "acme-time-viewer"), 4001, "search_criteria");
		}
		// No weekend hours means weekend cost is not above 0, so the search finds nothing.
		assertEquals(0, search(request, "weekend_cost", ADMIN_KEY).json().getJSONArray("worklogs").length());
	}
}
