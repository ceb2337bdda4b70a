/*
 * Drives the v3 API through the server started by the support class and checks answers or database
 * counts afterwards. Role listing must drop one role and keep another. Announcements carry one
 * account mapping per existing account only while global, and PUT toggles and DELETE move those
 * mappings. list_info search and row_count page the results. Missing or bad keys, unknown paths,
 * malformed bodies and role-less users each get their own status and code.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Roles and announcements, list paging and the v3 error answers, through the started server. */
class RolesAndAnnouncementsTest extends ServerTestSupport {
	/**
	 * Joins account mappings to the module table so a count sees only Announcement rows for the
	 * one item id bound to the single placeholder.
	 */
	private static final String MAPPINGS = "AccountItemMapping m JOIN MSPModules d ON m.MODULEID = d.MODULEID"
			+ " WHERE d.MODULENAME = 'Announcement' AND m.ITEMID = ?";

	@Test
	void roleListHidesSalesRepButNotReleaseManagerWithoutLicence() throws Exception {
		Answer answer = call("GET", "/api/v3/roles", null);
		assertEquals(200, answer.status());
		List<Object> names = new ArrayList<>();
		answer.json().getJSONArray("roles").forEach(role -> names.add(((JSONObject) role).getString("name")));
		assertTrue(names.contains("SDAdmin"));
		assertTrue(names.contains("SDReleaseManager"));
		assertFalse(names.contains("SCPSalesRep"));
	}

	@Test
	void announcementAccountsFollowIsGlobalThroughAddUpdateAndDelete() throws Exception {
		add("accounts", "account", new JSONObject().put("name", "Acme"));
		add("accounts", "account", new JSONObject().put("name", "Globex"));
		// Counted after adding two, so any accounts already present count too; a global
		// announcement must map to this total, not to 2.
		long accounts = count("AccountDefinition");

		long global = add("announcements", "announcement", new JSONObject().put("title", "Outage").put("is_global", true));
		assertEquals(accounts, count(MAPPINGS, global));
		long local = add("announcements", "announcement", new JSONObject().put("title", "Local"));
		assertEquals(0, count(MAPPINGS, local));
		// An announcement posted without is_global gets no mappings and reads back as not global.
		assertFalse(call("GET", "/api/v3/announcements/" + local, null).json().getJSONObject("announcement").getBoolean("is_global"));

		// Turning global off drops all mappings, turning it on adds one per account, and a PUT
		// changing only the title must leave the existing mappings as they are.
		call("PUT", "/api/v3/announcements/" + global, new JSONObject().put("announcement", new JSONObject().put("is_global", false)));
		assertEquals(0, count(MAPPINGS, global));
		call("PUT", "/api/v3/announcements/" + local, new JSONObject().put("announcement", new JSONObject().put("is_global", true)));
		assertEquals(accounts, count(MAPPINGS, local));
		call("PUT", "/api/v3/announcements/" + local, new JSONObject().put("announcement", new JSONObject().put("title", "Renamed")));
		assertEquals(accounts, count(MAPPINGS, local));

		// Deleting removes the mappings along with the announcement, and a later GET answers 404.
		assertEquals(200, call("DELETE", "/api/v3/announcements/" + local, null).status());
		assertEquals(0, count(MAPPINGS, local));
		assertEquals(404, call("GET", "/api/v3/announcements/" + local, null).status());
	}

	@Test
	void listHonoursSearchCriteriaAndPaging() throws Exception {
		add("announcements", "announcement", new JSONObject().put("title", "Paged one"));
		add("announcements", "announcement", new JSONObject().put("title", "Paged two"));
		// The lower-case value "paged" is expected to match both titles; row_count 1 returns only
		// the first, and has_more_rows reports the second one left over.
		JSONObject listInfo = new JSONObject().put("row_count", 1).put("search_criteria",
				new JSONObject().put("field", "title").put("condition", "contains").put("value", "paged"));
		// list_info travels URL-encoded in the input_data query parameter.
		Answer answer = call("GET", "/api/v3/announcements?input_data=" + java.net.URLEncoder.encode(
				new JSONObject().put("list_info", listInfo).toString(), "UTF-8"), null);
		JSONArray found = answer.json().getJSONArray("announcements");
		assertEquals(1, found.length());
		assertEquals("Paged one", found.getJSONObject(0).getString("title"));
		assertTrue(answer.json().getJSONObject("list_info").getBoolean("has_more_rows"));
	}

	@Test
	void refusedCallsAnswerWithTheirStatusAndCode() throws Exception {
		// The fourth argument is the key: none and a wrong one both give 401, while an unknown
		// resource gives 404.
		assertEquals(401, call("GET", "/api/v3/roles", null, null).status());
		assertEquals(401, call("GET", "/api/v3/roles", null, "wrong-key").status());
		assertEquals(404, call("GET", "/api/v3/nothings", null).status());
		// A body that is not JSON gives 400 with message code 4001, and valid JSON without the
		// announcement wrapper is also answered 400.
		Answer badJson = call("POST", "/api/v3/announcements", "{not json", ADMIN_KEY);
		assertEquals(400, badJson.status());
		assertEquals(4001, badJson.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals(400, call("POST", "/api/v3/announcements", new JSONObject().put("title", "no wrapper")).status());

		// A user inserted with only a name and key has no role, so it gets past the key check but
		// is refused with 403 and code 4002.
		execute("INSERT INTO AaaUser (FIRST_NAME, API_KEY) VALUES ('plain', 'plain-key')");
		Answer refused = call("GET", "/api/v3/roles", null, "plain-key");
		assertEquals(403, refused.status());
		assertEquals(4002, refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}
}
