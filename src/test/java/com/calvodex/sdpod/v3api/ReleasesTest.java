/*
 * Checks the release and release-template endpoints of a running server, and how accounts limit
 * what a release or template may link to. The @BeforeAll setup creates two tenant accounts, each
 * with one site, one SDAccountManager technician and one requester. It also finds the existing MSP
 * Organization account and gives it a site. Every test reads these static ids, and records from
 * earlier tests stay on the server, so assertions use contains checks or filtered row counts
 * rather than totals. Small helpers post releases, templates and changes through the shared add
 * helper, and put sends partial updates.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import com.calvodex.servicedesk.release.utils.MSPReleaseUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.ResourceBundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Releases, their templates and summaries, kept to accounts, through the started server. */
class ReleasesTest extends ServerTestSupport {
	/**
	 * Tenant account ids. They are set once by accounts() and never reassigned, so every test sees
	 * the same two accounts.
	 */
	private static long acme;
	private static long globex;
	/**
	 * The MSP account is looked up by name, not created. Its changes and projects are the ones an
	 * Acme release may also link to.
	 */
	private static long msp;
	/**
	 * Each tenant account has exactly one site. The tests rely on this when they expect that site
	 * to be filled in as the default.
	 */
	private static long acmeHQ;
	private static long globexHQ;

	@BeforeAll
	static void accounts() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		// Sites, users and requesters take the account id, so the accounts have to be created
		// first.
		acmeHQ = addSite("HQ", acme);
		globexHQ = addSite("Globex HQ", globex);
		addUser("acme-tech", "SDAccountManager", acme);
		addUser("globex-tech", "SDAccountManager", globex);
		addRequester("acme-user", acme);
		addRequester("globex-user", globex);
		// The search uses condition "is" and takes the first result. If no account has that name,
		// getJSONObject(0) on an empty array throws a JSONException and the whole class fails in
		// setup.
		msp = call("GET", "/api/v3/accounts?input_data=" + input(new JSONObject().put("list_info", new JSONObject().put("search_criteria",
				new JSONObject().put("field", "name").put("condition", "is").put("value", "MSP Organization")))), null)
				.json().getJSONArray("accounts").getJSONObject(0).getLong("id");
		addSite("MSP HQ", msp);
	}

	/**
	 * The arguments are alternating field names and values, given to fields as they are. The id
	 * comes back from the shared add helper.
	 */
	private static long addRelease(Object... pairs) throws Exception {
		return add("releases", "release", fields(pairs));
	}

	/**
	 * A null accountId leaves associated_accounts out. The tests use such templates as the ones
	 * open to every account, for example "Listed for all" and "All sites".
	 */
	private static long addTemplate(String name, Long accountId) throws Exception {
		JSONObject template = new JSONObject().put("name", name);
		if (accountId != null) {
			template.put("associated_accounts", new JSONArray().put(reference(accountId)));
		}
		return add("release_templates", "release_template", template);
	}

	/**
	 * Each change gets an account, because the release tests filter changes by the release's
	 * account.
	 */
	private static long addChange(String title, long accountId) throws Exception {
		return add("changes", "change", fields("title", title, "account", reference(accountId)));
	}

	/**
	 * Returns the raw Answer without checking its status, so callers can assert either success or
	 * a refusal.
	 */
	private static Answer put(String path, String entity, Object... pairs) throws Exception {
		return call("PUT", path, wrap(entity, fields(pairs)));
	}

	@Test
	void aReleaseTakesItsAccountSiteAndTemplateTogether() throws Exception {
		long acmeTemplate = addTemplate("Acme rollout", acme);
		// The single row count shows that account, site and template are all stored on the same
		// ReleaseDetails row.
		long full = addRelease("title", "R1", "account", reference(acme), "site", reference(acmeHQ), "template", reference(acmeTemplate));
		assertEquals(1, count("ReleaseDetails WHERE RELEASEID = ? AND ACCOUNTID = ? AND SITEID = ? AND TEMPLATE_ID = ?", full, acme, acmeHQ, acmeTemplate));
		// With only a site given, the account is taken from that site: globexHQ gives globex.
		JSONObject fromSite = call("POST", "/api/v3/releases", wrap("release", fields("title", "R2", "site", reference(globexHQ)))).json().getJSONObject("release");
		assertEquals(globex, fromSite.getJSONObject("account").getLong("id"));
		// With only an account given, the site is filled in: Acme's one site is acmeHQ.
		JSONObject fromAccount = call("POST", "/api/v3/releases", wrap("release", fields("title", "R3", "account", reference(acme)))).json().getJSONObject("release");
		assertEquals(acmeHQ, fromAccount.getJSONObject("site").getLong("id"));
		// With neither given, the request is refused with code 4001, and the refusal names the
		// site field.
		Answer neither = call("POST", "/api/v3/releases", wrap("release", fields("title", "R4")));
		assertRefused(neither, 4001, "site");
		assertEquals("A value is needed", error(neither).getString("message"));
		Answer otherSite = call("POST", "/api/v3/releases", wrap("release", fields("title", "R5", "account", reference(acme), "site", reference(globexHQ))));
		assertEquals("The site does not belong to the account", error(otherSite).getString("message"));
		assertRefused(otherSite, 4001, "site");
		// acmeTemplate is limited to Acme, so it cannot be used for a Globex release.
		Answer otherTemplate = call("POST", "/api/v3/releases", wrap("release", fields("title", "R6", "account", reference(globex), "template", reference(acmeTemplate))));
		assertEquals("The template is not available for the account", error(otherTemplate).getString("message"));
		assertRefused(otherTemplate, 4001, "template");
		// The account is fixed once a release exists. This PUT is refused on the account field,
		// even though the stored site and template both belong to Acme.
		Answer moved = put("/api/v3/releases/" + full, "release", "account", reference(globex));
		assertEquals("The account of a release cannot be changed", error(moved).getString("message"));
		assertRefused(moved, 4001, "account");
	}

	@Test
	void releaseRoleUsersFitTheReleasesAccount() throws Exception {
		String path = "/api/v3/releases/" + addRelease("title", "Roles", "account", reference(acme));
		// One PUT can set both roles. The row count then reads them back from the MANAGERID and
		// REQUESTERID columns.
		assertEquals(200, put(path, "release", "release_manager", reference(userId("acme-tech")), "release_requester", reference(userId("acme-user"))).status());
		assertEquals(1, count("ReleaseDetails WHERE MANAGERID = ? AND REQUESTERID = ?", userId("acme-tech"), userId("acme-user")));
		// Manager and engineer must be technicians of the release's account. So acme-user (a
		// requester) and globex-tech (another account) are both refused.
		assertRefused(put(path, "release", "release_manager", reference(userId("acme-user"))), 4001, "release_manager");
		assertRefused(put(path, "release", "release_manager", reference(userId("globex-tech"))), 4001, "release_manager");
		// The requester role accepts a technician of the same account, but not a requester from
		// another account.
		assertEquals(200, put(path, "release", "release_requester", reference(userId("acme-tech"))).status());
		assertRefused(put(path, "release", "release_requester", reference(userId("globex-user"))), 4001, "release_requester");
		assertEquals(200, put(path, "release", "release_engineer", reference(userId("acme-tech"))).status());
		assertRefused(put(path, "release", "release_engineer", reference(userId("globex-tech"))), 4001, "release_engineer");
		assertRefused(put(path, "release", "release_engineer", reference(userId("acme-user"))), 4001, "release_engineer");
	}

	@Test
	void templateRoleUsersFitTheTemplatesAccountsOrSite() throws Exception {
		String acmeOnly = "/api/v3/release_templates/" + addTemplate("Acme roles", acme);
		assertRefused(put(acmeOnly, "release_template", "release_manager", reference(userId("globex-tech"))), 4001, "release_manager");
		assertRefused(put(acmeOnly, "release_template", "release_manager", reference(userId("acme-user"))), 4001, "release_manager");
		// On a template limited to Acme, only Acme users fit each role.
		assertEquals(200, put(acmeOnly, "release_template", "release_manager", reference(userId("acme-tech"))).status());
		assertEquals(200, put(acmeOnly, "release_template", "release_requester", reference(userId("acme-user"))).status());
		assertRefused(put(acmeOnly, "release_template", "release_engineer", reference(userId("globex-tech"))), 4001, "release_engineer");
		// A template with no associated accounts accepts a manager from any account.
		assertEquals(200, call("POST", "/api/v3/release_templates", wrap("release_template",
				fields("name", "Open roles", "release_manager", reference(userId("globex-tech"))))).status());
		// This template's site belongs to Acme, while its only associated account is Globex. The
		// test expects the engineer check to follow the site: acme-tech is accepted and
		// globex-tech is refused.
		String globexAtAcmeSite = "/api/v3/release_templates/" + add("release_templates", "release_template",
				fields("name", "Globex at HQ", "site", reference(acmeHQ), "associated_accounts", new JSONArray().put(reference(globex))));
		assertEquals(200, put(globexAtAcmeSite, "release_template", "release_engineer", reference(userId("acme-tech"))).status());
		assertRefused(put(globexAtAcmeSite, "release_template", "release_engineer", reference(userId("globex-tech"))), 4001, "release_engineer");
	}

	@Test
	void templatesServeSomeOrAllAccounts() throws Exception {
		long template = addTemplate("Some accounts", acme);
		String path = "/api/v3/release_templates/" + template;
		// Creating a template adds one TemplateDefinition row of entity "release" and one mapping
		// row for each associated account.
		assertEquals(1, count("TemplateDefinition WHERE TEMPLATE_ID = ? AND ENTITY = 'release'", template));
		assertEquals(1, count("TemplateAccMapping WHERE TEMPLATE_ID = ? AND ACCOUNTID = ?", template, acme));
		assertFalse(call("GET", path, null).json().getJSONObject("release_template").getBoolean("all_accounts"));
		// An update that leaves out associated_accounts keeps the existing mapping.
		assertEquals(200, put(path, "release_template", "name", "Still some").status());
		assertEquals(1, count("TemplateAccMapping WHERE TEMPLATE_ID = ?", template));
		// A template limited to some accounts cannot be made the default.
		assertRefused(put(path, "release_template", "is_default", true), 4001, "is_default");
		// Switching to all_accounts removes every mapping row. After that the template may become
		// the default.
		assertEquals(200, put(path, "release_template", "all_accounts", true).status());
		assertEquals(0, count("TemplateAccMapping WHERE TEMPLATE_ID = ?", template));
		assertTrue(call("GET", path, null).json().getJSONObject("release_template").getBoolean("all_accounts"));
		assertEquals(200, put(path, "release_template", "is_default", true).status());
		assertEquals(1, count("TemplateDefinition WHERE TEMPLATE_ID = ? AND IS_DEFAULT = TRUE", template));
		// A create that sets is_default and associated_accounts together is expected to succeed,
		// unlike the earlier update of a limited template.
		assertEquals(200, call("POST", "/api/v3/release_templates", wrap("release_template", fields("name", "Default at once", "is_default", true,
				"associated_accounts", new JSONArray().put(reference(acme))))).status());
	}

	@Test
	void templatesAreListedOfferedAndShownByAccount() throws Exception {
		long acmeOnly = addTemplate("Acme listed", acme);
		long globexOnly = addTemplate("Globex listed", globex);
		long open = addTemplate("Listed for all", null);
		// Searching by associated_accounts for Globex should return Globex's template and the open
		// template, but not Acme's.
		JSONArray searched = call("GET", "/api/v3/release_templates?input_data=" + input(new JSONObject().put("list_info", new JSONObject()
				.put("search_criteria", new JSONObject().put("field", "associated_accounts").put("condition", "is").put("value", reference(globex))))), null)
				.json().getJSONArray("release_templates");
		assertTrue(contains(searched, globexOnly) && contains(searched, open) && !contains(searched, acmeOnly));
		// Passing account_id in list_info filters the list the same way as the search criteria.
		JSONArray forGlobex = call("GET", "/api/v3/release_templates?input_data=" + input(new JSONObject().put("list_info", new JSONObject().put("account_id", globex))), null)
				.json().getJSONArray("release_templates");
		assertTrue(contains(forGlobex, globexOnly) && contains(forGlobex, open) && !contains(forGlobex, acmeOnly));
		// A technician is offered only templates their account can use. The default caller of call
		// also sees Globex's template.
		JSONArray offered = as("acme-tech", "GET", "/api/v3/releases/_allowed_values/template", null).json().getJSONArray("template");
		assertTrue(contains(offered, acmeOnly) && contains(offered, open) && !contains(offered, globexOnly));
		assertTrue(contains(call("GET", "/api/v3/releases/_allowed_values/template", null).json().getJSONArray("template"), globexOnly));
		// A technician who reads a template of another account gets 403.
		assertEquals(403, as("acme-tech", "GET", "/api/v3/release_templates/" + globexOnly, null).status());
		assertEquals(200, as("acme-tech", "GET", "/api/v3/release_templates/" + acmeOnly, null).status());
	}

	@Test
	void sitesOfferedFollowTheTemplatesAccounts() throws Exception {
		long acmeOnly = addTemplate("Acme sites", acme);
		long open = addTemplate("All sites", null);
		String allowed = "/api/v3/releases/_allowed_values/site?input_data=";
		// Given a template, the offered sites are limited to that template's accounts.
		JSONArray sites = call("GET", allowed + input(new JSONObject().put("template", reference(acmeOnly)).put("list_info", new JSONObject())), null)
				.json().getJSONArray("site");
		assertTrue(contains(sites, acmeHQ) && !contains(sites, globexHQ));
		// An open template, or no template at all, leaves every account's sites on offer.
		assertTrue(contains(call("GET", allowed + input(new JSONObject().put("template", reference(open))), null).json().getJSONArray("site"), globexHQ));
		assertTrue(contains(call("GET", allowed + input(new JSONObject()), null).json().getJSONArray("site"), globexHQ));
		// A template object without an id is rejected with 400.
		assertEquals(400, call("GET", allowed + input(new JSONObject().put("template", new JSONObject())), null).status());
	}

	@Test
	void summaryCountsTheChangesOfTheCallersAccounts() throws Exception {
		long release = addRelease("title", "Summarised", "account", reference(acme));
		// The Acme release links one Acme change and one MSP change, which are the two kinds a
		// release of that account may take.
		assertEquals(200, put("/api/v3/releases/" + release, "release", "changes",
				new JSONArray().put(reference(addChange("Acme part", acme))).put(reference(addChange("MSP part", msp)))).status());
		String summary = "/api/v3/releases/" + release + "/summary";
		JSONObject all = call("GET", summary, null).json().getJSONObject("release_summary");
		// The default caller counts both changes. No projects are linked, so the project count is
		// 0.
		assertEquals(2, all.getInt("changes"));
		assertEquals(0, all.getInt("projects"));
		// Acme users count only the Acme change, and the Globex requester counts none. The summary
		// counts only the linked changes of the caller's own account.
		assertEquals(1, as("acme-tech", "GET", summary, null).json().getJSONObject("release_summary").getInt("changes"));
		assertEquals(1, as("acme-user", "GET", summary, null).json().getJSONObject("release_summary").getInt("changes"));
		assertEquals(0, as("globex-user", "GET", summary, null).json().getJSONObject("release_summary").getInt("changes"));
		// The test takes 999999 to be an id with no release, and expects 404.
		assertEquals(404, call("GET", "/api/v3/releases/999999/summary", null).status());
	}

	@Test
	void changesLinkedAreTheReleaseAccountsOrTheMSPs() throws Exception {
		long release = addRelease("title", "Linked", "account", reference(acme));
		long acmeChange = addChange("Acme change", acme);
		long mspChange = addChange("MSP change", msp);
		long globexChange = addChange("Globex change", globex);
		JSONArray offered = call("GET", "/api/v3/releases/" + release + "/_allowed_values/changes", null).json().getJSONArray("changes");
		// For an Acme release, the server offers Acme and MSP changes but not Globex ones.
		assertTrue(contains(offered, acmeChange) && contains(offered, mspChange) && !contains(offered, globexChange));
		String path = "/api/v3/releases/" + release;
		// One change from another account is enough to refuse the whole list.
		assertRefused(put(path, "release", "changes", new JSONArray().put(reference(acmeChange)).put(reference(globexChange))), 4001, "changes");
		assertEquals(200, put(path, "release", "changes", new JSONArray().put(reference(acmeChange)).put(reference(mspChange))).status());
		assertEquals(2, count("ReleaseToChanges WHERE RELEASEID = ?", release));
		long mspRelease = addRelease("title", "MSP wide", "account", reference(msp));
		// A release of the MSP account is offered changes from any account, Globex included.
		assertTrue(contains(call("GET", "/api/v3/releases/" + mspRelease + "/_allowed_values/changes", null).json().getJSONArray("changes"), globexChange));
		// The test expects changes to be refused when they are sent with the create request, even
		// when the change belongs to the release's own account.
		assertRefused(call("POST", "/api/v3/releases", wrap("release", fields("title", "x", "account", reference(acme),
				"changes", new JSONArray().put(reference(acmeChange))))), 4001, "changes");
	}

	@Test
	void releaseUtilIsTheMSPOne() throws Exception {
		long release = addRelease("title", "Public", "account", reference(globex));
		ReleaseUtil util = ReleaseUtil.getInstance();
		// getInstance is expected to return the MSP subclass of ReleaseUtil.
		assertTrue(util instanceof MSPReleaseUtil);
		assertEquals(globex, util.getReleaseAccountId(release));
		// The variables map each placeholder to a label taken from the ApplicationResources
		// bundle.
		Map<String, String> variables = util.getReleaseVariables(ResourceBundle.getBundle("ApplicationResources"), "release_notification", false);
		assertEquals("Account", variables.get("${account.name}"));
		assertEquals("Title", variables.get("${release.title}"));
	}

	@Test
	void summaryCountsTheLinkedProjectsOfTheCallersAccount() throws Exception {
		long release = addRelease("title", "With projects", "account", reference(msp));
		// refs wraps the two new project ids as references, one Acme project and one Globex
		// project.
		JSONArray projects = refs(add("projects", "project", fields("title", "Acme project", "account", reference(acme))),
				add("projects", "project", fields("title", "Globex project", "account", reference(globex))));
		assertEquals(200, put("/api/v3/releases/" + release, "release", "projects", projects).status());
		String summary = "/api/v3/releases/" + release + "/summary";
		// The default caller counts both projects, while acme-user counts only the Acme one.
		assertEquals(2, call("GET", summary, null).json().getJSONObject("release_summary").getInt("projects"));
		assertEquals(1, as("acme-user", "GET", summary, null).json().getJSONObject("release_summary").getInt("projects"));
	}
}
