/*
 * End-to-end tests that call the v3 REST API of a started server through ServerTestSupport
 * helpers, then check the answers and the stored rows. They cover site name uniqueness and
 * ownership, how support groups resolve their account and site, account group mappings, the group
 * limit and the update task, custom fields on accounts and account groups, and that a template
 * cannot be reached through another kind's path. One test changes GlobalConfig rows and writes
 * fixed values back at its end.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Accounts, sites, support groups, account groups, their custom fields and templates, through the started server. */
class AccountsTest extends ServerTestSupport {

	@Test
	void siteNamesAreUniqueWithinAnAccount() throws Exception {
		long acme = addAccount("Acme");
		long globex = addAccount("Globex");
		long hq = addSite("HQ", acme);
		// The site answer names its account as a reference object, and its id must be the account
		// the site was created under.
		assertEquals(acme, call("GET", "/api/v3/sites/" + hq, null).json().getJSONObject("site").getJSONObject("account").getLong("id"));
		// A duplicate name in the same account is refused with 4001 on field name, while the same
		// name under Globex is accepted next.
		assertRefused(call("POST", "/api/v3/sites", wrap("site", new JSONObject().put("name", "HQ").put("account", reference(acme)))), 4001, "name");
		addSite("HQ", globex);
		long branch = addSite("Branch", acme);
		// Renaming to a taken name is refused, but saving Branch under its own name succeeds, so
		// the uniqueness check leaves out the record itself.
		assertRefused(call("PUT", "/api/v3/sites/" + branch, wrap("site", new JSONObject().put("name", "HQ"))), 4001, "name");
		assertEquals(200, call("PUT", "/api/v3/sites/" + branch, wrap("site", new JSONObject().put("name", "Branch"))).status());
		// Filters by account reference: Acme holds HQ and Branch, so two rows come back and
		// Globex's HQ is left out.
		JSONObject search = new JSONObject().put("list_info", new JSONObject().put("search_criteria",
				new JSONObject().put("field", "account").put("condition", "is").put("value", reference(acme))));
		assertEquals(2, call("GET", "/api/v3/sites?input_data=" + java.net.URLEncoder.encode(search.toString(), "UTF-8"), null)
				.json().getJSONArray("sites").length());
	}

	@Test
	void accountAdminsChangeOnlyTheirOwnSites() throws Exception {
		long own = addAccount("Own");
		long other = addAccount("Other");
		long ownSite = addSite("Own HQ", own);
		long otherSite = addSite("Other HQ", other);
		// account-admin has the SDAccountAdmin role in Own; nobody is added to Own with no role.
		addUser("account-admin", "SDAccountAdmin", own);
		addUser("nobody", null, own);
		String rename = wrap("site", new JSONObject().put("name", "Renamed")).toString();
		assertEquals(200, call("POST", "/api/v3/sites", wrap("site", new JSONObject().put("name", "New").put("account", reference(own))).toString(), "account-admin").status());
		assertEquals(200, call("PUT", "/api/v3/sites/" + ownSite, rename, "account-admin").status());
		// Changing or deleting a site of another account is answered 403, even for an account
		// admin.
		assertEquals(403, call("PUT", "/api/v3/sites/" + otherSite, rename, "account-admin").status());
		assertEquals(403, call("DELETE", "/api/v3/sites/" + otherSite, null, "account-admin").status());
		// A user with no role cannot create a site, even in their own account.
		assertEquals(403, call("POST", "/api/v3/sites", wrap("site", new JSONObject().put("name", "X").put("account", reference(own))).toString(), "nobody").status());
	}

	@Test
	void supportGroupsSitOnTheirAccountsSite() throws Exception {
		long acme = addAccount("Acme SG");
		long globex = addAccount("Globex SG");
		long hq = addSite("HQ", acme);
		long otherSite = addSite("HQ", globex);
		// The site is given by name only and resolves within the group's account: HQ exists in
		// both accounts, and the group must land on Acme's HQ.
		JSONObject group = call("POST", "/api/v3/support_groups", wrap("support_group", new JSONObject().put("name", "L1")
				.put("account", reference(acme)).put("site", new JSONObject().put("name", "HQ")))).json().getJSONObject("support_group");
		assertEquals(hq, group.getJSONObject("site").getLong("id"));
		assertEquals(acme, group.getJSONObject("account").getLong("id"));
		// A group needs both an account and a site; leaving out either is refused on that field.
		assertRefused(call("POST", "/api/v3/support_groups", wrap("support_group", new JSONObject().put("name", "L2").put("account", reference(acme)))), 4001, "site");
		assertRefused(call("POST", "/api/v3/support_groups", wrap("support_group", new JSONObject().put("name", "L2").put("site", reference(hq)))), 4001, "account");
		// A site of another account, an unknown site name and an unknown account name are each
		// refused on the field that failed to resolve.
		assertRefused(call("POST", "/api/v3/support_groups", wrap("support_group", new JSONObject().put("name", "L2")
				.put("account", reference(acme)).put("site", reference(otherSite)))), 4001, "site");
		assertRefused(call("POST", "/api/v3/support_groups", wrap("support_group", new JSONObject().put("name", "L2")
				.put("account", reference(acme)).put("site", new JSONObject().put("name", "Nowhere")))), 4001, "site");
		assertRefused(call("POST", "/api/v3/support_groups", wrap("support_group", new JSONObject().put("name", "L2")
				.put("account", new JSONObject().put("name", "No such account")).put("site", reference(hq)))), 4001, "account");
	}

	@Test
	void accountGroupMappingsFollowAllAccountsAndTheGroupLimit() throws Exception {
		// Allows one account in several groups while this test runs; the value is set back to
		// false at the end.
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'IsAccountUsedAcrossAccountGroups'");
		long acme = addAccount("Acme AG");
		long group = add("account_groups", "account_group", new JSONObject().put("name", "Gold").put("associated_accounts", new JSONArray().put(reference(acme))));
		String mappings = "AccountGroupsAccountMapping WHERE GROUPID = ?";
		assertEquals(1, count(mappings, group));
		// An update that changes only the name keeps the existing mapping.
		call("PUT", "/api/v3/account_groups/" + group, wrap("account_group", new JSONObject().put("name", "Gold+")));
		assertEquals(1, count(mappings, group));
		// Switching to all_accounts drops explicit mappings, and a group created with all_accounts
		// stores none even when accounts are listed.
		call("PUT", "/api/v3/account_groups/" + group, wrap("account_group", new JSONObject().put("all_accounts", true)));
		assertEquals(0, count(mappings, group));
		long all = add("account_groups", "account_group", new JSONObject().put("name", "All").put("all_accounts", true)
				.put("associated_accounts", new JSONArray().put(reference(acme))));
		assertEquals(0, count(mappings, all));

		// Sets the limit to the current group count, so the next create is one over it. That
		// create fails with 4015 and a message naming the limit, while updating an existing group
		// stays allowed.
		execute("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = 'Max_Limit'", String.valueOf(count("AccountGroupsDefinition")));
		Answer refused = call("POST", "/api/v3/account_groups", wrap("account_group", new JSONObject().put("name", "Over")));
		assertEquals(4015, error(refused).getInt("status_code"));
		assertTrue(error(refused).getString("message").contains(String.valueOf(count("AccountGroupsDefinition"))));
		assertEquals(200, call("PUT", "/api/v3/account_groups/" + group, wrap("account_group", new JSONObject().put("name", "Still"))).status());
		execute("UPDATE GlobalConfig SET PARAMVALUE = '50' WHERE PARAMETER = 'Max_Limit'");
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'IsAccountUsedAcrossAccountGroups'");
	}

	@Test
	void groupedAccountsAreNotOfferedWhenAccountsAreNotShared() throws Exception {
		long grouped = addAccount("Grouped");
		long free = addAccount("Free");
		long group = add("account_groups", "account_group", new JSONObject().put("name", "Silver").put("associated_accounts", new JSONArray().put(reference(grouped))));
		// With sharing off, the allowed values for associated_accounts must leave out an account
		// that is already in a group.
		JSONArray offered = call("GET", "/api/v3/account_groups/_allowed_values/associated_accounts", null).json().getJSONArray("associated_accounts");
		// Matches the id followed by } or , so a longer id that starts with the same digits does
		// not count.
		assertFalse(offered.toString().contains("\"id\":" + grouped + "}") || offered.toString().contains("\"id\":" + grouped + ","));
		assertTrue(offered.toString().contains("\"Free\""));
		// A second group may not take the grouped account, but the group that already holds it may
		// keep it while adding Free.
		assertRefused(call("POST", "/api/v3/account_groups", wrap("account_group", new JSONObject().put("name", "Bronze")
				.put("associated_accounts", new JSONArray().put(reference(grouped))))), 4001, "associated_accounts");
		assertEquals(200, call("PUT", "/api/v3/account_groups/" + group, wrap("account_group", new JSONObject()
				.put("associated_accounts", new JSONArray().put(reference(grouped)).put(reference(free))))).status());
	}

	@Test
	void changingAGroupsAccountsRunsTheUpdateTask() throws Exception {
		long first = addAccount("First");
		long second = addAccount("Second");
		long group = add("account_groups", "account_group", new JSONObject().put("name", "Task").put("associated_accounts", new JSONArray().put(reference(first))));
		// A change that leaves the accounts alone records no update task row.
		call("PUT", "/api/v3/account_groups/" + group, wrap("account_group", new JSONObject().put("description", "no accounts change")));
		assertEquals(0, count("AGUpdateDetails WHERE GROUPID = ?", group));
		// Changing the accounts records one AGUpdateDetails row with the initiator and initiation
		// time set.
		call("PUT", "/api/v3/account_groups/" + group, wrap("account_group", new JSONObject().put("associated_accounts", new JSONArray().put(reference(second)))));
		assertEquals(1, count("AGUpdateDetails WHERE GROUPID = ? AND INITIATOR IS NOT NULL AND INITIATION_TIME IS NOT NULL", group));
		// Polls up to 50 times at 100 ms each, about five seconds, for the task to record its
		// completion.
		for (int i = 0; i < 50 && count("AGUpdateDetails WHERE GROUPID = ? AND COMPLETION_TIME IS NOT NULL", group) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, count("AGUpdateDetails WHERE GROUPID = ? AND COMPLETION_TIME IS NOT NULL", group));
	}

	@Test
	void groupCustomFieldsTravelInUdfFieldsAndTemplatesClearDroppedOnes() throws Exception {
		JSONObject tier = call("POST", "/api/v3/udf_fields", wrap("udf_field", new JSONObject().put("entity", "account_group")
				.put("display_name", "Tier").put("type", "string"))).json().getJSONObject("udf_field");
		JSONObject regions = call("POST", "/api/v3/udf_fields", wrap("udf_field", new JSONObject().put("entity", "account_group")
				.put("display_name", "Regions").put("type", "multiselect"))).json().getJSONObject("udf_field");
		// This field targets another table, so it must not appear among the account group fields.
		call("POST", "/api/v3/udf_fields", wrap("udf_field", new JSONObject().put("entity", "account_group")
				.put("display_name", "Elsewhere").put("name", "udf_elsewhere").put("table_name", "SomeOtherTable")));
		// udf_fields is keyed by the names the server assigned; the multiselect field takes a JSON
		// array of values.
		JSONObject udf = new JSONObject().put(tier.getString("name"), "Gold").put(regions.getString("name"), new JSONArray().put("EU").put("US"));
		long group = add("account_groups", "account_group", new JSONObject().put("name", "Custom").put("udf_fields", udf));
		JSONObject stored = call("GET", "/api/v3/account_groups/" + group, null).json().getJSONObject("account_group").getJSONObject("udf_fields");
		assertEquals("Gold", stored.getString(tier.getString("name")));
		assertEquals(2, stored.getJSONArray(regions.getString("name")).length());
		// metainfo lists both account group fields but not the field bound to SomeOtherTable.
		JSONObject fields = call("GET", "/api/v3/account_groups/metainfo", null).json().getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.has(tier.getString("name")) && fields.has(regions.getString("name")));
		assertFalse(fields.has("udf_elsewhere"));

		JSONObject tierInLayout = new JSONObject().put("name", tier.getString("name")).put("id", tier.getLong("id"));
		JSONObject regionsInLayout = new JSONObject().put("name", regions.getString("name")).put("id", regions.getLong("id"));
		// The layout first holds the name field and both custom fields; the update below keeps
		// only Regions.
		long template = add("account_group_templates", "account_group_template", new JSONObject().put("name", "T").put("layouts",
				layouts(new JSONArray().put(new JSONObject().put("name", "name")).put(tierInLayout).put(regionsInLayout))));
		call("PUT", "/api/v3/account_group_templates/" + template, wrap("account_group_template",
				new JSONObject().put("layouts", layouts(new JSONArray().put(regionsInLayout)))));
		// The field dropped from the layout has additional_attributes cleared to "{}", while the
		// field that was kept stays null.
		assertEquals("{}", call("GET", "/api/v3/udf_fields/" + tier.getLong("id"), null).json().getJSONObject("udf_field").getString("additional_attributes"));
		assertTrue(call("GET", "/api/v3/udf_fields/" + regions.getLong("id"), null).json().getJSONObject("udf_field").isNull("additional_attributes"));

		// A layout entry for a field id with no stored field. Saving it is not checked, but the
		// next save, which drops it, must fail with 4004.
		JSONObject gone = new JSONObject().put("name", "udf_gone").put("id", 987654);
		call("PUT", "/api/v3/account_group_templates/" + template, wrap("account_group_template",
				new JSONObject().put("layouts", layouts(new JSONArray().put(regionsInLayout).put(gone)))));
		Answer failed = call("PUT", "/api/v3/account_group_templates/" + template, wrap("account_group_template",
				new JSONObject().put("layouts", layouts(new JSONArray().put(regionsInLayout)))));
		assertEquals(4004, error(failed).getInt("status_code"));
	}

	/**
	 * Puts the fields in one section of one layout, the nesting the template API takes.
	 */
	private static JSONArray layouts(JSONArray fields) {
		return new JSONArray().put(new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("fields", fields))));
	}

	@Test
	void accountCustomFieldsAreStoredGlobal() throws Exception {
		JSONObject accountField = call("POST", "/api/v3/udf_fields", wrap("udf_field", new JSONObject().put("entity", "account")
				.put("display_name", "Industry"))).json().getJSONObject("udf_field");
		// Account custom fields are created global and stay global after an options update;
		// account group fields are not global.
		assertTrue(accountField.getBoolean("is_global"));
		JSONObject options = call("PUT", "/api/v3/udf_fields/" + accountField.getLong("id"), wrap("udf_field",
				new JSONObject().put("options", new JSONArray().put("Retail")))).json().getJSONObject("udf_field");
		assertTrue(options.getBoolean("is_global"));
		JSONObject groupField = call("POST", "/api/v3/udf_fields", wrap("udf_field", new JSONObject().put("entity", "account_group")
				.put("display_name", "Local"))).json().getJSONObject("udf_field");
		assertFalse(groupField.getBoolean("is_global"));
		assertNotNull(groupField.getString("name"));
	}

	/**
	 * Creates a string custom field for account groups and returns the server's udf_field object.
	 */
	private static JSONObject groupField(String name) throws Exception {
		return call("POST", "/api/v3/udf_fields", wrap("udf_field", fields("entity", "account_group", "display_name", name, "type", "string")))
				.json().getJSONObject("udf_field");
	}

	@Test
	void aNewCustomFieldTakesNoLiveFieldsName() throws Exception {
		long first = groupField("First").getLong("id");
		String second = groupField("Second").getString("name");
		// Once First is deleted, a newly created field must still not take the name that Second
		// holds.
		assertEquals(200, call("DELETE", "/api/v3/udf_fields/" + first, null).status());
		assertNotEquals(second, groupField("Third").getString("name"));
	}

	@Test
	void templatesAreReachedOnlyAsTheirOwnKind() throws Exception {
		long problemTemplate = add("problem_templates", "problem_template", fields("name", "Problems only"));
		long groupTemplate = add("account_group_templates", "account_group_template", fields("name", "Groups only"));
		// A problem template's id under the account group template path: read, update and delete
		// all answer 404, and the problem template keeps its name.
		String path = "/api/v3/account_group_templates/" + problemTemplate;
		assertEquals(404, call("GET", path, null).status());
		assertEquals(404, call("PUT", path, wrap("account_group_template", fields("name", "Taken"))).status());
		assertEquals(404, call("DELETE", path, null).status());
		assertEquals(404, call("GET", "/api/v3/problem_templates/" + groupTemplate, null).status());
		assertEquals("Problems only", call("GET", "/api/v3/problem_templates/" + problemTemplate, null).json().getJSONObject("problem_template").getString("name"));
	}

	@Test
	void aRefusedFieldWriteLeavesTheNextFieldLocal() throws Exception {
		// Imports two fields in one call. The first, with a 101-character name, fails, and the
		// second, an account group field, must still come out non-global, so the refused account
		// field's global setting does not carry over.
		JSONArray results = call("POST", "/import/udf_field", new JSONObject().put("records", new JSONArray()
				.put(fields("entity", "account", "display_name", "Long", "name", "n".repeat(101)))
				.put(fields("entity", "account_group", "display_name", "After")))).json().getJSONArray("results");
		assertEquals("failed", results.getJSONObject(0).getString("status"));
		assertFalse(results.getJSONObject(1).getJSONObject("udf_field").getBoolean("is_global"));
	}
}
