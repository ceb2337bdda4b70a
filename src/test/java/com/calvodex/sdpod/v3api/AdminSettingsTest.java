/*
 * Checks through the v3 API of a running server how categories, service categories, channels, form
 * rules, notification templates, topic groups, users and technicians keep to accounts. Each test
 * makes its own accounts and records through the inherited helpers. It then checks API answers, or
 * counts database rows with SQL fragments. The private helpers build the input_data query, collect
 * one key from a returned array, build a single "is" search criterion, and write sign-in keys and
 * role grants straight to the database so later calls can act as a given user. Record names carry
 * a per-test prefix such as AV- or SC-, which keeps the membership checks apart from rows other
 * tests add.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Categories, service categories, channels, rules, notification templates, topic groups and users, through the started server. */
class AdminSettingsTest extends ServerTestSupport {

	/**
	 * The JSON input is URL-encoded as UTF-8 and sent as the only query parameter, input_data; a
	 * null input sends the bare path. The key and account id go on to call, so a test can act as a
	 * chosen user and, with a non-null accountId, under a chosen account.
	 */
	private static Answer get(String path, JSONObject input, String key, Long accountId) throws Exception {
		String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
		return call("GET", path + query, null, key, accountId);
	}

	/** The values of the key in the answer's array. */
	private static Set<Object> values(Answer answer, String array, String key) {
		// A HashSet drops order and duplicates, so callers can only test membership. Values keep
		// the type the JSON parser gave them, so small numeric ids come back as Integer, which is
		// why callers compare against (int) casts of their long ids.
		Set<Object> values = new HashSet<>();
		answer.json().getJSONArray(array).forEach(item -> values.add(((JSONObject) item).get(key)));
		return values;
	}

	/**
	 * For example, search("type", "X") gives
	 * {"list_info":{"search_criteria":[{"field":"type","condition":"is","value":"X"}]}}, which get
	 * then URL-encodes.
	 */
	private static JSONObject search(String field, Object value) {
		return new JSONObject().put("list_info", new JSONObject().put("search_criteria",
				new JSONArray().put(new JSONObject().put("field", field).put("condition", "is").put("value", value))));
	}

	/**
	 * With a null accountId only the name is sent. Otherwise all_accounts is sent as false
	 * together with the one account; the tests below rely on that pair to make a record
	 * account-scoped.
	 */
	private static long addNamed(String plural, String entity, String name, Long accountId) throws Exception {
		JSONObject fields = new JSONObject().put("name", name);
		if (accountId != null) {
			fields.put("all_accounts", false).put("associated_accounts", refs(accountId));
		}
		return add(plural, entity, fields);
	}

	/**
	 * Takes zero or more account ids and sends them all as associated_accounts, with no
	 * all_accounts flag.
	 */
	private static long addTechnician(String name, long... accounts) throws Exception {
		return add("technicians", "technician", new JSONObject().put("name", name).put("associated_accounts", refs(accounts)));
	}

	/** The user's sign-in key, set in the database (no API hands out keys). */
	private static String keyOf(long userId) throws Exception {
		// The key is built from the id alone, so calling this again for the same user rewrites the
		// same value and returns the same key.
		execute("UPDATE AaaUser SET API_KEY = ? WHERE USER_ID = ?", "key-" + userId, userId);
		return "key-" + userId;
	}

	private static void grant(long userId, String role) throws Exception {
		// INSERT ... SELECT adds one row per role with a matching name, so a role name that
		// matches nothing silently grants nothing.
		execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", userId, role);
	}

	@Test
	void categoryAccountsFollowAllAccounts() throws Exception {
		long acme = addAccount("Cat Acme");
		// A SQL fragment for count(), with the category id as its one parameter.
		String mappings = "CategoryAccountMapping WHERE CATEGORYID = ?";
		long scoped = addNamed("categories", "category", "Printers", acme);
		assertEquals(1, count(mappings, scoped));
		assertFalse(call("GET", "/api/v3/categories/" + scoped, null).json().getJSONObject("category").getBoolean("all_accounts"));
		// Accounts sent without all_accounts set to false write no mapping row, so this category
		// stays open to every account.
		long open = add("categories", "category", new JSONObject().put("name", "Network").put("associated_accounts", refs(acme)));
		assertEquals(0, count(mappings, open));
		// A PUT that carries only the name keeps the existing mapping row.
		call("PUT", "/api/v3/categories/" + scoped, wrap("category", new JSONObject().put("name", "Printers 2")));
		assertEquals(1, count(mappings, scoped));
		// Switching to all accounts removes the mapping row.
		call("PUT", "/api/v3/categories/" + scoped, wrap("category", new JSONObject().put("all_accounts", true)));
		assertEquals(0, count(mappings, scoped));
		// Restricting the open category writes its mapping row.
		call("PUT", "/api/v3/categories/" + open, wrap("category", new JSONObject().put("all_accounts", false).put("associated_accounts", refs(acme))));
		assertEquals(1, count(mappings, open));
		JSONArray listed = call("GET", "/api/v3/categories", null).json().getJSONArray("categories");
		// The shared list also holds other tests' categories, so only these two are checked. After
		// the PUTs above, scoped is open to all accounts and open is restricted, so all_accounts
		// must be true only for scoped.
		for (int i = 0; i < listed.length(); i++) {
			JSONObject category = listed.getJSONObject(i);
			if (category.getLong("id") == open || category.getLong("id") == scoped) {
				assertEquals(category.getLong("id") == scoped, category.getBoolean("all_accounts"));
			}
		}
	}

	@Test
	void categorySearchOnAccountsKeepsUnmappedCategories() throws Exception {
		long acme = addAccount("Search Acme");
		long globex = addAccount("Search Globex");
		addNamed("categories", "category", "S-Acme", acme);
		addNamed("categories", "category", "S-Globex", globex);
		add("categories", "category", new JSONObject().put("name", "S-All"));
		// A search by account id returns that account's category together with the unmapped one,
		// but not another account's category.
		Set<Object> ofAcme = values(get("/api/v3/categories", search("associated_accounts", acme), ADMIN_KEY, null), "categories", "name");
		assertTrue(ofAcme.contains("S-Acme") && ofAcme.contains("S-All") && !ofAcme.contains("S-Globex"));
		// Searching on the account name through associated_accounts.name narrows the list in the
		// same way.
		Set<Object> byName = values(get("/api/v3/categories", search("associated_accounts.name", "Search Globex"), ADMIN_KEY, null), "categories", "name");
		assertTrue(byName.contains("S-Globex") && byName.contains("S-All") && !byName.contains("S-Acme"));
	}

	@Test
	void requestCategoriesFollowTheAccountAndUnapprovedTechniciansAreLeftOut() throws Exception {
		long acme = addAccount("AV Acme");
		long globex = addAccount("AV Globex");
		addNamed("categories", "category", "AV-Acme", acme);
		addNamed("categories", "category", "AV-Globex", globex);
		add("categories", "category", new JSONObject().put("name", "AV-All"));
		String path = "/api/v3/requests/_allowed_values/category";
		// Passing acme as the call's account id narrows the request categories to acme's plus the
		// unmapped one.
		Set<Object> inAcme = values(get(path, null, ADMIN_KEY, acme), "category", "name");
		assertTrue(inAcme.contains("AV-Acme") && inAcme.contains("AV-All") && !inAcme.contains("AV-Globex"));
		// With no account given, the ADMIN_KEY caller sees every account's categories.
		assertTrue(values(get(path, null, ADMIN_KEY, null), "category", "name").contains("AV-Globex"));
		long technician = addTechnician("AV approver", acme);
		// The technician's key with no account id is still narrowed, here to the technician's one
		// account.
		Set<Object> ofTechnician = values(get(path, null, keyOf(technician), null), "category", "name");
		assertTrue(ofTechnician.contains("AV-Acme") && ofTechnician.contains("AV-All") && !ofTechnician.contains("AV-Globex"));

		// The unapproved technician is added before the grant, and it needs no key of its own.
		long unapproved = add("technicians", "technician", new JSONObject().put("name", "AV unapproved").put("org_user_status", "UNAPPROVED"));
		grant(technician, "ModifyUnapprovedRequester");
		String technicians = "/api/v3/categories/_allowed_values/technician";
		// With ModifyUnapprovedRequester granted, the technician's list of technician choices
		// leaves out the unapproved one, while ADMIN_KEY still gets it.
		Set<Object> forHolder = values(get(technicians, null, keyOf(technician), null), "technician", "id");
		assertTrue(forHolder.contains((int) technician) && !forHolder.contains((int) unapproved));
		assertTrue(values(get(technicians, null, ADMIN_KEY, null), "technician", "id").contains((int) unapproved));
	}

	@Test
	void serviceCategoriesAreOfferedPerAccount() throws Exception {
		long acme = addAccount("SC Acme");
		long globex = addAccount("SC Globex");
		long ofAcme = addNamed("service_categories", "service_category", "SC-Acme", acme);
		long ofGlobex = addNamed("service_categories", "service_category", "SC-Globex", globex);
		add("service_categories", "service_category", new JSONObject().put("name", "SC-All"));
		Set<Object> offered = values(get("/api/v3/requests/_allowed_values/service_category", null, ADMIN_KEY, acme), "service_category", "name");
		assertTrue(offered.contains("SC-Acme") && offered.contains("SC-All") && !offered.contains("SC-Globex"));
		JSONObject request = new JSONObject().put("subject", "Laptop").put("account", reference(acme));
		// The refused body is built from a copy of request, so request itself gains a service
		// category only at the accepted POST below.
		String refused = wrap("request", new JSONObject(request.toString()).put("service_category", reference(ofGlobex))).toString();
		// Globex's service category is refused for an acme request, with code 4001 naming
		// service_category.
		assertRefused(call("POST", "/api/v3/requests", refused, ADMIN_KEY, acme), 4001, "service_category");
		assertEquals(200, call("POST", "/api/v3/requests", wrap("request", request.put("service_category", reference(ofAcme))).toString(), ADMIN_KEY, acme).status());
		// A technician mapped only to acme is refused in the same way when no account id is passed
		// on the call.
		assertRefused(call("POST", "/api/v3/requests", refused, keyOf(addTechnician("SC technician", acme)), null), 4001, "service_category");
	}

	@Test
	void channelAccountFieldsAreCheckedOnAdd() throws Exception {
		long acme = addAccount("Channel Acme");
		JSONObject org = new JSONObject().put("name", "Org").put("type", "org");
		// An org channel refuses a criteria field.
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(org.toString()).put("criteria", "x"))), 4001, "criteria");
		JSONObject mail = new JSONObject().put("name", "Mail").put("type", "email");
		// An email channel refuses both all_accounts and associated_accounts on add. Copies made
		// through toString keep the org and mail bodies unchanged for later cases.
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(mail.toString()).put("all_accounts", true))), 4001, "all_accounts");
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(mail.toString()).put("associated_accounts", refs(acme)))), 4001, "associated_accounts");
		// Added without account fields, the email channel reports all_accounts as true.
		assertTrue(call("POST", "/api/v3/channels", wrap("channel", mail)).json().getJSONObject("channel").getBoolean("all_accounts"));
		JSONObject listed = call("POST", "/api/v3/channels", wrap("channel", new JSONObject(org.toString()).put("associated_accounts", refs(acme)))).json().getJSONObject("channel");
		assertFalse(listed.getBoolean("all_accounts"));
		assertEquals(1, count("CHANNEL_ACCOUNTS WHERE CHANNEL_ID = ? AND ACCOUNT_ID = ?", listed.getLong("id"), acme));
		// An empty array, a JSON null, and accounts sent together with all_accounts true are each
		// refused with 4001. all_accounts false with no accounts gets 4012 instead.
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(org.toString()).put("associated_accounts", new JSONArray()))), 4001, "associated_accounts");
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(org.toString()).put("associated_accounts", JSONObject.NULL))), 4001, "associated_accounts");
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(org.toString()).put("all_accounts", true).put("associated_accounts", refs(acme)))), 4001, "associated_accounts");
		assertRefused(call("POST", "/api/v3/channels", wrap("channel", new JSONObject(org.toString()).put("all_accounts", false))), 4012, "associated_accounts");
	}

	/**
	 * A null accountId sends no account field, which leaves the channel open to every account.
	 */
	private static long addChannel(String name, String type, Long accountId) throws Exception {
		JSONObject channel = new JSONObject().put("name", name).put("type", type);
		return add("channels", "channel", accountId == null ? channel : channel.put("associated_accounts", refs(accountId)));
	}

	@Test
	void allChannelsAreThoseOfTheCallersAccounts() throws Exception {
		long acme = addAccount("All Acme");
		long globex = addAccount("All Globex");
		addChannel("F-All", "org", null);
		addChannel("F-Acme", "org", acme);
		addChannel("F-Globex", "org", globex);
		addChannel("F-Mail", "email", null);
		// The all_channels filter, placed in list_info.filter_by.
		JSONObject allChannels = new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", "all_channels")));
		long requester = add("users", "user", new JSONObject().put("name", "F requester").put("account", reference(acme)));
		// A requester of acme sees the unscoped org channel, acme's channel and the email channel,
		// but not globex's.
		Set<Object> ofRequester = values(get("/api/v3/channels", allChannels, keyOf(requester), null), "channels", "name");
		assertTrue(ofRequester.containsAll(Set.of("F-All", "F-Acme", "F-Mail")) && !ofRequester.contains("F-Globex"));
		// A technician mapped to globex gets the mirror set.
		Set<Object> ofTechnician = values(get("/api/v3/channels", allChannels, keyOf(addTechnician("F technician", globex)), null), "channels", "name");
		assertTrue(ofTechnician.containsAll(Set.of("F-All", "F-Globex", "F-Mail")) && !ofTechnician.contains("F-Acme"));
	}

	@Test
	void onlyTheAccountsUsersMayUseARestrictedChannel() throws Exception {
		long acme = addAccount("Users Acme");
		long globex = addAccount("Users Globex");
		long restricted = addChannel("U-Acme", "org", acme);
		long open = addChannel("U-All", "org", null);
		long requester = add("users", "user", new JSONObject().put("name", "U requester").put("account", reference(acme)));
		long ofAcme = addTechnician("U Acme technician", acme);
		long ofGlobex = addTechnician("U Globex technician", globex);
		// The users offered for a restricted channel are those mapped to its account, whether
		// requesters or technicians.
		Set<Object> users = values(get("/api/v3/channels/" + restricted + "/_allowed_values/get_users", null, ADMIN_KEY, null), "get_users", "id");
		assertTrue(users.contains((int) requester) && users.contains((int) ofAcme) && !users.contains((int) ofGlobex));
		assertEquals(200, call("GET", "/api/v3/channels/" + restricted, null, keyOf(requester)).status());
		// A user from another account is forbidden the restricted channel but may still read the
		// open one.
		assertEquals(403, call("GET", "/api/v3/channels/" + restricted, null, keyOf(ofGlobex)).status());
		assertEquals(200, call("GET", "/api/v3/channels/" + open, null, keyOf(ofGlobex)).status());
		// A channel id that the test never made answers 403.
		assertEquals(403, call("GET", "/api/v3/channels/987654/_allowed_values/get_users", null).status());
	}

	@Test
	void rulesOfAnAccountComeWithTheUnmappedOnes() throws Exception {
		long acme = addAccount("Rule Acme");
		long globex = addAccount("Rule Globex");
		// The base rule is copied through toString for each add, so one rule's name and account
		// never reach the next.
		JSONObject rule = new JSONObject().put("module", "request").put("template", 1);
		add("form_rules", "form_rule", new JSONObject(rule.toString()).put("name", "R-Acme").put("account", reference(acme)));
		add("form_rules", "form_rule", new JSONObject(rule.toString()).put("name", "R-Globex").put("account", reference(globex)));
		add("form_rules", "form_rule", new JSONObject(rule.toString()).put("name", "R-All"));
		// The list search by account returns exactly acme's rule plus the unmapped one.
		assertEquals(Set.of("R-Acme", "R-All"), values(get("/api/v3/form_rules", search("account", acme), ADMIN_KEY, null), "form_rules", "name"));
		// get_rules takes its criterion as account.id with a values array of string ids. Even so,
		// all three rules come back, including globex's.
		JSONObject fetch = new JSONObject(rule.toString()).put("list_info", new JSONObject().put("search_criteria", new JSONArray()
				.put(new JSONObject().put("field", "account.id").put("condition", "is").put("values", new JSONArray().put(String.valueOf(acme))))));
		assertEquals(Set.of("R-Acme", "R-Globex", "R-All"), values(get("/api/v3/form_rules/get_rules", fetch, ADMIN_KEY, null), "rules", "name"));
	}

	@Test
	void chatTemplatesOfferTheAccountNameAndGlobalTemplatesStayApart() throws Exception {
		long acme = addAccount("Template Acme");
		long chat = add("notification_templates", "notification_template", new JSONObject().put("type", "chat_message").put("module", "chat"));
		// A chat template's dollar_variables answer is a single object naming ${account.name}.
		JSONObject variables = call("GET", "/api/v3/notification_templates/" + chat + "/dollar_variables", null).json();
		assertEquals("${account.name}", variables.getString("name"));
		assertEquals("Account Name", variables.getString("display_name"));
		JSONObject template = new JSONObject().put("type", "NotifyRequesterOnClose").put("module", "request").put("subject", "Closed");
		long global = add("notification_templates", "notification_template", template);
		long ofAcme = add("notification_templates", "notification_template", new JSONObject(template.toString()).put("account", reference(acme)));
		// Editing the global template leaves the acme copy's subject as Closed.
		call("PUT", "/api/v3/notification_templates/" + global, wrap("notification_template", new JSONObject().put("subject", "Done").put("content", "<p>Done</p>")));
		assertEquals("Closed", call("GET", "/api/v3/notification_templates/" + ofAcme, null).json().getJSONObject("notification_template").getString("subject"));
		// Under acme's account id, the search by this type returns two templates.
		assertEquals(2, get("/api/v3/notification_templates", search("type", "NotifyRequesterOnClose"), ADMIN_KEY, acme).json().getJSONArray("notification_templates").length());
		assertTrue(call("GET", "/api/v3/notification_templates/" + global + "/dollar_variables", null).json().toString().contains("${request.subject}"));
	}

	@Test
	void topicGroupsNeedTheSelfServiceLicence() throws Exception {
		// Without the licence, both adding and listing topic groups answer 403, and no
		// KB_TopicGroup row is written.
		assertEquals(403, call("POST", "/api/v3/topic_groups", wrap("topic_group", new JSONObject().put("name", "Default group"))).status());
		assertEquals(403, call("GET", "/api/v3/topic_groups", null).status());
		assertEquals(0, count("KB_TopicGroup"));
	}

	@Test
	void newUsersAreMailed() throws Exception {
		long approver = add("technicians", "technician", new JSONObject().put("name", "Approver").put("email_id", "approver@mail.test"));
		grant(approver, "ModifyUnapprovedRequester");
		String toApprover = "MailOutbox WHERE TO_ADDRESS LIKE '%approver@mail.test%'";
		JSONObject unapproved = new JSONObject().put("name", "Rita").put("email_id", "rita@mail.test").put("org_user_status", "UNAPPROVED");
		// This unapproved user comes before any Approval_Tech_Notification template exists, so the
		// approver gets no mail.
		add("users", "user", unapproved);
		assertEquals(0, count(toApprover));
		add("notification_templates", "notification_template", new JSONObject().put("type", "Approval_Tech_Notification").put("module", "request")
				.put("subject", "Approve ${requester_name}").put("content", "${requester_email} is waiting"));
		// put changes the same object, so this second user is Ron. ${requester_name} then renders
		// the subject as "Approve Ron".
		add("users", "user", unapproved.put("name", "Ron"));
		assertEquals(1, count(toApprover + " AND SUBJECT = 'Approve Ron'"));

		// A user added with a login name and password gets one mail whose body contains both.
		add("users", "user", new JSONObject().put("name", "Lou").put("email_id", "lou@mail.test").put("login_name", "lou").put("password", "secret"));
		assertEquals(1, count("MailOutbox WHERE TO_ADDRESS = 'lou@mail.test' AND BODY LIKE '%lou%secret%'"));
		// An email id with no domain makes the add answer 500, and the count below shows no user
		// row was kept.
		Answer failed = call("POST", "/api/v3/users", wrap("user", new JSONObject().put("name", "Nomail").put("email_id", "nowhere").put("login_name", "nomail")));
		assertEquals(500, failed.status());
		assertEquals(0, count("AaaUser WHERE FIRST_NAME = 'Nomail'"));
	}

	@Test
	void userAccountsFollowTheirRecords() throws Exception {
		long acme = addAccount("Follow Acme");
		long globex = addAccount("Follow Globex");
		JSONObject added = call("POST", "/api/v3/users", wrap("user", new JSONObject().put("name", "Follower").put("account", reference(acme)))).json().getJSONObject("user");
		long user = added.getLong("id");
		assertEquals(acme, added.getJSONObject("account").getLong("id"));
		// The fragment takes a user id and an account id.
		String requesterRows = "RequesterAccountMapping WHERE USERID = ? AND ACCOUNTID = ?";
		assertEquals(1, count(requesterRows, user, acme));
		// Moving the user to globex deletes the acme row and writes a globex row.
		call("PUT", "/api/v3/users/" + user, wrap("user", new JSONObject().put("account", reference(globex))));
		assertEquals(0, count(requesterRows, user, acme));
		assertEquals(1, count(requesterRows, user, globex));
		// Deleting the user removes every mapping row of that user.
		call("DELETE", "/api/v3/users/" + user, null);
		assertEquals(0, count("RequesterAccountMapping WHERE USERID = ?", user));

		long technician = addTechnician("Follow technician", acme, globex);
		assertEquals(2, count("TechnicianAccountMapping WHERE TECHNICIANID = ?", technician));
		// Replacing the technician's accounts with globex alone leaves a single globex row.
		call("PUT", "/api/v3/technicians/" + technician, wrap("technician", new JSONObject().put("associated_accounts", refs(globex))));
		assertEquals(1, count("TechnicianAccountMapping WHERE TECHNICIANID = ? AND ACCOUNTID = ?", technician, globex));
		call("DELETE", "/api/v3/technicians/" + technician, null);
		assertEquals(0, count("TechnicianAccountMapping WHERE TECHNICIANID = ?", technician));

		// A mapping row already written by someone else makes the follow-up fail: the whole update is undone.
		long other = add("users", "user", new JSONObject().put("name", "Conflicted").put("account", reference(acme)));
		// This row is written before the PUT, so the PUT's own globex mapping clashes with it.
		execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", other, globex);
		assertEquals(500, call("PUT", "/api/v3/users/" + other, wrap("user", new JSONObject().put("name", "Renamed").put("account", reference(globex)))).status());
		// The name is still Conflicted, so the rename in the failed PUT was not kept.
		assertEquals("Conflicted", call("GET", "/api/v3/users/" + other, null).json().getJSONObject("user").getString("name"));
	}
}
