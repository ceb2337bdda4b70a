/*
 * Checks through the v3 API of a running server that changes, problems, their templates,
 * change-role users, summaries and problem links keep to accounts. A one-time setup makes two
 * accounts with sites, an SDAccountManager technician for acme and a requester per account. It
 * also looks up the MSP Organization account and stores all these ids in static fields that every
 * test reads. Tests act through call, or as a named user through as, and check statuses, error
 * codes and messages, or database rows. Tests that change acme-tech's account mapping restore it
 * in a finally block, because other tests expect that technician to be mapped to acme alone.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.project_template.util.ProjectTemplateUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Changes, problems, their templates, summaries and links, kept to accounts, through the started server. */
class ChangesAndProblemsTest extends ServerTestSupport {
	/**
	 * Set once in accounts() and only read afterwards.
	 */
	private static long acme;
	private static long globex;
	private static long acmeHQ;
	private static long acmeBranch;
	private static long globexHQ;
	/**
	 * The MSP account is found by name rather than created here.
	 */
	private static long msp;

	/**
	 * Runs once before any test of the class. Sites and users are added after the accounts because
	 * they need the account ids, and msp-user is added only after the MSP id has been looked up.
	 */
	@BeforeAll
	static void accounts() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		acmeHQ = addSite("HQ", acme);
		acmeBranch = addSite("Branch", acme);
		globexHQ = addSite("Globex HQ", globex);
		addUser("acme-tech", "SDAccountManager", acme);
		addRequester("acme-user", acme);
		addRequester("globex-user", globex);
		// Takes the first account whose name is exactly MSP Organization. If none matches,
		// getJSONObject(0) throws and the whole class fails in setup.
		msp = call("GET", "/api/v3/accounts?input_data=" + query(new JSONObject().put("search_criteria",
				new JSONObject().put("field", "name").put("condition", "is").put("value", "MSP Organization"))), null)
				.json().getJSONArray("accounts").getJSONObject(0).getLong("id");
		addRequester("msp-user", msp);
	}

	/**
	 * Wraps listInfo under list_info and URL-encodes it. For example, {"account_id":5} is sent as
	 * the encoded form of {"list_info":{"account_id":5}}.
	 */
	private static String query(JSONObject listInfo) {
		return URLEncoder.encode(new JSONObject().put("list_info", listInfo).toString(), StandardCharsets.UTF_8);
	}

	private static long addChange(JSONObject change) throws Exception {
		return add("changes", "change", change);
	}

	/**
	 * A null accountId sends only the name. Unlike the category helper, no all_accounts false is
	 * sent, yet a template with accounts still reads back as restricted.
	 */
	private static long addTemplate(String plural, String entity, String name, Long accountId) throws Exception {
		JSONObject template = new JSONObject().put("name", name);
		if (accountId != null) {
			template.put("associated_accounts", new JSONArray().put(reference(accountId)));
		}
		return add(plural, entity, template);
	}

	@Test
	void siteChoicesFollowTheTemplatesAccounts() throws Exception {
		long acmeOnly = addTemplate("change_templates", "change_template", "Acme only", acme);
		long everyone = addTemplate("change_templates", "change_template", "Everyone", null);
		// For a template restricted to acme, only acme's two sites are offered.
		JSONArray sites = call("GET", "/api/v3/changes/_allowed_values/site?input_data=" + input(new JSONObject().put("template", reference(acmeOnly))), null)
				.json().getJSONArray("site");
		assertTrue(contains(sites, acmeHQ) && contains(sites, acmeBranch));
		assertFalse(contains(sites, globexHQ));
		assertTrue(contains(call("GET", "/api/v3/changes/_allowed_values/site?input_data=" + input(new JSONObject().put("template", reference(everyone))), null)
				.json().getJSONArray("site"), globexHQ));
		long problemTemplate = addTemplate("problem_templates", "problem_template", "Globex problems", globex);
		JSONArray problemSites = call("GET", "/api/v3/problems/_allowed_values/site?input_data=" + input(new JSONObject().put("template", reference(problemTemplate))), null)
				.json().getJSONArray("site");
		assertTrue(contains(problemSites, globexHQ) && !contains(problemSites, acmeHQ));
		// A template reference that is an empty object answers 400.
		assertEquals(400, call("GET", "/api/v3/changes/_allowed_values/site?input_data=" + input(new JSONObject().put("template", new JSONObject())), null).status());
	}

	@Test
	void problemTemplatesOfferedAreTheCallersAccounts() throws Exception {
		long open = addTemplate("problem_templates", "problem_template", "Open to all", null);
		long acmeOnly = addTemplate("problem_templates", "problem_template", "Acme problems", acme);
		long globexOnly = addTemplate("problem_templates", "problem_template", "Globex only problems", globex);
		String allowed = "/api/v3/problems/_allowed_values/template";
		// The acme technician and the globex requester each see the open template plus their own
		// account's template.
		JSONArray technician = as("acme-tech", "GET", allowed, null).json().getJSONArray("template");
		assertTrue(contains(technician, open) && contains(technician, acmeOnly) && !contains(technician, globexOnly));
		JSONArray requester = as("globex-user", "GET", allowed, null).json().getJSONArray("template");
		assertTrue(contains(requester, open) && contains(requester, globexOnly) && !contains(requester, acmeOnly));
		assertTrue(contains(call("GET", allowed, null).json().getJSONArray("template"), globexOnly));
		// A template that the default caller can list is still refused when it does not belong to
		// the change's account.
		assertRefused(as("acme-tech", "POST", "/api/v3/problems", wrap("problem", fields("title", "P", "account", reference(acme),
				"template", reference(globexOnly)))), 4001, "template");
	}

	@Test
	void addingAChangeChecksItsAccountSiteTemplateAndUsers() throws Exception {
		long acmeTemplate = addTemplate("change_templates", "change_template", "Acme change", acme);
		// acme-tech may not file a change under globex.
		assertRefused(as("acme-tech", "POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(globex)))), 4001, "account");
		// With only a site given, the account is taken from the site. With only a requester given,
		// it is taken from that requester's account.
		JSONObject fromSite = call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "site", new JSONObject().put("name", "Globex HQ"))))
				.json().getJSONObject("change");
		assertEquals(globex, fromSite.getJSONObject("account").getLong("id"));
		JSONObject fromRequester = call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "change_requester", reference(userId("acme-user")))))
				.json().getJSONObject("change");
		assertEquals(acme, fromRequester.getJSONObject("account").getLong("id"));
		// With no account, site or requester, the account cannot be worked out, so the add fails
		// with this message.
		assertEquals("A value is needed", error(call("POST", "/api/v3/changes", wrap("change", fields("title", "x")))).getString("message"));
		// With only an account given, the change gets acmeHQ as its site.
		assertEquals(acmeHQ, call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme))))
				.json().getJSONObject("change").getJSONObject("site").getLong("id"));
		assertRefused(call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme), "site", reference(globexHQ)))), 4001, "site");
		assertEquals("The template is not available for the account", error(call("POST", "/api/v3/changes",
				wrap("change", fields("title", "x", "account", reference(globex), "template", reference(acmeTemplate))))).getString("message"));
		// A requester given by email alone is created as a new user. The join checks that this new
		// user is mapped to acme and is the one placed on the change.
		JSONObject created = call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme),
				"change_requester", new JSONObject().put("email_id", "new@acme.test")))).json().getJSONObject("change");
		assertEquals(1, count("AaaUser u JOIN RequesterAccountMapping r ON u.USER_ID = r.USERID WHERE u.EMAIL_ID = 'new@acme.test' AND r.ACCOUNTID = ? AND u.USER_ID = ?",
				acme, created.getJSONObject("change_requester").getLong("id")));
		assertRefused(call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme),
				"change_requester", reference(userId("globex-user"))))), 4001, "change_requester");
		// A requester is refused as change manager even within the same account.
		assertRefused(call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme),
				"change_manager", reference(userId("acme-user"))))), 4001, "change_manager");
		// Assets and categories of another account are each refused, with 4001 naming the field.
		long globexAsset = add("assets", "asset", new JSONObject().put("name", "Globex server").put("account", reference(globex)));
		assertRefused(call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme),
				"assets", new JSONArray().put(reference(globexAsset))))), 4001, "assets");
		long globexCategory = add("categories", "category", new JSONObject().put("name", "Globex hardware").put("all_accounts", false)
				.put("associated_accounts", new JSONArray().put(reference(globex))));
		assertRefused(call("POST", "/api/v3/changes", wrap("change", fields("title", "x", "account", reference(acme),
				"category", reference(globexCategory)))), 4001, "category");
	}

	@Test
	void updatingAChangeKeepsItsAccountAndRechecksTheManager() throws Exception {
		long changeId = addChange(fields("title", "Upgrade", "account", reference(acme), "change_manager", reference(userId("acme-tech"))));
		String path = "/api/v3/changes/" + changeId;
		// Both a different account and a JSON null account are refused with the same message.
		assertEquals("The account of a change cannot be changed",
				error(call("PUT", path, wrap("change", fields("account", reference(globex))))).getString("message"));
		assertEquals("The account of a change cannot be changed",
				error(call("PUT", path, wrap("change", fields("account", JSONObject.NULL)))).getString("message"));
		assertEquals("Setting Site to null is restricted", error(call("PUT", path, wrap("change", fields("site", JSONObject.NULL)))).getString("message"));
		// Unmapping the manager from acme makes the manager invalid for this change.
		execute("DELETE FROM TechnicianAccountMapping WHERE TECHNICIANID = ?", userId("acme-tech"));
		try {
			// A site change rechecks the manager and is refused, while a title-only update passes
			// without that check.
			assertRefused(call("PUT", path, wrap("change", fields("site", reference(acmeBranch)))), 4001, "change_manager");
			assertEquals(200, call("PUT", path, wrap("change", fields("title", "Upgrade again"))).status());
		} finally {
			// Restores the mapping so other tests still see acme-tech under acme.
			execute("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (?, ?)", userId("acme-tech"), acme);
		}
	}

	@Test
	void changeRoleUsersBelongToTheChangesAccount() throws Exception {
		add("change_roles", "change_role", new JSONObject().put("name", "CAB Member"));
		long changeId = addChange(fields("title", "Roles", "account", reference(acme)));
		String roles = "/api/v3/changes/" + changeId + "/change_to_change_role";
		assertEquals(200, call("POST", roles, wrap("change_to_change_role", new JSONObject()
				.put("role", new JSONObject().put("name", "CAB Member")).put("user", reference(userId("acme-user"))))).status());
		// The refusal for a globex user names the role, CAB Member, as its field.
		assertRefused(call("POST", roles, wrap("change_to_change_role", new JSONObject()
				.put("role", new JSONObject().put("name", "CAB Member")).put("user", reference(userId("globex-user"))))), 4001, "CAB Member");
		// Only the accepted role user was stored.
		assertEquals(1, call("GET", roles, null).json().getJSONArray("change_to_change_roles").length());
	}

	@Test
	void problemsFollowTheSameAccountRules() throws Exception {
		// The problem takes its account from the reporting user, here globex.
		JSONObject problem = call("POST", "/api/v3/problems", wrap("problem", fields("title", "Outage", "reported_by",
				reference(userId("globex-user"))))).json().getJSONObject("problem");
		assertEquals(globex, problem.getJSONObject("account").getLong("id"));
		assertEquals("The account of a problem cannot be changed", error(call("PUT", "/api/v3/problems/" + problem.getLong("id"),
				wrap("problem", fields("account", reference(acme))))).getString("message"));
		long acmeTemplate = addTemplate("problem_templates", "problem_template", "Acme outage", acme);
		assertEquals("The template is not available for the account", error(call("POST", "/api/v3/problems",
				wrap("problem", fields("title", "x", "account", reference(globex), "template", reference(acmeTemplate))))).getString("message"));
		assertRefused(call("POST", "/api/v3/problems", wrap("problem", fields("title", "x", "account", reference(acme), "site", reference(globexHQ)))), 4001, "site");
	}

	@Test
	void changeTemplatesKeepToTheirAccounts() throws Exception {
		long acmeOnly = addTemplate("change_templates", "change_template", "Acme standard", acme);
		long globexOnly = addTemplate("change_templates", "change_template", "Globex standard", globex);
		long open = addTemplate("change_templates", "change_template", "Standard", null);
		// A PUT that carries only the name keeps the single mapping row.
		assertFalse(call("GET", "/api/v3/change_templates/" + acmeOnly, null).json().getJSONObject("change_template").getBoolean("all_accounts"));
		call("PUT", "/api/v3/change_templates/" + acmeOnly, wrap("change_template", new JSONObject().put("name", "Acme standard 2")));
		assertEquals(1, count("ChangeTempAccMapping WHERE TEMPLATEID = ?", acmeOnly));
		// acme-tech lists acme's template and the open one, but not globex's.
		JSONArray technician = as("acme-tech", "GET", "/api/v3/change_templates", null).json().getJSONArray("change_templates");
		assertTrue(contains(technician, acmeOnly) && contains(technician, open) && !contains(technician, globexOnly));
		// This search passes the account as a reference object, not a bare id.
		JSONArray searched = call("GET", "/api/v3/change_templates?input_data=" + query(new JSONObject().put("search_criteria",
				new JSONObject().put("field", "associated_accounts").put("condition", "is").put("value", reference(globex)))), null)
				.json().getJSONArray("change_templates");
		assertTrue(contains(searched, globexOnly) && contains(searched, open) && !contains(searched, acmeOnly));
		// Fetching another account's template directly answers 403.
		assertEquals(403, as("acme-tech", "GET", "/api/v3/change_templates/" + globexOnly, null).status());

		// Reads the template's account JSON through the project template utility. The cast throws
		// if getInstance returns another type. checkall false means the template is restricted,
		// and available_accounts still offers other accounts.
		JSONObject accounts = ((MSPProjectTemplateUtil) ProjectTemplateUtil.getInstance()).getTemplateAccountJSON(globexOnly, "CHANGE");
		assertFalse(accounts.getBoolean("checkall"));
		assertEquals(globex, accounts.getJSONArray("associated_accounts").getJSONObject(0).getLong("id"));
		assertTrue(contains(accounts.getJSONArray("available_accounts"), acme));
		// Switching to all accounts removes every mapping row and turns checkall true.
		call("PUT", "/api/v3/change_templates/" + globexOnly, wrap("change_template", new JSONObject().put("all_accounts", true)));
		assertEquals(0, count("ChangeTempAccMapping WHERE TEMPLATEID = ?", globexOnly));
		assertTrue(((MSPProjectTemplateUtil) ProjectTemplateUtil.getInstance()).getTemplateAccountJSON(globexOnly, "CHANGE").getBoolean("checkall"));
	}

	@Test
	void problemTemplatesListByListInfoAccountAndDefaultsServeAllAccounts() throws Exception {
		long acmeOnly = addTemplate("problem_templates", "problem_template", "Acme listed", acme);
		long open = addTemplate("problem_templates", "problem_template", "Listed for all", null);
		// account_id inside list_info narrows the list to templates open to that account.
		JSONArray forGlobex = call("GET", "/api/v3/problem_templates?input_data=" + query(new JSONObject().put("account_id", globex)), null)
				.json().getJSONArray("problem_templates");
		assertTrue(contains(forGlobex, open) && !contains(forGlobex, acmeOnly));
		assertTrue(contains(call("GET", "/api/v3/problem_templates", null).json().getJSONArray("problem_templates"), acmeOnly));
		// An account-restricted template cannot be made default (refused with 4001), while an open
		// one can.
		assertRefused(call("PUT", "/api/v3/problem_templates/" + acmeOnly, wrap("problem_template", new JSONObject().put("is_default", true))), 4001, "is_default");
		assertEquals(200, call("PUT", "/api/v3/problem_templates/" + open, wrap("problem_template", new JSONObject().put("is_default", true))).status());
	}

	@Test
	void summariesCountOnlyLinksOfTheCallersAccounts() throws Exception {
		long changeId = addChange(fields("title", "Summarised", "account", reference(acme)));
		long acmeProblem = add("problems", "problem", fields("title", "Acme problem", "account", reference(acme)));
		long mspProblem = add("problems", "problem", fields("title", "MSP problem", "account", reference(msp)));
		// Both problems are linked to the acme change, one from acme and one from MSP.
		for (long problem : new long[] {acmeProblem, mspProblem}) {
			assertEquals(200, call("POST", "/api/v3/problems/" + problem + "/associated_change", new JSONObject().put("change", reference(changeId))).status());
		}
		// The default caller counts both linked problems. acme-tech counts only the acme one.
		assertEquals(2, call("GET", "/api/v3/changes/" + changeId + "/summary", null).json().getJSONObject("change_summary").getInt("problems"));
		assertEquals(1, as("acme-tech", "GET", "/api/v3/changes/" + changeId + "/summary", null).json().getJSONObject("change_summary").getInt("problems"));
		long request = add("requests", "request", new JSONObject().put("subject", "Down").put("account", reference(acme)));
		// An acme request linked to the MSP problem counts as one incident for the default caller.
		call("POST", "/api/v3/problems/" + mspProblem + "/associated_requests", new JSONObject().put("request", reference(request)));
		assertEquals(1, call("GET", "/api/v3/problems/" + mspProblem + "/summary", null).json().getJSONObject("problem_summary").getInt("associated_incidents"));
		// acme-tech is remapped to globex alone, so the acme incident is no longer counted.
		execute("DELETE FROM TechnicianAccountMapping WHERE TECHNICIANID = ?", userId("acme-tech"));
		execute("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (?, ?)", userId("acme-tech"), globex);
		try {
			assertEquals(0, as("acme-tech", "GET", "/api/v3/problems/" + mspProblem + "/summary", null).json().getJSONObject("problem_summary").getInt("associated_incidents"));
		} finally {
			// After the insert above the technician has one row, so this UPDATE puts back exactly
			// the original acme mapping.
			execute("UPDATE TechnicianAccountMapping SET ACCOUNTID = ? WHERE TECHNICIANID = ?", acme, userId("acme-tech"));
		}
	}

	@Test
	void problemChangeLinksKeepToOneAccountAndTechnicians() throws Exception {
		long problem = add("problems", "problem", fields("title", "Linked", "account", reference(acme)));
		long acmeChange = addChange(fields("title", "Acme fix", "account", reference(acme)));
		long globexChange = addChange(fields("title", "Globex fix", "account", reference(globex)));
		String links = "/api/v3/problems/" + problem + "/associated_change";
		// Linking a change from another account answers 403, not a 4001 refusal.
		assertEquals(403, call("POST", links, new JSONObject().put("change", reference(globexChange))).status());
		assertEquals(200, call("POST", links, new JSONObject().put("change", reference(acmeChange))).status());
		assertEquals(1, call("GET", links, null).json().getJSONArray("associated_change").length());
		// A requester of the same account may not read the problem's change links.
		assertEquals(403, as("acme-user", "GET", links, null).status());
	}

	@Test
	void problemRequestLinksKeepToTheProblemsAccount() throws Exception {
		long problem = add("problems", "problem", fields("title", "Incidents", "account", reference(acme)));
		long acmeRequest = add("requests", "request", new JSONObject().put("subject", "Acme down").put("account", reference(acme)));
		long globexRequest = add("requests", "request", new JSONObject().put("subject", "Globex down").put("account", reference(globex)));
		String links = "/api/v3/problems/" + problem + "/associated_requests";
		assertEquals(403, call("POST", links, new JSONObject().put("request", reference(globexRequest))).status());
		assertEquals(200, call("POST", links, new JSONObject().put("request", reference(acmeRequest))).status());
		// This row bypasses the API check so that the listing's own filter is tested. The globex
		// request is left out even though it is stored.
		execute("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", problem, globexRequest);
		JSONArray listed = call("GET", links, null).json().getJSONArray("associated_requests");
		assertTrue(contains(listed, acmeRequest) && !contains(listed, globexRequest));
		assertEquals(0, call("GET", "/api/v3/problems/" + problem + "/associated_archived_requests", null).json().getJSONArray("associated_archived_requests").length());
		assertEquals(200, call("DELETE", links + "/" + acmeRequest, null).status());
		// Unlinking removes the mapping row itself.
		assertEquals(0, count("ProblemToIncidentMapping WHERE PROBLEMID = ? AND WORKORDERID = ?", problem, acmeRequest));
	}

	@Test
	void mspRequestersMayViewEveryAccountsChanges() throws Exception {
		long changeId = addChange(fields("title", "Visible", "account", reference(acme)));
		// A requester of the MSP account may view an acme change, while a globex requester gets
		// 403.
		assertEquals(200, as("msp-user", "GET", "/api/v3/changes/" + changeId, null).status());
		assertEquals(200, as("acme-user", "GET", "/api/v3/changes/" + changeId, null).status());
		assertEquals(403, as("globex-user", "GET", "/api/v3/changes/" + changeId, null).status());
	}

	@Test
	void problemLinksNeedTheRecordAndKeepToItsOrTheMSPsAccount() throws Exception {
		String requests = "/api/v3/problems/" + add("problems", "problem", fields("title", "MSP wide", "account", reference(msp))) + "/associated_requests";
		// A body without a request, and an id no record has, are each refused with 4001 naming
		// request.
		assertRefused(call("POST", requests, new JSONObject()), 4001, "request");
		assertRefused(call("POST", requests, new JSONObject().put("request", reference(999999))), 4001, "request");
		long acmeRequest = add("requests", "request", new JSONObject().put("subject", "Acme part").put("account", reference(acme)));
		// An MSP problem accepts a request from acme.
		assertEquals(200, call("POST", requests, new JSONObject().put("request", reference(acmeRequest))).status());
		JSONArray listed = call("GET", requests, null).json().getJSONArray("associated_requests");
		assertTrue(listed.length() == 1 && contains(listed, acmeRequest));
		// The change takes the MSP account from its new site. An acme problem then accepts a link
		// to this MSP change.
		long mspChange = addChange(fields("title", "MSP fix", "site", reference(addSite("MSP HQ", msp))));
		String changes = "/api/v3/problems/" + add("problems", "problem", fields("title", "Acme only", "account", reference(acme))) + "/associated_change";
		assertEquals(200, call("POST", changes, new JSONObject().put("change", reference(mspChange))).status());
	}
}
