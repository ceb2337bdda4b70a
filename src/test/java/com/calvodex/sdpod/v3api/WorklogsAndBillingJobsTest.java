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
class WorklogsAndBillingJobsTest extends ServerTestSupport {
	private static final long HOUR = 3600000;
	private static long acme;
	private static long globex;
	private static long admin;
	private static long perHour;
	private static long perHourOther;
	private static long perIncident;
	private static long globexContract;

	@BeforeAll
	static void contracts() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		admin = userId(ADMIN_KEY);
		long hourly = add("serviceplans", "serviceplan", new JSONObject().put("name", "Hourly").put("plantype", "Charge Per Hour"));
		call("POST", "/api/v3/serviceplans/" + hourly + "/bill_rules", wrap("sp_billrule", new JSONObject().put("name", "Admin rate").put("technician", reference(admin)).put("cost_per_hour", "40")));
		call("POST", "/api/v3/serviceplans/" + hourly + "/bill_rules", wrap("sp_billrule", new JSONObject().put("name", "Standard").put("cost_per_hour", "20")));
		long incident = add("serviceplans", "serviceplan", new JSONObject().put("name", "Per incident").put("plantype", "Charge Per Incident"));
		perHour = contract("Acme hourly", acme, hourly);
		perHourOther = contract("Acme hourly 2", acme, hourly);
		perIncident = contract("Acme incidents", acme, incident);
		globexContract = contract("Globex hourly", globex, hourly);
	}

	private static long contract(String name, long account, long plan) throws Exception {
		return add("accountcontracts", "accountcontract", new JSONObject().put("contractname", name).put("account", reference(account))
				.put("serviceplan", reference(plan)).put("isactivecontract", true));
	}

	private static long request(long account, Long contract) throws Exception {
		JSONObject request = new JSONObject().put("subject", "Printer").put("account", reference(account));
		return add("requests", "request", contract == null ? request : request.put("accountcontract", reference(contract)));
	}

	private static long at(int day, int hour) {
		return LocalDateTime.of(2024, 3, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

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
		assertEquals(1, count("NoBillRequestCharges WHERE REQUESTCHARGEID = ? AND ISBILLABLEWORKLOG", worklog));
		assertEquals(1, count("WorklogToContract WHERE CHARGEID = ? AND CONTRACTID = ?", worklog, perHour));
		assertEquals(1, count("DiffRequestCharges WHERE CHARGEID = ? AND CHARGE = 80", worklog));
		assertEquals(1, count("ContractConsumedUnits WHERE CONTRACTID = ? AND CHARGEID = ? AND UNITS = 2", perHour, worklog));
		JSONObject stored = call("GET", "/api/v3/requests/" + request, null).json().getJSONObject("request");
		assertEquals(1, stored.getLong("worklog_count"));
		assertEquals(2 * HOUR, stored.getLong("worklog_time_spent"));
		assertTrue(entry(history(request), "ADD_requestworklog").getString("description").contains("Admin rate"));
	}
}
