/*
 * Checks through the v3 API, plus a few attachment utilities called directly, that records stay
 * within their accounts. A BeforeAll step makes two accounts with one site each and keeps their
 * ids in static fields that every test shares. Tests keep adding rows to this shared data, so
 * assertions look at specific ids or per-record counts rather than totals. The tests cover
 * solution accounts, user groups and owners, import defaults, replenishment sites and history,
 * request asset choices, asset sites for managers, and account attachments.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Solutions, assets, replenishments and account attachments, kept to accounts, through the started server. */
class SolutionsAndAssetsTest extends ServerTestSupport {
	/**
	 * Set once before any test and never reassigned; a test that needs more accounts or sites adds
	 * its own.
	 */
	private static long acme;
	private static long globex;
	private static long acmeHQ;
	private static long globexHQ;

	@BeforeAll
	static void accounts() throws Exception {
		acme = addAccount("Acme");
		globex = addAccount("Globex");
		acmeHQ = addSite("HQ", acme);
		globexHQ = addSite("Globex HQ", globex);
	}

	/**
	 * Posts a user group tied to one account and returns its new id; superGroup sets
	 * is_super_group.
	 */
	private static long addGroup(String name, long account, boolean superGroup) throws Exception {
		return add("user_groups", "user_group", new JSONObject().put("name", name).put("account", reference(account)).put("is_super_group", superGroup));
	}

	/**
	 * Adds the fixed title into the caller's object and returns the raw answer, so refusals can be
	 * checked.
	 */
	private static Answer addSolution(JSONObject fields) throws Exception {
		return call("POST", "/api/v3/solutions", wrap("solution", fields.put("title", "How to")));
	}

	/**
	 * Returns the new id and assumes the add succeeded.
	 */
	private static long solution(JSONObject fields) throws Exception {
		return addSolution(fields).json().getJSONObject("solution").getLong("id");
	}

	@Test
	void solutionNeedsAccountsUnlessGlobal() throws Exception {
		long id = solution(new JSONObject().put("associated_accounts", refs(acme)));
		assertEquals(1, count("SolutionAccountMapping WHERE SOLUTIONID = ? AND ACCOUNTID = ?", id, acme));
		assertRefused(addSolution(new JSONObject().put("associated_accounts", new JSONArray())), 4001, null);
		assertRefused(call("PUT", "/api/v3/solutions/" + id, wrap("solution", new JSONObject().put("associated_accounts", new JSONArray()))), 4001, null);
		long global = solution(new JSONObject().put("is_global", true).put("associated_accounts", refs(acme)));
		assertEquals(200, call("PUT", "/api/v3/solutions/" + global, wrap("solution", new JSONObject().put("associated_accounts", new JSONArray()))).status());
	}

	@Test
	void userGroupsFollowTheAccounts() throws Exception {
		long acmeSuper = addGroup("Acme all", acme, true);
		long acmeL1 = addGroup("Acme L1", acme, false);
		long globexSuper = addGroup("Globex all", globex, true);
		// Sent acmeSuper and acmeL1 for accounts Acme and Globex, the stored mapping must be
		// exactly acmeL1 then globexSuper: acmeSuper is gone and Globex's super group appears
		// though it was not sent.
		long id = solution(new JSONObject().put("associated_accounts", refs(acme, globex)).put("user_group_mapping", refs(acmeSuper, acmeL1)));
		JSONArray stored = call("GET", "/api/v3/solutions/" + id, null).json().getJSONObject("solution").getJSONArray("user_group_mapping");
		assertEquals(refs(acmeL1, globexSuper).similar(stored), true, stored.toString());
		// An id offset past the groups made here is refused on the user_group_mapping field.
		assertRefused(addSolution(new JSONObject().put("associated_accounts", refs(acme)).put("user_group_mapping", refs(globexSuper + 100, acmeL1))), 4001, "user_group_mapping");
		// acmeL1 with only Globex as account is refused, with the message text checked; the same
		// object is sent twice, which only sets the title again.
		JSONObject outside = new JSONObject().put("associated_accounts", refs(globex)).put("user_group_mapping", refs(acmeL1));
		assertRefused(addSolution(outside), 4001, "user_group_mapping");
		assertEquals("The user group does not belong to the associated accounts", error(addSolution(outside)).getString("message"));
		// Narrowing the accounts to Globex removes the Acme group mapping and keeps the Globex
		// super group.
		Answer put = call("PUT", "/api/v3/solutions/" + id, wrap("solution", new JSONObject().put("associated_accounts", refs(globex))));
		assertEquals(200, put.status(), put.json().toString());
		assertEquals(0, count("SolutionUserGroupMapping WHERE SOLUTIONID = ? AND USERGROUPID = ?", id, acmeL1));
		assertEquals(1, count("SolutionUserGroupMapping WHERE SOLUTIONID = ? AND USERGROUPID = ?", id, globexSuper));
	}

	@Test
	void ownersMustServeAnAccount() throws Exception {
		addUser("acme-owner", "SDAccountManager", acme);
		long owner = userId("acme-owner");
		assertRefused(addSolution(new JSONObject().put("associated_accounts", refs(globex)).put("owner", refs(owner))), 4001, "owner");
		long id = solution(new JSONObject().put("associated_accounts", refs(acme, globex)).put("owner", refs(owner)));
		assertEquals(1, count("SolutionOwner WHERE SOLUTIONID = ?", id));
		long globexOnly = solution(new JSONObject().put("associated_accounts", refs(globex)));
		assertRefused(call("PUT", "/api/v3/solutions/" + globexOnly, wrap("solution", new JSONObject().put("owner", refs(owner)))), 4001, "owner");
		call("PUT", "/api/v3/solutions/" + id, wrap("solution", new JSONObject().put("associated_accounts", refs(globex))));
		assertEquals(0, count("SolutionOwner WHERE SOLUTIONID = ?", id));
	}

	/**
	 * Sends one record titled Imported with the given defaults to the import path and returns the
	 * first result, read from a fresh copy of the answer JSON.
	 */
	private static JSONObject importSolution(JSONObject record, JSONObject defaults) throws Exception {
		JSONObject body = new JSONObject().put("records", new JSONArray().put(record.put("title", "Imported"))).put("defaults", defaults);
		return new JSONObject(call("POST", "/import/solution", body).json().toString()).getJSONArray("results").getJSONObject(0);
	}

	@Test
	void importFillsAccountsFromTheDefaults() throws Exception {
		long group = add("account_groups", "account_group", new JSONObject().put("name", "Gold").put("associated_accounts", refs(acme)));
		JSONObject imported = importSolution(new JSONObject(), new JSONObject().put("associated_accounts", "acme, Globex"));
		assertEquals(2, imported.getJSONObject("solution").getJSONArray("associated_accounts").length(), imported.toString());
		// Account groups given on the record itself, with empty defaults, are expected to be
		// dropped, while a group named in the defaults is looked up by name.
		imported = importSolution(new JSONObject().put("associated_accounts", refs(acme)).put("associated_account_groups", refs(group)), new JSONObject());
		assertTrue(imported.getJSONObject("solution").getJSONArray("associated_account_groups").isEmpty(), imported.toString());
		imported = importSolution(new JSONObject().put("associated_accounts", refs(acme)), new JSONObject().put("associated_account_groups", "Gold"));
		assertEquals(group, imported.getJSONObject("solution").getJSONArray("associated_account_groups").getJSONObject(0).getLong("id"), imported.toString());
		// With no accounts in the record or the defaults, the import yields a global solution.
		imported = importSolution(new JSONObject(), new JSONObject());
		assertTrue(imported.getJSONObject("solution").getBoolean("is_global"), imported.toString());
	}

	/**
	 * A null site leaves the field out entirely, so the server has to choose one.
	 */
	private static Answer addReplenishment(JSONObject account, Object site) throws Exception {
		JSONObject fields = new JSONObject().put("account", account);
		if (site != null) {
			fields.put("site", site);
		}
		return call("POST", "/api/v3/asset_replenishments", wrap("asset_replenishment", fields));
	}

	private static long siteOf(Answer answer) {
		return answer.json().getJSONObject("asset_replenishment").getJSONObject("site").getLong("id");
	}

	@Test
	void replenishmentSiteComesFromTheAccount() throws Exception {
		long branch = addSite("Branch", acme);
		long hq = siteOf(addReplenishment(reference(acme), null));
		assertEquals(hq, siteOf(addReplenishment(new JSONObject().put("name", "ACME"), new JSONObject().put("name", ""))));
		assertEquals(hq, siteOf(addReplenishment(reference(acme), new JSONObject().put("name", "Nowhere"))));
		assertEquals(hq, siteOf(addReplenishment(reference(acme), new JSONObject().put("id", ""))));
		assertEquals(branch, siteOf(addReplenishment(reference(acme), new JSONObject().put("name", "Branch"))));
		// This local shadows the static field of the same name and holds the site the server chose
		// for Globex.
		long globexHQ = siteOf(addReplenishment(reference(globex), null));
		assertRefused(addReplenishment(reference(acme), reference(globexHQ)), 4001, null);
	}

	@Test
	void accountManagersMayNotTouchReplenishments() throws Exception {
		addUser("replenish-manager", "SDAccountManager", acme);
		// Posting as the account manager added above is refused with 403 and code 4002, even for
		// that manager's own account.
		Answer answer = call("POST", "/api/v3/asset_replenishments", wrap("asset_replenishment", new JSONObject().put("account", reference(acme))).toString(),
				"replenish-manager");
		assertEquals(403, answer.status());
		assertEquals(4002, error(answer).getInt("status_code"));
	}

	@Test
	void replenishmentHistoryIsKeptToTheAccount() throws Exception {
		long id = addReplenishment(reference(acme), null).json().getJSONObject("asset_replenishment").getLong("id");
		call("PUT", "/api/v3/asset_replenishments/" + id, wrap("asset_replenishment", new JSONObject().put("site", new JSONObject().put("name", "HQ"))));
		String path = "/api/v3/asset_replenishments/" + id + "/history";
		assertEquals(2, call("GET", path, null, ADMIN_KEY, acme).json().getJSONArray("history").length());
		assertEquals(0, call("GET", path, null, ADMIN_KEY, globex).json().getJSONArray("history").length());
		assertEquals(2, call("GET", path, null, ADMIN_KEY, 0L).json().getJSONArray("history").length());
		assertEquals(2, call("GET", path, null).json().getJSONArray("history").length());
	}

	/**
	 * Without a site only name, account and product are sent; with one, user is sent too, as JSON
	 * null when there is no owner.
	 */
	private static long asset(String name, long account, Long site, long product, Long owner) throws Exception {
		JSONObject fields = new JSONObject().put("name", name).put("account", reference(account)).put("product", reference(product));
		return add("assets", "asset", site == null ? fields : fields.put("site", reference(site)).put("user", owner == null ? JSONObject.NULL : reference(owner)));
	}

	/**
	 * Gathers the id of each object in the named array into a set, so order and duplicates are
	 * ignored.
	 */
	private static java.util.Set<Long> ids(Answer answer, String field) {
		java.util.Set<Long> ids = new java.util.HashSet<>();
		answer.json().getJSONArray(field).forEach(value -> ids.add(((JSONObject) value).getLong("id")));
		return ids;
	}

	/**
	 * A null search becomes an empty criteria array; the account goes as the fifth argument.
	 */
	private static Answer assetChoices(Long account, Object search) throws Exception {
		String input = java.net.URLEncoder.encode(new JSONObject().put("list_info", new JSONObject().put("search_criteria", search == null ? new JSONArray() : search)).toString(), "UTF-8");
		return call("GET", "/api/v3/requests/_allowed_values/assets?input_data=" + input, null, ADMIN_KEY, account);
	}

	@Test
	void requestAssetsAreNarrowedToTheRequesterAndAccount() throws Exception {
		// Uses the first account in the list as msp.
		long msp = call("GET", "/api/v3/accounts", null).json().getJSONArray("accounts").getJSONObject(0).getLong("id");
		long laptop = add("products", "product", new JSONObject().put("name", "Laptop").put("type", new JSONObject().put("name", "Asset")));
		long office = add("products", "product", new JSONObject().put("name", "Office").put("type", new JSONObject().put("name", "Software")));
		addRequester("asset-user", acme);
		long user = userId("asset-user");
		long store = addSite("Store", acme);
		long a1 = asset("A1", acme, acmeHQ, laptop, null);
		long a2 = asset("A2", acme, store, laptop, null);
		long g1 = asset("G1", globex, globexHQ, laptop, null);
		long o1 = asset("O1", globex, globexHQ, office, user);
		long o2 = asset("O2", globex, globexHQ, laptop, user);
		asset("M1", msp, null, laptop, null);
		long m2 = asset("M2", msp, null, office, null);
		// Expected sets traced from the assets above: by user with Acme they are A1, M2 and O1,
		// and with no search A1, A2 and M2. By Globex HQ with account 0 they are G1, O1, O2 and
		// M2, and the name "HQ" must at least include A2 and G1. M2, the Office asset of msp, is
		// in each set, while M1, the Laptop asset of msp, is in none.
		JSONObject byUser = new JSONObject().put("field", "user.id").put("condition", "is").put("value", String.valueOf(user));
		assertEquals(java.util.Set.of(a1, m2, o1), ids(assetChoices(acme, new JSONArray().put(byUser)), "assets"));
		assertEquals(java.util.Set.of(a1, a2, m2), ids(assetChoices(acme, null), "assets"));
		JSONObject bySite = new JSONObject().put("field", "site.id").put("condition", "is").put("value", globexHQ);
		assertEquals(java.util.Set.of(g1, o1, o2, m2), ids(assetChoices(0L, bySite), "assets"));
		assertTrue(ids(assetChoices(0L, bySite.put("value", "HQ")), "assets").containsAll(java.util.Set.of(a2, g1)));

		JSONObject request = new JSONObject().put("subject", "Broken").put("account", reference(acme)).put("site", reference(acmeHQ))
				.put("requester", reference(user));
		// Sends a copy so the refused Globex asset never reaches the request added next; A1 and O1
		// are accepted, giving two link rows, while a PUT with A2 is refused on the assets field.
		assertRefused(call("POST", "/api/v3/requests", wrap("request", new JSONObject(request.toString()).put("assets", refs(g1)))), 4001, "assets");
		long id = add("requests", "request", request.put("assets", refs(a1, o1)));
		assertEquals(2, count("WorkOrderToCI WHERE WORKORDERID = ?", id));
		assertRefused(call("PUT", "/api/v3/requests/" + id, wrap("request", new JSONObject().put("assets", refs(a2)))), 4001, "assets");
	}

	@Test
	void accountManagersChooseAnyAssetSite() throws Exception {
		addUser("asset-manager", "SDAccountManager", acme);
		addUser("asset-admin", "SDAccountAdmin", acme);
		Answer managers = call("GET", "/api/v3/assets/_allowed_values/site", null, "asset-manager", acme);
		assertTrue(ids(managers, "site").containsAll(java.util.Set.of(acmeHQ, globexHQ)), managers.json().toString());
		java.util.Set<Long> others = ids(call("GET", "/api/v3/assets/_allowed_values/site", null, "asset-admin", acme), "site");
		assertTrue(others.contains(acmeHQ) && !others.contains(globexHQ), others.toString());
	}

	/**
	 * Posts a named attachment under the account and returns its id.
	 */
	private static long attach(long account, String name) throws Exception {
		return call("POST", "/api/v3/accounts/" + account + "/attachments", wrap("account_attachment", new JSONObject().put("name", name)))
				.json().getJSONObject("account_attachment").getLong("id");
	}

	/**
	 * Marks the attachment not to be displayed.
	 */
	private static void hide(long account, long attachment) throws Exception {
		call("PUT", "/api/v3/accounts/" + account + "/attachments/" + attachment, wrap("account_attachment", new JSONObject().put("visibility_status", false)));
	}

	@Test
	void accountAttachmentsToDisplay() throws Exception {
		long account = addAccount("Shown");
		long shown = attach(account, "shown.txt");
		long hidden = attach(account, "hidden.txt");
		hide(account, hidden);
		AttachmentUtil util = AttachmentUtil.getInstance();
		assertEquals(java.util.Set.of(shown), util.getAttachments("Account", account, true).keySet());
		assertEquals(java.util.Set.of(shown, hidden), util.getAttachments("Account", account, false).keySet());
		assertEquals(java.util.Set.of(shown, hidden), util.getAttachments("SubAccount", account, true).keySet());
	}

	@Test
	void savedAttachmentsBecomeTheAccountsSet() throws Exception {
		long account = addAccount("Saved");
		long kept = attach(account, "kept.txt");
		long dropped = attach(account, "dropped.txt");
		// Every method of this proxy returns the array {"x"}, and the save is expected to fail
		// with NumberFormatException while both attachment rows stay.
		javax.servlet.http.HttpServletRequest badIds = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (proxy, method, args) -> new String[] {"x"});
		org.junit.jupiter.api.Assertions.assertThrows(NumberFormatException.class,
				() -> MSPAttachmentUtil.getInstance().saveAttachments("accounts", account, badIds, new java.util.HashMap<>(), new java.util.HashMap()));
		assertEquals(2, count("AccountAttachments WHERE ACCOUNTID = ?", account));
		// Saving with no request and a visibility map holding only kept stores kept as hidden and
		// removes dropped's attachment row.
		java.util.HashMap<Long, Boolean> visibility = new java.util.HashMap<>(java.util.Map.of(kept, false));
		MSPAttachmentUtil.getInstance().saveAttachments("accounts", account, null, visibility, new java.util.HashMap());
		assertEquals(1, count("AccountAttachments WHERE ACCOUNTID = ? AND TODISPLAY = FALSE AND ATTACHMENTID = ?", account, kept));
		assertEquals(0, count("SDeskAttachment WHERE ATTACHMENTID = ?", dropped));
	}

	@Test
	void deletingACommonAccountAttachmentDropsTheCache() throws Exception {
		long account = addAccount("Deleted");
		long own = attach(account, "own.txt");
		long common = attach(account, "common.txt");
		MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments("Account", java.util.Set.of(common));
		CacheRepository cache = CacheManager.getCacheRepository();
		assertEquals(200, call("DELETE", "/api/v3/accounts/" + account + "/attachments/" + own, null).status());
		// The cache entry is put there only after the first delete, so its absence at the end
		// comes from deleting the attachment made global.
		cache.addToCache("account-attachments", "cached", AccountUtil.ACCOUNTATTAHCMENTSTABLES);
		assertEquals(0, count("AccountAttachments WHERE ATTACHMENTID = ?", own) + count("SDeskAttachment WHERE ATTACHMENTID = ?", own));
		assertEquals(200, call("DELETE", "/api/v3/accounts/" + account + "/attachments/" + common, null).status());
		assertEquals(0, count("SDeskAttachment WHERE ATTACHMENTID = ?", common));
		assertEquals(null, cache.getFromCache("account-attachments", AccountUtil.ACCOUNTATTAHCMENTSTABLES, false));
	}

	@Test
	void restrictedAttachmentsNeedTheirRole() throws Exception {
		addUser("account-viewer", "ViewAccounts", acme);
		addUser("contract-viewer", "AddBillingContract", acme);
		AttachmentUtil util = AttachmentUtil.getInstance();
		long viewer = userId("account-viewer");
		long billing = userId("contract-viewer");
		assertTrue(util.canUserViewRestrictedAttachments("account", viewer) && util.canUserViewRestrictedAttachments("subaccount", viewer));
		assertTrue(!util.canUserViewRestrictedAttachments("accountcontract", viewer) && util.canUserViewRestrictedAttachments("accountcontract", billing));
		assertTrue(!util.canUserViewRestrictedAttachments("account", billing) && util.canUserViewRestrictedAttachments("request", billing));
		// A GET of account attachments by the viewer, navigated to Acme's attachments, is allowed
		// until the URI context is set to "info". Afterwards the context is reset to null so later
		// code does not see it.
		APIRequest request = new APIRequest(viewer, com.calvodex.sdpod.v3api.entity.Entity.getByName("account_attachment"), null, EntityOperation.GET, new InputData(new JSONObject()));
		request.navigationInfo = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getNavigationInfo("/accounts/" + acme + "/attachments");
		assertTrue(util.canUserViewRestrictedAttachments(request));
		APIContext.setURIContext(new URIContext("info"));
		assertTrue(!util.canUserViewRestrictedAttachments(request));
		APIContext.setURIContext(null);
		// Only accountcontract reports a visibility status among the two modules checked.
		assertTrue(util.isVisibilityStatusAvailableModule("accountcontract") && !util.isVisibilityStatusAvailableModule("Account"));
	}

	@Test
	void accountAttachmentsMadeGlobal() throws Exception {
		long account = addAccount("Global");
		long attachment = attach(account, "global.txt");
		// Made global for Request, the attachment keeps the account id as HELPDESKID; made global
		// for Account, HELPDESKID becomes null in both tables.
		MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments("Request", java.util.Set.of(attachment));
		assertEquals(1, count("SDeskAttachment WHERE ATTACHMENTID = ? AND HELPDESKID = ?", attachment, account));
		MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments("Account", java.util.Set.of(attachment));
		assertEquals(1, count("SDeskAttachment WHERE ATTACHMENTID = ? AND HELPDESKID IS NULL", attachment));
		assertEquals(1, count("AccountAttachments WHERE ATTACHMENTID = ? AND HELPDESKID IS NULL", attachment));
	}
}
