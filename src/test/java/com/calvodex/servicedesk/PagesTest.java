/*
 * Checks the server's page handlers, reached with page(key, path, params...) on .do paths,
 * together with requests made through the v3 API. One @BeforeAll step creates two accounts with
 * one site each and an Acme user with no role, and these ids are shared by all tests. The tests
 * cover the dashboard site filter remembered per account, custom triggers and the triggers a
 * request selects, custom menus and the menus offered to a request, and surveys. For surveys they
 * check account mappings, templates, reports, send rules and sign-in. Answers are page bodies
 * parsed as JSON, and several checks count rows in the database. Triggers, menus and surveys made
 * in one test are not removed, so they stay for later tests.
 */
package com.calvodex.servicedesk;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pages: dashboard site filter, request custom triggers and menus, surveys. */
class PagesTest extends ServerTestSupport {
	/**
	 * The page paths for custom triggers, custom menus and surveys.
	 */
	private static final String AUTO = "/RequestExternalAutoAction.do", MENU = "/RequestExternalMenuAction.do", SURVEY = "/SurveyView.do";
	private static long acme, globex, acmeSite, globexSite;

	@BeforeAll
	static void data() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		acmeSite = addSite("Acme HQ", acme);
		globexSite = addSite("Globex HQ", globex);
		// A null role is passed, so this user has whatever the support code gives a user without
		// one.
		addUser("acme-tech", null, acme);
	}

	/**
	 * Reads the siteID the dashboard puts in its request object; params are name and value pairs.
	 */
	private static String dashboard(String key, Object... params) throws Exception {
		return new JSONObject(page(key, "/DashBoard.do", params)).getJSONObject("request").getString("siteID");
	}

	@Test
	void theDashboardKeepsTheSiteFilterInTheAccount() throws Exception {
		// A site chosen by the admin is kept for the next call without a siteID, and choosing the
		// Acme account then gives "0".
		assertEquals(String.valueOf(globexSite), dashboard(ADMIN_KEY, "siteID", globexSite));
		assertEquals(String.valueOf(globexSite), dashboard(ADMIN_KEY));
		assertEquals("0", dashboard(ADMIN_KEY, "persistentAccountId", acme));
		// The Acme user picking a Globex site then switching to Acme gives "-2", while picking the
		// Acme site keeps that site.
		dashboard("acme-tech", "siteID", globexSite);
		assertEquals("-2", dashboard("acme-tech", "persistentAccountId", acme));
		dashboard("acme-tech", "siteID", acmeSite);
		assertEquals(String.valueOf(acmeSite), dashboard("acme-tech", "persistentAccountId", acme));
	}

	/**
	 * Accounts are ids joined by "#----#" and an empty string makes a global trigger; each trigger
	 * adds a note when the subject contains the given text and answers with its action_id.
	 */
	private static long trigger(String name, String subject, String accounts) throws Exception {
		return new JSONObject(page(ADMIN_KEY, AUTO, "method", "saveAutoAction", "name", name, "accounts", accounts, "actions", "[{\"type\":\"note\"}]",
				"criteria", "[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"" + subject + "\"}]")).getLong("action_id");
	}

	private static List<Object> triggerNames(String method) throws Exception {
		// The trigger list comes as a JSON string inside the request object, so it is parsed again
		// before the names are taken.
		JSONArray triggers = new JSONArray(new JSONObject(page(ADMIN_KEY, AUTO, "method", method)).getJSONObject("request").getString("triggers"));
		return triggers.toList().stream().map(t -> (Object) ((java.util.Map<?, ?>) t).get("name")).toList();
	}

	@Test
	void customTriggersAreSavedListedOrderedAndDeleted() throws Exception {
		long first = trigger("First", "zzz", acme + "#----#" + globex), second = trigger("Second", "zzz", "");
		JSONObject edit = new JSONObject(page(ADMIN_KEY, AUTO, "method", "editAutoAction", "action_id", first));
		assertFalse(edit.getJSONArray("accounts").getJSONObject(0).getBoolean("isGlobal"));
		assertEquals(acme + "#----#" + globex, edit.getJSONArray("accounts").getJSONObject(0).getString("selectedAccountIds"));
		assertTrue(new JSONObject(page(ADMIN_KEY, AUTO, "method", "editAutoAction", "action_id", second)).getJSONArray("accounts").getJSONObject(0).getBoolean("isGlobal"));
		List<Object> listed = triggerNames("getAutoActionListView");
		// Both list methods must give the same names in the same order, with First before Second.
		assertTrue(listed.indexOf("First") < listed.indexOf("Second") && listed.equals(triggerNames("loadActionListPage")));
		// The new order is a comma-separated list of action ids.
		page(ADMIN_KEY, AUTO, "method", "saveReOrderActions", "order", second + "," + first);
		listed = triggerNames("organizeActions");
		assertTrue(listed.indexOf("Second") < listed.indexOf("First"));
		assertFalse(new JSONObject(page(ADMIN_KEY, AUTO, "method", "enableDisableAction", "action_id", first, "enable", "false")).getBoolean("is_enabled"));
		// The actions saved with the trigger come back unchanged.
		assertEquals("note", new JSONArray(page(ADMIN_KEY, AUTO, "method", "getTriggerActionData", "action_id", first)).getJSONObject(0).getString("type"));
		page(ADMIN_KEY, AUTO, "method", "deleteAutoAction", "action_id", first);
		assertFalse(triggerNames("getAutoActionListView").contains("First"));
		// Deleting a trigger also removes its account mapping rows.
		assertEquals(0, count("Rule_ActionsAccountMapping WHERE RULE_ID = ?", first));
		assertTrue(page(ADMIN_KEY, AUTO, "method", "noSuchHandler").contains("No such handler"));
	}

	@Test
	void criteriaValuesAreNamed() throws Exception {
		// Criterion 6 takes site ids and names them as "site [ account ]" in the order given,
		// criterion 201 returns names for its values, and criterion 5 with "2" returns nothing.
		assertEquals(List.of("Globex HQ [ Globex ]", "Acme HQ [ Acme ]"),
				new JSONArray(page(ADMIN_KEY, AUTO, "method", "getAutoActionCritVals", "criteria", 6, "values", globexSite + "," + acmeSite)).toList());
		assertEquals(List.of("Approved", "Pending Approval"), new JSONArray(page(ADMIN_KEY, AUTO, "method", "getAutoActionCritVals", "criteria", 201, "values", "2,1")).toList());
		assertEquals(0, new JSONArray(page(ADMIN_KEY, AUTO, "method", "getAutoActionCritVals", "criteria", 5, "values", "2")).length());
	}

	/**
	 * The admin is always the requester; account and site are added only when given.
	 */
	private static long request(String subject, Long account, Long site) throws Exception {
		JSONObject fields = new JSONObject().put("subject", subject).put("requester", reference(userId(ADMIN_KEY)));
		if (account != null) {
			fields.put("account", reference(account));
		}
		if (site != null) {
			fields.put("site", reference(site));
		}
		return add("requests", "request", fields);
	}

	/**
	 * Counts TRIGGER history rows whose description is the trigger name, so 1 means the trigger
	 * fired once on that request.
	 */
	private static long selected(long requestId, String trigger) throws Exception {
		return count("WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'TRIGGER' AND DESCRIPTION = ?", requestId, trigger);
	}

	@Test
	void aRequestSelectsTheTriggersOfItsAccount() throws Exception {
		trigger("Acme printers", "printer", String.valueOf(acme));
		trigger("Globex printers", "printer", String.valueOf(globex));
		trigger("All printers", "printer", "");
		long acmeRequest = request("printer down", acme, acmeSite);
		assertEquals(1, selected(acmeRequest, "Acme printers"));
		assertEquals(1, selected(acmeRequest, "All printers"));
		assertEquals(0, selected(acmeRequest, "Globex printers"));
		// A trigger saved after the request exists fires when the request is updated.
		trigger("Acme printers again", "printer", String.valueOf(acme));
		call("PUT", "/api/v3/requests/" + acmeRequest, wrap("request", new JSONObject().put("subject", "printer jammed")));
		assertEquals(1, selected(acmeRequest, "Acme printers again"));
		long siteless = request("printer smoke", null, null);
		// A request with no account or site is expected to select the Globex trigger.
		assertEquals(1, selected(siteless, "Globex printers"));
		// A subject without "printer" selects none of the printer triggers.
		assertEquals(0, selected(request("scanner", acme, acmeSite), "Acme printers"));
	}

	/**
	 * accountId is an Object so an empty string can be sent for a menu with no account.
	 */
	private static long menu(String name, Object accountId, String type) throws Exception {
		return new JSONObject(page(ADMIN_KEY, MENU, "method", "saveMenu", "name", name, "accountid", accountId, "type", type)).getLong("menu_id");
	}

	private static JSONArray menus() throws Exception {
		return new JSONArray(new JSONObject(page(ADMIN_KEY, MENU, "method", "getMenuActionListView")).getJSONObject("request").getString("menus"));
	}

	@Test
	void customMenusAreSavedWithTheirAccountTemplatesAndRoles() throws Exception {
		long mapped = menu("Reboot", acme, "Webhook");
		long function = menu("Custom function", "", "Function");
		// The list shows the account of a mapped Webhook menu but leaves out the Function menu.
		assertTrue(menus().toString().contains("\"accountid\":" + acme) && !menus().toString().contains("Custom function"));
		assertEquals(menus().toString(), new JSONObject(page(ADMIN_KEY, MENU, "method", "loadMenuListPage")).getJSONObject("request").getString("menus"));
		assertEquals(acme, new JSONObject(page(ADMIN_KEY, MENU, "method", "editMenu", "menu_id", mapped)).getLong("accountid"));
		assertFalse(new JSONObject(page(ADMIN_KEY, MENU, "method", "enableDisableMenu", "menu_id", mapped, "enable", "false")).getBoolean("is_enabled"));
		long template = add("request_templates", "request_template", new JSONObject().put("name", "Hardware"));
		// Linking a template answers the templates list with the chosen one selected, while a menu
		// with none linked shows templates unselected.
		assertTrue(new JSONArray(page(ADMIN_KEY, MENU, "method", "updateTemplateForMenu", "menu_id", mapped, "templates", template)).getJSONObject(0).getBoolean("selected"));
		assertTrue(new JSONArray(page(ADMIN_KEY, MENU, "method", "getTemplates", "menu_id", function)).toString().contains("\"selected\":false"));
		String roles = page(ADMIN_KEY, MENU, "method", "getMenuRoles");
		// Menu roles include SDAdmin but none of the three account roles.
		assertTrue(roles.contains("SDAdmin") && !roles.contains("SDAccountManager") && !roles.contains("SDPointOfContact") && !roles.contains("SDGuest"));
		page(ADMIN_KEY, MENU, "method", "deleteMenu", "menu_id", mapped);
		assertFalse(menus().toString().contains("Reboot"));
	}

	@Test
	void aRequestIsOfferedTheMenusOfItsAccount() throws Exception {
		menu("Acme only", acme, "Webhook");
		menu("Everyone", "", "Webhook");
		String globexMenus = page(ADMIN_KEY, MENU, "method", "getRequestMenus", "workorderId", request("menus", globex, globexSite));
		assertTrue(globexMenus.contains("Everyone") && !globexMenus.contains("Acme only"));
		assertTrue(page(ADMIN_KEY, MENU, "method", "getRequestMenus", "workorderId", request("menus", acme, acmeSite)).contains("Acme only"));
	}

	/**
	 * Builds survey or template data named Satisfaction with one account_data entry holding the
	 * joined account ids.
	 */
	private static JSONObject accounts(String list) {
		return new JSONObject().put("name", "Satisfaction").put("account_data", new JSONArray().put(new JSONObject().put("accountsList", list)));
	}

	private static long survey(String accountsList) throws Exception {
		return new JSONObject(page(ADMIN_KEY, SURVEY, "method", "addSurvey", "surveyData", accounts(accountsList))).getLong("survey_id");
	}

	/**
	 * Starts a survey by setting status 1 with an empty account list.
	 */
	private static void start(long surveyId) throws Exception {
		page(ADMIN_KEY, SURVEY, "method", "updateSurvey", "surveyId", surveyId, "status", 1, "surveyData", accounts(""));
	}

	@Test
	void surveysAndTemplatesAreMappedToAccounts() throws Exception {
		// Two account ids give two mapping rows, for the survey and likewise for a template.
		long surveyId = survey(acme + "#----#" + globex);
		assertEquals(2, count("SurveyAccMapping WHERE SURVEYID = ?", surveyId));
		long template = new JSONObject(page(ADMIN_KEY, SURVEY, "method", "addTemplate", "templateData", accounts(acme + "#----#" + globex))).getLong("template_id");
		assertEquals(2, count("SurveyTempAccMapping WHERE TEMPLATEID = ?", template));
		// Updating with only Acme leaves one mapping, sets status 1 and writes one history row.
		page(ADMIN_KEY, SURVEY, "method", "updateSurvey", "surveyId", surveyId, "status", 1, "surveyData", accounts(String.valueOf(acme)));
		assertEquals(1, count("SurveyAccMapping WHERE SURVEYID = ? AND ACCOUNTID = ?", surveyId, acme));
		assertEquals(1, count("SurveyDefinition WHERE SURVEYID = ? AND STATUSID = 1", surveyId));
		assertEquals(1, count("SurveyHistory WHERE SURVEYID = ?", surveyId));
		// An empty account list stores no mapping rows.
		assertEquals(0, count("SurveyAccMapping WHERE SURVEYID = ?", survey("")));
	}

	private static JSONObject template(String groupId, String accountsList) throws Exception {
		// group_id is sent as a string and changes what loadTemplate returns for each account.
		long template = new JSONObject(page(ADMIN_KEY, SURVEY, "method", "addTemplate", "templateData", accounts(accountsList).put("group_id", groupId))).getLong("template_id");
		return new JSONObject(page(ADMIN_KEY, SURVEY, "method", "loadTemplate", "templateId", template));
	}

	@Test
	void aTemplateIsLoadedWithItsAccountsGroupsOrCriteriaValues() throws Exception {
		add("user_groups", "user_group", new JSONObject().put("name", "Desk").put("account", reference(acme)));
		JSONObject grouped = template("4", String.valueOf(acme)).getJSONArray("accountData").getJSONObject(0);
		// With group "4" the Acme entry lists its user groups as "group, account", here "Desk,
		// Acme".
		assertEquals("Desk, Acme", grouped.getJSONArray("mspUserGroups").getJSONObject(0).getString("text"));
		// With group "1" the entry lists criteria values, here the account name.
		JSONObject criteria = template("1", String.valueOf(globex)).getJSONArray("accountData").getJSONObject(0);
		assertEquals("Globex", criteria.getJSONArray("mspCriteriaValues").getJSONObject(0).getString("text"));
		// An empty account list loads as global and keeps the template name.
		JSONObject global = template("4", "");
		assertTrue(global.getJSONArray("accountData").getJSONObject(0).getBoolean("isGlobal") && global.getString("name").equals("Satisfaction"));
	}

	private static long close(long requestId) throws Exception {
		// The status id of "Closed" is looked up through HdServiceDeskUtil rather than written as
		// a number.
		call("PUT", "/api/v3/requests/" + requestId, wrap("request", new JSONObject().put("status", new JSONObject().put("id", com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getStatusID("Closed")))));
		return requestId;
	}

	private static JSONObject report(String method, String key, Object accountId, JSONObject data) throws Exception {
		// The page body is kept as a string under "page" because the chart answers an object and
		// the response view an array.
		return new JSONObject().put("page", page(key, SURVEY, "method", method, "persistentAccountId", accountId, "reportData", data));
	}

	@Test
	void reportsKeepToTheResponsesOfTheAccounts() throws Exception {
		long surveyId = survey("");
		start(surveyId);
		long acmeRequest = close(request("report", acme, acmeSite)), globexRequest = close(request("report", globex, globexSite));
		// Reports ask for responses to one survey limited to the Acme account, so only the Acme
		// request counts.
		JSONObject data = new JSONObject().put("surveyId", surveyId).put("techIDs", new JSONArray()).put("account_data", new JSONArray().put(new JSONObject().put("accountsList", String.valueOf(acme))));
		JSONObject chart = new JSONObject(report("reportChart", ADMIN_KEY, 0, data).getString("page")).getJSONObject("request");
		assertEquals(1, new JSONObject(chart.getString("report")).getInt("responses"));
		JSONArray view = new JSONArray(report("responseView", ADMIN_KEY, 0, data).getString("page"));
		assertEquals(acmeRequest, view.getJSONObject(0).getLong("request_id"));
		assertEquals(acme, view.getJSONObject(0).getLong("account_id"));
		// With globalReport set, persistentAccountId selects the account: Globex gives only the
		// Globex response and 0 gives both.
		data.put("globalReport", true);
		JSONArray global = new JSONArray(report("responseView", ADMIN_KEY, globex, data).getString("page"));
		assertEquals(1, global.length());
		assertEquals(globexRequest, global.getJSONObject(0).getLong("request_id"));
		assertEquals(2, new JSONArray(report("responseView", ADMIN_KEY, 0, data).getString("page")).length());
	}

	private static String rule(long surveyId, JSONArray ruleData) throws Exception {
		return page(ADMIN_KEY, SURVEY, "method", "saveSurveyRule", "surveyId", surveyId, "ruleData", ruleData);
	}

	private static long responses(long surveyId, long requestId) throws Exception {
		// Counts responses of the survey joined to the given request, which shows whether closing
		// it sent the survey.
		return count("Survey_Response_Main r JOIN SurveyResponseRequestMapping m ON r.RESPONSEID = m.RESPONSEID WHERE r.SURVEYID = ? AND m.WORKORDERID = ?", surveyId, requestId);
	}

	@Test
	void aClosedRequestGetsTheSurveyItsRuleSelects() throws Exception {
		long surveyId = survey("");
		start(surveyId);
		// Property 600 with Acme's id sends the survey only for Acme requests, and the saved rule
		// comes back with the property as a string.
		JSONArray shown = new JSONArray(rule(surveyId, new JSONArray().put(new JSONObject().put("property", 600).put("values", new JSONArray().put(acme)))));
		assertEquals("600", shown.getJSONObject(0).getString("property"));
		assertEquals(String.valueOf(acme), shown.getJSONObject(0).getJSONArray("values").getJSONObject(0).getString("id"));
		assertEquals(0, responses(surveyId, close(request("rule", globex, globexSite))));
		assertEquals(1, responses(surveyId, close(request("rule", acme, acmeSite))));
		// Property 200 with "true" is shown as "Yes", and no survey is sent until Acme has a point
		// of contact.
		JSONArray poc = new JSONArray(rule(surveyId, new JSONArray().put(new JSONObject().put("property", 200).put("values", "true"))));
		assertEquals("Yes", poc.getJSONObject(0).getJSONArray("values").getJSONObject(0).getString("text"));
		assertEquals(0, responses(surveyId, close(request("no contact", acme, acmeSite))));
		// Sets the admin as Acme's point of contact directly in the database.
		execute("UPDATE AccountDefinition SET POCID = ? WHERE ORG_ID = ?", userId(ADMIN_KEY), acme);
		assertEquals(1, responses(surveyId, close(request("contact", acme, acmeSite))));
	}

	@Test
	void aSurveyOfAnAccountIsSentOnlyOnItsRequests() throws Exception {
		long surveyId = survey("");
		// The survey is started for Globex only, so an Acme request closed afterwards gets no
		// response row.
		page(ADMIN_KEY, SURVEY, "method", "updateSurvey", "surveyId", surveyId, "status", 1, "surveyData", accounts(String.valueOf(globex)));
		assertEquals(0, responses(surveyId, close(request("elsewhere", acme, acmeSite))));
		assertEquals(1, responses(surveyId, close(request("its own", globex, globexSite))));
	}

	@Test
	void anUnknownRulePropertyIsRefused() throws Exception {
		assertTrue(rule(survey(""), new JSONArray().put(new JSONObject().put("property", 999).put("values", "1"))).contains("Unknown rule property"));
	}

	private static String link(long requestId) throws Exception {
		// Takes the link of the newest response for the request; the request id is a long joined
		// into the SQL.
		return String.valueOf(com.adventnet.db.api.RelationalAPI.getInstance().getOneValue("SELECT r.SURVEYLINK FROM Survey_Response_Main r JOIN SurveyResponseRequestMapping m "
				+ "ON r.RESPONSEID = m.RESPONSEID WHERE m.WORKORDERID = " + requestId + " ORDER BY r.RESPONSEID DESC LIMIT 1"));
	}

	private static JSONObject fill(String key, String link) throws Exception {
		// The link is cut to its path by removing scheme, host and query, and the responseId is
		// taken from after "responseId="; a null key fills the survey as an anonymous caller.
		return new JSONObject(page(key, link.replaceAll("^http://[^/]+|\\?.*", ""), "responseId", link.replaceAll(".*responseId=", ""), "answers", "good")).getJSONObject("request");
	}

	@Test
	void aSurveyNeedingSignInIsFilledOnlyByItsRequester() throws Exception {
		start(survey(""));
		String open = link(close(request("open", acme, acmeSite)));
		// Without sign-in the link is a public .sd page and a caller with no key can save answers.
		assertTrue(open.matches("http://localhost:\\d+/sd/SurveyDetails.sd\\?responseId=\\d+"));
		assertTrue(fill(null, open).has("saved"));
		assertTrue(link(close(request("no account", null, null))).matches("http://localhost:\\d+/sd/SurveyDetails.sd.*"));
		// The finally block turns the setting back off so later surveys get public links again.
		page(ADMIN_KEY, SURVEY, "method", "saveSurveySettings", "requiresLogin", true);
		try {
			String signIn = link(close(request("sign in", acme, acmeSite)));
			// With sign-in required the link points to the .do page, which tells anonymous callers
			// to sign in and refuses users other than the requester without storing answers.
			assertTrue(signIn.matches("http://localhost:\\d+/SurveyDetails.do\\?responseId=\\d+"));
			assertEquals("Please sign in to fill in this survey", fill(null, signIn).getString("message"));
			assertEquals("This survey link was sent to another user", fill("acme-tech", signIn).getString("message"));
			assertEquals(0, count("Survey_Response_Main WHERE ANSWERS IS NOT NULL AND SURVEYLINK = ?", signIn));
			assertTrue(fill(ADMIN_KEY, signIn).has("saved"));
		} finally {
			page(ADMIN_KEY, SURVEY, "method", "saveSurveySettings", "requiresLogin", false);
		}
	}
}
