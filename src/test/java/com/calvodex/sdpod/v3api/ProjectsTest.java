/*
 * Checks, against a running server, that projects, project templates, project history, tasks, the
 * project page, the project import and the project utility singletons keep to the account their
 * data belongs to. A one-time setup creates two accounts with sites, users and departments and
 * looks up the MSP organization; tests then add projects through the v3 endpoint with small
 * helpers and read back account mappings by counting rows. Some tests put a user and an account on
 * the thread before calling the utility singletons, and an after-each hook clears both. Accounts
 * and created projects persist across tests, so list checks test membership, and tests that change
 * shared settings restore them in a finally block.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.MSPProjectConfigUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.ServerTestSupport;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Projects, their templates, history, tasks, page, import and utilities, kept to accounts, through the started server. */
class ProjectsTest extends ServerTestSupport {
	private static long acme;
	private static long globex;
	private static long msp;
	private static long acmeHQ;
	private static long acmeBranch;
	private static long globexHQ;

	/**
	 * Order matters: each account is added before the sites and users that name it, and the MSP
	 * organization is looked up before a requester is added to it.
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
		msp = AccountUtil.getInstance().getMSPOrganization();
		addRequester("msp-user", msp);
		// One department per account, each at that account's first site, so department-to-account
		// checks have a match and a mismatch.
		execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Acme IT', ?), ('Globex IT', ?)", acmeHQ, globexHQ);
	}

	/**
	 * The utility tests set the user and account on the thread directly; without this reset they
	 * would leak into whatever test runs next on the same thread.
	 */
	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
		AccountUtil.getInstance().setThreadLocalAccount(null);
	}

	/**
	 * Pairs alternate key and value, e.g. "title", "x", "account", ref; they become the fields of
	 * a "project" wrapper. The raw answer is returned so callers can check status or error.
	 */
	private static Answer addProject(Object... pairs) throws Exception {
		return call("POST", "/api/v3/projects", wrap("project", fields(pairs)));
	}

	/**
	 * Assumes the add succeeds; an error response has no "project" object, so getJSONObject throws
	 * and the test fails there.
	 */
	private static long project(String title, long accountId) throws Exception {
		return addProject("title", title, "account", reference(accountId)).json().getJSONObject("project").getLong("id");
	}

	/**
	 * Wraps list_info as {"list_info": {...}} and URL-encodes it as the input_data query
	 * parameter.
	 */
	private static String listed(JSONObject listInfo) {
		return "?input_data=" + URLEncoder.encode(new JSONObject().put("list_info", listInfo).toString(), StandardCharsets.UTF_8);
	}

	private static long accountOf(Answer answer) {
		return answer.json().getJSONObject("project").getJSONObject("account").getLong("id");
	}

	/** The account the project is mapped to; 0 for none. */
	private static long mappedAccount(long projectId) throws Exception {
		// Only the three known accounts are checked, and a match needs exactly one mapping row; a
		// project mapped to any other account, or to none, gives 0.
		for (long account : new long[] {acme, globex, msp}) {
			if (count("ProjectAccMapping WHERE PROJECTID = ? AND ACCOUNTID = ?", projectId, account) == 1) {
				return account;
			}
		}
		return 0;
	}

	@Test
	void addingAProjectFindsAndChecksItsAccount() throws Exception {
		long acmeTemplate = add("project_templates", "project_template", fields("name", "Acme plan", "associated_accounts", new JSONArray().put(reference(acme))));
		// Account, site, department and owner are given by name and the requester only by email,
		// so each must be resolved on the server.
		JSONObject stored = addProject("title", "Rollout", "account", named("Acme"), "site", named("Branch"), "requester", new JSONObject().put("email_id", "pm@acme.test"),
				"department", named("Acme IT"), "owner", named("msp-user"), "template", reference(acmeTemplate)).json().getJSONObject("project");
		assertEquals(acme, mappedAccount(stored.getLong("id")));
		assertEquals(acmeBranch, stored.getJSONObject("site").getLong("id"));
		// The requester given by email is expected to be mapped to Acme as well.
		assertEquals(1, count("RequesterAccountMapping r JOIN AaaUser u ON u.USER_ID = r.USERID WHERE u.EMAIL_ID = 'pm@acme.test' AND r.ACCOUNTID = ?", acme));
		// No account is given in these three, so the account must come from the site, the
		// department or the requester.
		assertEquals(globex, accountOf(addProject("title", "x", "site", reference(globexHQ))));
		assertEquals(acme, accountOf(addProject("title", "x", "department", named("Acme IT"))));
		assertEquals(globex, accountOf(addProject("title", "x", "requester", reference(userId("globex-user")))));
		// With only an account given, the site is expected to default to Acme's HQ.
		assertEquals(acmeHQ, addProject("title", "x", "account", reference(acme)).json().getJSONObject("project").getJSONObject("site").getLong("id"));

		// An unknown account name is an invalid value, while no account and nothing to derive one
		// from is a missing value.
		assertEquals("Invalid input value", error(addProject("title", "x", "account", named("Nobody"))).getString("message"));
		assertEquals("A value is needed", error(addProject("title", "x")).getString("message"));
		// Each related field that belongs to another account is refused with its own message.
		assertEquals("The site does not belong to the account", error(addProject("title", "x", "account", reference(acme), "site", reference(globexHQ))).getString("message"));
		long globexTemplate = add("project_templates", "project_template", fields("name", "Globex plan", "associated_accounts", new JSONArray().put(reference(globex))));
		assertEquals("The template is not available for the account",
				error(addProject("title", "x", "account", reference(acme), "template", reference(globexTemplate))).getString("message"));
		assertEquals("The requester does not belong to the account",
				error(addProject("title", "x", "account", reference(acme), "requester", reference(userId("globex-user")))).getString("message"));
		assertEquals("The department does not belong to the account",
				error(addProject("title", "x", "account", reference(acme), "department", named("Globex IT"))).getString("message"));
		// A Globex owner on an Acme project is refused with code 4001 against the owner field.
		assertRefused(addProject("title", "x", "account", reference(acme), "owner", reference(userId("globex-user"))), 4001, "owner");
	}

	@Test
	void updatingAProjectKeepsItsAccountAndSite() throws Exception {
		long projectId = project("Kept", acme);
		String path = "/api/v3/projects/" + projectId;
		// Naming another account is refused, and so is clearing the site.
		assertEquals("The account of a project cannot be changed", error(call("PUT", path, wrap("project", fields("account", reference(globex))))).getString("message"));
		assertEquals("Setting Site to null is restricted", error(call("PUT", path, wrap("project", fields("site", JSONObject.NULL)))).getString("message"));
		// Sending the same account along with other changes is accepted, and the mapping stays as
		// it was.
		assertEquals(200, call("PUT", path, wrap("project", fields("title", "Kept too", "account", reference(acme)))).status());
		assertEquals(acme, mappedAccount(projectId));
	}

	@Test
	void userFieldsOfferTheAccountsUsersWhileItIsOnTheThread() throws Exception {
		// With no account on the thread, the owner choices include users of both accounts.
		JSONArray owners = call("GET", "/api/v3/projects/_allowed_values/owner", null).json().getJSONArray("owner");
		assertTrue(contains(owners, userId("globex-user")) && contains(owners, userId("acme-user")));
		// Once the project names Acme, a Globex owner is refused, while Acme and MSP users are
		// accepted.
		assertRefused(addProject("title", "x", "account", reference(acme), "owner", named("globex-user")), 4001, "owner");
		assertEquals(200, addProject("title", "x", "account", reference(acme), "owner", named("acme-user")).status());
		assertEquals(200, addProject("title", "x", "account", reference(acme), "owner", named("msp-user")).status());
	}

	@Test
	void projectsAreListedWithinTheCallersScope() throws Exception {
		long acmeProject = project("Acme scope", acme);
		long globexProject = project("Globex scope", globex);
		// Made through the legacy page with no account, so this project has no account mapping.
		long unmapped = call("GET", "/Project.do?submitaction=AddNew&title=Unmapped", null).json().getJSONObject("request").getJSONObject("ProjectForm").getLong("projectid");
		JSONArray all = call("GET", "/api/v3/projects", null).json().getJSONArray("projects");
		// Even the unrestricted listing leaves out the unmapped project.
		assertTrue(contains(all, acmeProject) && contains(all, globexProject) && !contains(all, unmapped));
		JSONArray technician = as("acme-tech", "GET", "/api/v3/projects", null).json().getJSONArray("projects");
		assertTrue(contains(technician, acmeProject) && !contains(technician, globexProject));
		// Another account's project reads as not found (404), not as forbidden.
		assertEquals(404, as("acme-tech", "GET", "/api/v3/projects/" + globexProject, null).status());
		// Membership of the project gives the technician access despite the account.
		execute("INSERT INTO ProjectMembers (PROJECTID, USERID) VALUES (?, ?)", globexProject, userId("acme-tech"));
		assertEquals(200, as("acme-tech", "GET", "/api/v3/projects/" + globexProject, null).status());
		// Deactivating Acme hides its projects from the technician; the finally block reactivates
		// it because later tests use the same account.
		execute("UPDATE AccountDefinition SET ISACTIVE = FALSE WHERE ORG_ID = ?", acme);
		try {
			assertFalse(contains(as("acme-tech", "GET", "/api/v3/projects", null).json().getJSONArray("projects"), acmeProject));
		} finally {
			execute("UPDATE AccountDefinition SET ISACTIVE = TRUE WHERE ORG_ID = ?", acme);
		}
	}

	@Test
	void historyIsListedByTheAccountsOfItsProjects() throws Exception {
		long acmeProject = project("Acme history", acme);
		long globexProject = project("Globex history", globex);
		// The update adds an UPDATE entry on top of the creation entry.
		call("PUT", "/api/v3/projects/" + acmeProject, wrap("project", fields("title", "Acme history 2")));
		JSONArray acmeEntries = call("GET", "/api/v3/project_histories" + listed(new JSONObject().put("search_criteria", new JSONArray()
				.put(new JSONObject().put("field", "account").put("condition", "is").put("values", new JSONArray().put(acme)))
				.put(new JSONObject().put("field", "operation").put("condition", "is").put("value", "UPDATE")))), null).json().getJSONArray("project_histories");
		assertTrue(acmeEntries.length() > 0);
		// Every returned entry must satisfy both criteria, the account and the operation.
		for (int i = 0; i < acmeEntries.length(); i++) {
			assertEquals(acme, mappedAccount(acmeEntries.getJSONObject(i).getJSONObject("project").getLong("id")));
			assertEquals("UPDATE", acmeEntries.getJSONObject(i).getString("operation"));
		}
		// The Acme project was created and then updated once, so it has two entries; the Globex
		// project was only created, so it has one.
		assertEquals(2, call("GET", "/api/v3/projects/" + acmeProject + "/history", null).json().getJSONArray("project_histories").length());
		assertEquals(1, call("GET", "/api/v3/projects/" + globexProject + "/history", null).json().getJSONArray("project_histories").length());
		// An unknown field in the criteria is rejected with 400; here the criteria is a single
		// object rather than an array.
		assertEquals(400, call("GET", "/api/v3/project_histories" + listed(new JSONObject().put("search_criteria",
				new JSONObject().put("field", "nothing").put("condition", "is").put("value", 1))), null).status());
	}

	@Test
	void templatesServeSomeOrAllAccounts() throws Exception {
		// With checkall set, no per-account mapping is stored even though an account is listed.
		long forAll = add("project_templates", "project_template", fields("name", "For all", "checkall", true, "associated_accounts", new JSONArray().put(reference(acme))));
		assertEquals(0, count("ProjectTempAccountMapping WHERE PROJECTTEMPLATEID = ?", forAll));
		assertTrue(call("GET", "/api/v3/project_templates/" + forAll, null).json().getJSONObject("project_template").getBoolean("checkall"));
		long acmeOnly = add("project_templates", "project_template", fields("name", "Acme only", "associated_accounts", new JSONArray().put(reference(acme))));
		long globexOnly = add("project_templates", "project_template", fields("name", "Globex only", "associated_accounts", new JSONArray().put(reference(globex))));
		assertFalse(call("GET", "/api/v3/project_templates/" + acmeOnly, null).json().getJSONObject("project_template").getBoolean("checkall"));
		JSONArray searched = call("GET", "/api/v3/project_templates" + listed(new JSONObject().put("search_criteria", new JSONObject()
				.put("field", "associated_accounts").put("condition", "is").put("values", new JSONArray().put(globex)))), null).json().getJSONArray("project_templates");
		// Searching by Globex returns the Globex-only template and the template for all accounts,
		// but not the Acme-only one.
		assertTrue(contains(searched, globexOnly) && contains(searched, forAll) && !contains(searched, acmeOnly));
		JSONArray technician = as("acme-tech", "GET", "/api/v3/project_templates", null).json().getJSONArray("project_templates");
		assertTrue(contains(technician, acmeOnly) && contains(technician, forAll) && !contains(technician, globexOnly));
		// A template of another account is forbidden (403), unlike projects, which read as not
		// found.
		assertEquals(403, as("acme-tech", "GET", "/api/v3/project_templates/" + globexOnly, null).status());
		// Switching to checkall removes the existing mappings, which opens the template to the
		// Acme technician.
		call("PUT", "/api/v3/project_templates/" + acmeOnly, wrap("project_template", fields("checkall", true)));
		assertEquals(0, count("ProjectTempAccountMapping WHERE PROJECTTEMPLATEID = ?", acmeOnly));
		assertEquals(200, as("acme-tech", "GET", "/api/v3/project_templates/" + acmeOnly, null).status());
	}

	private static long taskAccount(long taskId) throws Exception {
		// org.json's optJSONObject gives null when the task has no account, which is reported as
		// 0.
		JSONObject account = call("GET", "/api/v3/tasks/" + taskId, null).json().getJSONObject("task").optJSONObject("account");
		return account == null ? 0 : account.getLong("id");
	}

	@Test
	void tasksTakeTheAccountOfTheirRecord() throws Exception {
		long request = add("requests", "request", fields("subject", "Printer", "account", reference(acme)));
		long acmeProject = project("Acme tasks", acme);
		long globexProject = project("Globex tasks", globex);
		// The milestone hangs under the Globex project, so a task on it should take Globex through
		// the project.
		long milestone = call("POST", "/api/v3/projects/" + globexProject + "/milestones", wrap("milestone", fields("title", "Phase 1")))
				.json().getJSONObject("milestone").getLong("id");
		assertEquals(acme, taskAccount(add("tasks", "task", fields("title", "t", "associated_entity", "request", "request", reference(request)))));
		assertEquals(acme, taskAccount(add("tasks", "task", fields("title", "t", "associated_entity", "project", "project", reference(acmeProject)))));
		assertEquals(globex, taskAccount(add("tasks", "task", fields("title", "t", "associated_entity", "milestone", "milestone", reference(milestone)))));
		// This setting makes an account mandatory for tasks with no record; the finally block
		// deletes the whole category, so no later test sees it.
		execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('TaskSettings', 'GeneralTaskAccountMandatory', 'true')");
		try {
			// Refused with code 4012 against the account field.
			assertRefused(call("POST", "/api/v3/tasks", wrap("task", fields("title", "general"))), 4012, "account");
		} finally {
			execute("DELETE FROM GlobalConfig WHERE CATEGORY = 'TaskSettings'");
		}
		long general = add("tasks", "task", fields("title", "general", "account", reference(globex)));
		assertEquals(globex, taskAccount(general));
		// Clearing the account is accepted and removes the mapping row, so the task reads with no
		// account.
		assertEquals(200, call("PUT", "/api/v3/tasks/" + general, wrap("task", fields("account", JSONObject.NULL))).status());
		assertEquals(0, count("TaskAccountMapping WHERE TASKID = ?", general));
		assertEquals(0, taskAccount(general));
	}

	@Test
	void aTaskWithoutAccountIsGivenOne() throws Exception {
		// Created with no account, then given one by update.
		long general = add("tasks", "task", fields("title", "general"));
		assertEquals(200, call("PUT", "/api/v3/tasks/" + general, wrap("task", fields("account", reference(acme)))).status());
		assertEquals(acme, taskAccount(general));
	}

	@Test
	void theProjectPageWorksInTheAccount() throws Exception {
		// persistentAccountId asks the page to create the project in Acme.
		JSONObject page = call("GET", "/Project.do?submitaction=AddNew&title=Paged&persistentAccountId=" + acme, null).json();
		long paged = page.getJSONObject("request").getJSONObject("ProjectForm").getLong("projectid");
		assertEquals(acme, mappedAccount(paged));
		// The account is also put into the session under both workflow keys, and its name into the
		// request.
		assertEquals(String.valueOf(acme), page.getJSONObject("session").getString("WF_ACCOUNTID"));
		assertEquals(String.valueOf(acme), page.getJSONObject("session").getString("WF_PROJECTREQUEST_ACCOUNTID"));
		assertEquals("Acme", page.getJSONObject("request").getString("ProjectAccountName"));
		// A Globex requester asking for Acme still gets a project in Globex, the requester's own
		// account.
		JSONObject requesters = as("globex-user", "GET", "/Project.do?submitaction=AddNew&title=Mine&persistentAccountId=" + acme, null).json();
		assertEquals(globex, mappedAccount(requesters.getJSONObject("request").getJSONObject("ProjectForm").getLong("projectid")));
		// Without the parameter, the project stays unmapped and no account name is set.
		JSONObject unmapped = call("GET", "/Project.do?submitaction=AddNew&title=Nowhere", null).json();
		assertEquals(0, mappedAccount(unmapped.getJSONObject("request").getJSONObject("ProjectForm").getLong("projectid")));
		assertFalse(unmapped.getJSONObject("request").has("ProjectAccountName"));
		// Viewing a mapped project fills the form's accountId and the session key.
		JSONObject viewed = call("GET", "/Project.do?submitaction=ViewProject&projectid=" + paged, null).json();
		assertEquals(acme, viewed.getJSONObject("request").getJSONObject("ProjectForm").getLong("accountId"));
		assertEquals(String.valueOf(acme), viewed.getJSONObject("session").getString("WF_PROJECTREQUEST_ACCOUNTID"));
		// For a requester, a new project starts in the requester's own account; for a technician
		// no account is put into the session.
		assertEquals(String.valueOf(globex), as("globex-user", "GET", "/Project.do?submitaction=NewProject", null).json().getJSONObject("session").getString("WF_ACCOUNTID"));
		assertFalse(as("acme-tech", "GET", "/Project.do?submitaction=NewProject", null).json().getJSONObject("session").has("WF_ACCOUNTID"));
	}

	/**
	 * Runs a select of all SDUser columns under the given criteria and collects each row's USERID,
	 * so a criteria object can be checked by the users it admits.
	 */
	private static List<Long> users(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.setCriteria(criteria);
		List<Long> ids = new ArrayList<>();
		DataAccessUtil.getInstance().get(query).getRows("SDUser").forEachRemaining(row -> ids.add(row.getLong("USERID")));
		return ids;
	}

	@Test
	void projectUtilKeepsToTheAccount() throws Exception {
		long acmeProject = project("Acme titles", acme);
		long globexProject = project("Globex titles", globex);
		// Puts a user and Acme on the thread; the after-each hook removes both.
		MDHThreadLocal.setUserId(userId("admin-authtoken"));
		AccountUtil.getInstance().setThreadLocalAccount(acme);
		// Titles are limited to the thread's account, so the Globex project is missing.
		Map<Long, String> titles = ProjectUtil.getInstance().getProjectTitleMap(null, new HashMap(), null, null);
		assertTrue(titles.containsKey(acmeProject) && !titles.containsKey(globexProject));
		assertEquals(acme, ((MSPProjectForm) ProjectUtil.getInstance().getProjectForm(acmeProject)).getAccountId());
		// Allowed members are Acme users plus MSP users, with no Globex user.
		List<Long> members = users(((MSPProjectUtil) ProjectUtil.getInstance()).getAllowedProjectMembersCriteria(acmeProject));
		assertTrue(members.contains(userId("acme-user")) && members.contains(userId("msp-user")) && !members.contains(userId("globex-user")));
	}

	@Test
	void projectConfigUtilKeepsToTheProjectsAccount() throws Exception {
		long acmeProject = project("Acme config", acme);
		long globexProject = project("Globex config", globex);
		long mspProject = project("MSP config", msp);
		MSPProjectConfigUtilStub config = (MSPProjectConfigUtilStub) ProjectConfigUtil.getInstance();
		long tech = userId("acme-tech");
		// For an Acme project, the technician is offered exactly Acme's two sites.
		assertEquals(java.util.Set.of(acmeHQ, acmeBranch), config.getSitesForTechnicians(acmeProject, tech).keySet());
		AccountUtil.getInstance().setThreadLocalAccount(globex);
		// With no project and Globex on the thread, the Acme technician gets no sites, while the
		// admin gets Globex HQ.
		assertTrue(config.getSitesForTechnicians(null, tech).isEmpty());
		assertTrue(config.getSitesForTechnicians(null, userId("admin-authtoken")).containsKey(globexHQ));
		Map sites = new HashMap();
		// The method adds into the map passed in; an Acme requester gets nothing for a Globex
		// project and both Acme sites for an Acme project.
		config.getAllSitesForRequesters(sites, globexProject, userId("acme-user"));
		assertTrue(sites.isEmpty());
		config.getAllSitesForRequesters(sites, acmeProject, userId("acme-user"));
		assertTrue(sites.containsKey(acmeHQ) && sites.containsKey(acmeBranch));
		// Cleared so the admin's result is not mixed with the Acme sites just added.
		sites.clear();
		config.getAllSitesForRequesters(sites, globexProject, userId("admin-authtoken"));
		assertTrue(sites.isEmpty());

		// The Acme technician may not create associations for a Globex project, so it is checked
		// under that user before switching to the admin.
		MDHThreadLocal.setUserId(tech);
		assertEquals(false, config.getProjectAssociationDetailsMap(globexProject).get("canShowCreateAssociations"));
		MDHThreadLocal.setUserId(userId("admin-authtoken"));
		HashMap<String, Object> details = config.getProjectAssociationDetailsMap(globexProject);
		// Both URL fragments carry the project's account, Globex here.
		assertEquals("&persistentAccountId=" + globex + "&persistAccountID=false", details.get("newChangeURLPersistentAccount"));
		assertEquals("&WF_PROJECTREQUEST_ACCOUNTID=" + globex, details.get("existingRequestsURLPersistentAccount"));

		// This row is not removed afterwards, so the technician stays a portal technician for
		// later tests.
		execute("INSERT INTO PortalTechnicians (USERID) VALUES (?)", tech);
		// Role users of an Acme project are the Acme requester and the portal technician; those of
		// an MSP project are the admin and the MSP requester.
		assertEquals(java.util.Set.of(userId("acme-user"), tech), new java.util.HashSet<>(roleUsers(config, acmeProject)));
		assertEquals(java.util.Set.of(userId("admin-authtoken"), userId("msp-user")), new java.util.HashSet<>(roleUsers(config, mspProject)));
	}

	/**
	 * Builds a select of all AaaUser columns, lets the config utility turn a base criterion on
	 * API_KEY into criteria for the project's roles, sets those on the query and collects each
	 * USER_ID.
	 */
	private static List<Long> roleUsers(MSPProjectConfigUtilStub config, long projectId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(config.handleBaseSQLAndProjectroleCriteriaForMSP(query,
				new Criteria(Column.getColumn("AaaUser", "API_KEY"), null, QueryConstants.NOT_EQUAL), projectId));
		List<Long> ids = new ArrayList<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); rows.hasNext(); ) {
			ids.add(rows.next().getLong("USER_ID"));
		}
		return ids;
	}

	@Test
	void importedProjectsTakeTheirAccountByName() throws Exception {
		// Records are answered in order, one result each; the account names differ in case from
		// the stored names ("acme", "GLOBEX").
		JSONArray results = call("POST", "/import/project", new JSONObject().put("records", new JSONArray()
				.put(fields("title", "Imported", "account", named("acme"), "owner", named("acme-user")))
				.put(fields("title", "Without account"))
				.put(fields("title", "Imported too", "account", named("GLOBEX"))))).json().getJSONArray("results");
		assertEquals(acme, mappedAccount(results.getJSONObject(0).getJSONObject("project").getLong("id")));
		// The record with no account fails without stopping the records after it.
		assertEquals("failed", results.getJSONObject(1).getString("status"));
		assertEquals(globex, mappedAccount(results.getJSONObject(2).getJSONObject("project").getLong("id")));
		// An owner from another account makes the record fail.
		assertEquals("failed", call("POST", "/import/project", new JSONObject().put("records", new JSONArray()
				.put(fields("title", "Wrong owner", "account", named("acme"), "owner", named("globex-user"))))).json()
				.getJSONArray("results").getJSONObject(0).getString("status"));
		// A name with no account behind it looks up as null.
		assertNull(AccountUtil.getInstance().getMSPAccountIdLowerCase("nobody"));
	}
}
