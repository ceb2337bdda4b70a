/*
 * Runs the admin utilities against the started server and its database: theme CSS per account,
 * technician sync and software packages with the integration server, job sheet PDFs,
 * template-to-group links, activation of unknown users' requests, and the scheduled CSV requester
 * import. One integration server from DCServerStandIn is started for the whole class. System
 * properties give its port, its key and the folders used for theme and attachment files. Tests
 * read back what that server was sent through DCServerStandIn.received(). Before each test the
 * admin is signed in on the thread and the MSP thread-local is cleared, so account or request
 * values set by one test do not carry into the next.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.ScheduledCSVUserImportUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.DCServerStandIn;
import com.calvodex.servicedesk.framework.ServerTestSupport;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;
import com.calvodex.servicedesk.setup.util.MSPCSSUtil;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin utilities, called as the core's flows call them, in the started server on data made through it. */
class AdminUtilitiesTest extends ServerTestSupport {
	/**
	 * Integration server shared by every test in the class; it is started once in
	 * startIntegrationServer and stopped in stopIntegrationServer.
	 */
	private static Server dcServer;
	/**
	 * Temporary folder holding the themes and attachments folders; the job sheet test also creates
	 * a plain file in it.
	 */
	private static Path folder;

	@BeforeAll
	static void startIntegrationServer() throws Exception {
		// Port 0 lets the system pick a free port, so the URL below can only be built after start,
		// from the port the first connector actually bound.
		dcServer = DCServerStandIn.start(0);
		folder = Files.createTempDirectory("admin-utils");
		System.setProperty("sdp.dc.url", "http://localhost:" + ((org.eclipse.jetty.server.ServerConnector) dcServer.getConnectors()[0]).getLocalPort());
		// The software package test asserts that this value arrives as the authorization of the
		// server call.
		System.setProperty("sdp.dc.key", "dc-key");
		System.setProperty("sdp.theme.dir", folder.resolve("themes").toString());
		// The job sheet test repoints this property at a plain file and sets it back to this same
		// folder in its finally block.
		System.setProperty("sdp.attachments.dir", folder.resolve("attachments").toString());
	}

	@AfterAll
	static void stopIntegrationServer() throws Exception {
		dcServer.stop();
	}

	@BeforeEach
	void signIn() throws Exception {
		// Removes entries from earlier tests on this thread, such as the account id under key "1"
		// and the request wrapper under key "17".
		MSPThreadLocal.clear();
		MDHThreadLocal.setUserId(userId(ADMIN_KEY));
		// Without this property the server reports its default build; tests that set 99999 or
		// 100104 do not clear it themselves and rely on this reset.
		System.clearProperty("sdp.dc.standin.build");
	}

	@SuppressWarnings("unchecked")
	private static <T> T stand(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
				"getParameter".equals(method.getName()) ? answers.get(args[0]) : answers.get(method.getName()));
	}

	private static String theme(long accountId) throws Exception {
		// Reads the stored theme for one account key through a new anonymous CSSUtil instance
		// rather than getInstance. It is called once for the null check and again for the text,
		// and yields null when nothing is stored.
		return new CSSUtil() { }.getUICustomization("theme_settings__" + accountId) == null ? null
				: new CSSUtil() { }.getUICustomization("theme_settings__" + accountId).toString();
	}

	@Test
	void themeIsWrittenAndStoredPerAccountAndCopiedToOtherAccounts() throws Exception {
		long acme = addAccount("Theme Acme"), beta = addAccount("Theme Beta"), gamma = addAccount("Theme Gamma");
		// The cast requires getInstance to return the MSP variant in this server setup.
		MSPCSSUtil css = (MSPCSSUtil) CSSUtil.getInstance();
		// The result is a JSON string whose success flag is true here, and a stylesheet named
		// customtheme__<account>.css is written with the colour as a CSS variable.
		assertTrue(new JSONObject(css.applyCustomizedCssSettings(new JSONObject().put("primary", "#336699"), String.valueOf(acme))).getBoolean("success"));
		assertTrue(Files.readString(folder.resolve("themes/customtheme__" + acme + ".css")).contains("--primary: #336699;"));
		assertEquals(1, count("GlobalPersonalize WHERE KEY = ? AND CREATEDBY = ?", "theme_settings__" + acme, userId(ADMIN_KEY)));
		// A second apply for the same account replaces the stored value: the lookup shows the new
		// colour and there is still one row for the key.
		css.applyCustomizedCssSettings(new JSONObject().put("primary", "#112233"), String.valueOf(acme));
		assertEquals("#112233", new JSONObject(theme(acme)).getString("primary"));
		assertEquals(1, count("GlobalPersonalize WHERE KEY = ?", "theme_settings__" + acme));

		// A value that is not a colour is refused with success false, and no row is stored for
		// beta, as the next count shows.
		assertFalse(new JSONObject(css.applyCustomizedCssSettings(new JSONObject().put("primary", "not a colour;"), String.valueOf(beta))).getBoolean("success"));
		// Account "0" writes the shared customtheme.css without an account suffix and stores no
		// theme_settings__0 row.
		css.applyCustomizedCssSettings(new JSONObject().put("primary", "#445566"), "0");
		assertEquals(0, count("GlobalPersonalize WHERE KEY IN (?, ?)", "theme_settings__" + beta, "theme_settings__0"));
		assertTrue(Files.exists(folder.resolve("themes/customtheme.css")));

		// Copies acme's stored theme to beta and gamma, giving each a stored row and its own
		// stylesheet; beta's failed apply left it no theme before this.
		css.applyThemeForAccounts(String.valueOf(acme), List.of(beta, gamma));
		assertEquals("#112233", new JSONObject(theme(beta)).getString("primary"));
		assertEquals("#112233", new JSONObject(theme(gamma)).getString("primary"));
		assertTrue(Files.exists(folder.resolve("themes/customtheme__" + gamma + ".css")));
	}

	@Test
	void themeIsReadForTheThreadsAccountFromTheCachedAccountThemes() throws Exception {
		long acme = addAccount("Read Acme"), bare = addAccount("Read Bare");
		MSPCSSUtil css = (MSPCSSUtil) CSSUtil.getInstance();
		css.applyCustomizedCssSettings(new JSONObject().put("primary", "#abcdef"), "0");
		css.applyCustomizedCssSettings(new JSONObject().put("primary", "#010203"), String.valueOf(acme));
		// Key "1" holds the thread's account id, so the unsuffixed "theme_settings" key resolves
		// to that account's theme.
		MSPThreadLocal.get().put("1", String.valueOf(acme));
		assertEquals("#010203", CSSUtil.getInstance().getUICustomization("theme_settings").getString("primary"));
		MSPThreadLocal.get().put("1", String.valueOf(bare));
		// An account with no theme gets an empty object; it does not fall back to the theme saved
		// for account "0".
		assertTrue(CSSUtil.getInstance().getUICustomization("theme_settings").isEmpty());
		MSPThreadLocal.clear();
		// With no account on the thread, the theme saved under "0" is returned.
		assertEquals("#abcdef", CSSUtil.getInstance().getUICustomization("theme_settings").getString("primary"));
		assertEquals("#010203", css.getAccountBasedThemes().getJSONObject(String.valueOf(acme)).getString("primary"));
		// The account map is keyed by account id as a string and holds only accounts that have a
		// theme.
		assertFalse(css.getAccountBasedThemes().has(String.valueOf(bare)));

		// Stores a row for bare whose data is not JSON, and then a theme for a new account. The
		// map read afterwards still holds acme but not the later account.
		insert("GlobalPersonalize", "KEY", "theme_settings__" + bare, "DATA", "not json");
		long later = addAccount("Read Later");
		css.applyCustomizedCssSettings(new JSONObject().put("primary", "#020304"), String.valueOf(later));
		JSONObject partial = css.getAccountBasedThemes();
		assertTrue(partial.has(String.valueOf(acme)) && !partial.has(String.valueOf(later)));
	}

	@Test
	void technicianUpdatesAndDeletesAreSentToTheIntegrationServer() throws Exception {
		addUser("dc-tech", "SDAccountAdmin", null);
		DataObject userDO = DataAccessUtil.getInstance().get(query("AaaUser", "USER_ID", userId("dc-tech")));
		TechnicianDefForm form = new TechnicianDefForm();
		form.setLoginName("dctech");
		form.setDomainName("NEWDOM");
		form.setRoles(new String[] {"SDAccountAdmin", "NoSuchRole"});
		// Number of calls received so far; the last assertion checks that the first update and
		// delete added to it.
		int before = DCServerStandIn.received().length();
		// An empty string is the result when the update goes through.
		assertEquals("", DCTechnicianUtil.getInstance().updateUserDetails(null, "OLDDOM", userDO, form, "technician"));
		JSONArray received = DCServerStandIn.received();
		// Each received entry holds the action name and the request body as a JSON string.
		JSONObject sent = new JSONObject(received.getJSONObject(received.length() - 1).getString("body"));
		assertEquals("updateUser", received.getJSONObject(received.length() - 1).getString("action"));
		assertEquals("OLDDOM", sent.getString("oldDomainName"));
		assertEquals(userId("dc-tech"), sent.getLong("userId"));
		// Role ids follow the order of the form's roles: the known SDAccountAdmin gives a positive
		// id at index 0 and the unknown NoSuchRole a JSON null at index 1.
		assertTrue(sent.getJSONArray("roleIds").isNull(1) && sent.getJSONArray("roleIds").getLong(0) > 0);

		// One deleteUser call goes out per login name, so two names give the last two entries.
		DCTechnicianUtil.getInstance().deleteUserDetails(null, List.of(Map.of("loginName", "a"), Map.of("loginName", "b")), form, "technician");
		received = DCServerStandIn.received();
		assertEquals("deleteUser", received.getJSONObject(received.length() - 1).getString("action"));
		assertEquals("deleteUser", received.getJSONObject(received.length() - 2).getString("action"));

		// With this build reported, the update and delete together add exactly two entries, and
		// the last is a getBuildNumber request rather than updateUser or deleteUser.
		System.setProperty("sdp.dc.standin.build", "99999");
		int sentSoFar = DCServerStandIn.received().length();
		assertEquals("", DCTechnicianUtil.getInstance().updateUserDetails(null, "OLDDOM", userDO, form, "technician"));
		DCTechnicianUtil.getInstance().deleteUserDetails(null, List.of(Map.of("loginName", "a")), form, "technician");
		assertEquals("getBuildNumber", DCServerStandIn.received().getJSONObject(DCServerStandIn.received().length() - 1).getString("action"));
		assertEquals(sentSoFar + 2, DCServerStandIn.received().length());
		assertTrue(before < sentSoFar);
	}

	/**
	 * Builds SELECT * FROM table WHERE column = value; the tests pass it to DataAccessUtil to load
	 * a DataObject.
	 */
	private static SelectQueryImpl query(String table, String column, Object value) {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		return query;
	}

	@Test
	void softwarePackagesAreStoredWithTheServersCustomerMappings() throws Exception {
		addAccount("Pkg Acme");
		addAccount("Pkg Globex");
		// The server's package-to-customer pairs, given as id:accountName separated by semicolons;
		// 103 names no account and is not among the local packages.
		System.setProperty("sdp.dc.standin.packages", "101:Pkg Acme;102:Pkg Globex;103:Not An Account");
		Hashtable<Long, String> packages = new Hashtable<>(Map.of(101L, "Agent", 102L, "Office"));
		MSPDCFormUtil formUtil = (MSPDCFormUtil) FormUtil.getInstance();
		formUtil.updateDCSoftwareInfo(packages);
		// The second run checks repeat imports: the tables still hold two packages and two
		// mappings.
		formUtil.updateDCSoftwareInfo(packages);
		assertEquals(2, count("DCSoftwareInfo"));
		// AND binds tighter than OR, so a row counts if it matches either pair. Together with the
		// total of 2 below, this leaves no mapping for 103.
		assertEquals(2, count("DCPackageCustomerMapping WHERE SOFTWAREID = 101 AND ACCOUNTNAME = 'Pkg Acme' OR SOFTWAREID = 102 AND ACCOUNTNAME = 'Pkg Globex'"));
		assertEquals(2, count("DCPackageCustomerMapping"));
		assertEquals(Map.of(101L, "Agent", 102L, "Office"), formUtil.getSoftwareList());
		JSONObject call = DCServerStandIn.received().getJSONObject(DCServerStandIn.received().length() - 1);
		// The default request body lists "MSP Organization", and with the default build the query
		// carries no accountNames parameter.
		assertTrue(new JSONArray(call.getString("body")).toList().contains("MSP Organization"));
		assertEquals("dc-key", call.getString("authorization"));
		assertFalse(call.getString("query").contains("accountNames"));

		System.setProperty("sdp.dc.standin.build", "100104");
		formUtil.updateDCSoftwareInfo(packages);
		// With build 100104 the account names move into the query, URL-encoded, so "MSP
		// Organization," appears as MSP+Organization%2C.
		assertTrue(DCServerStandIn.received().getJSONObject(DCServerStandIn.received().length() - 1).getString("query").contains("accountNames=MSP+Organization%2C"));

		// The server now expects another key, so the update throws and the stored packages stay at
		// two. The property is cleared in finally because the per-test reset does not touch it.
		System.setProperty("sdp.dc.standin.key", "another-key");
		try {
			assertThrows(Exception.class, () -> formUtil.updateDCSoftwareInfo(packages));
			assertEquals(2, count("DCSoftwareInfo"));
		} finally {
			System.clearProperty("sdp.dc.standin.key");
		}
	}

	@Test
	void jobSheetIsAttachedToTheRequestsNotifications() throws Exception {
		long acme = addAccount("Sheet Acme");
		long request = add("requests", "request", new JSONObject().put("subject", "Printer jam").put("account", reference(acme)));
		// The file name pattern has a ${workorderid} placeholder; for request 42 it gives
		// Sheet_42.pdf.
		insert("GlobalConfig", "CATEGORY", "jobsheet", "PARAMETER", "FileName", "PARAMVALUE", "Sheet_${workorderid}");
		StringWriter out = new StringWriter();
		// The response answers only getWriter; whatever the generator writes ends up in out.
		HttpServletResponse response = stand(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(out, true)));
		PDFGen.getInstance().generateJobSheet(stand(HttpServletRequest.class, Map.of("workOrderID", String.valueOf(request))), response);
		// The writer receives a JSON array of arrays, and the first element of the first inner
		// array describes the attachment.
		JSONObject attachment = new JSONArray(out.toString()).getJSONArray(0).getJSONObject(0);
		assertEquals("Sheet_" + request + ".pdf", attachment.getString("name"));
		assertEquals("notification", attachment.getString("module"));
		// ISO-8859-1 maps every byte to a character, so the binary PDF reads without decoding
		// errors and can be checked for its %PDF header.
		assertTrue(Files.readString(Path.of(attachment.getString("path")), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals(1, count("Attachment WHERE WORKORDERID = ? AND ATTACHMENTID = ?", request, attachment.getLong("id")));

		// Blanking the pattern makes the generator fall back to the name JobSheet.pdf.
		UpdateQueryImpl emptyName = new UpdateQueryImpl("GlobalConfig");
		emptyName.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "jobsheet", QueryConstants.EQUAL));
		emptyName.setUpdateColumn("PARAMVALUE", "");
		ResourcesUtil.getInstance().update(emptyName);
		StringWriter second = new StringWriter();
		PDFGen.getInstance().generateJobSheet(stand(HttpServletRequest.class, Map.of("workOrderID", String.valueOf(request))),
				stand(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(second, true))));
		assertEquals("JobSheet.pdf", new JSONArray(second.toString()).getJSONArray(0).getJSONObject(0).getString("name"));

		// A plain file where the attachments folder should be makes generation throw
		// SDPAPIException with code 4004. The finally block restores the folder for later calls.
		Path notAFolder = Files.createFile(folder.resolve("plain-file"));
		System.setProperty("sdp.attachments.dir", notAFolder.toString());
		try {
			SDPAPIException failed = assertThrows(SDPAPIException.class, () -> PDFGen.getInstance().generateJobSheet(
					stand(HttpServletRequest.class, Map.of("workOrderID", String.valueOf(request))), stand(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(new StringWriter())))));
			assertEquals(4004, failed.getCode());
		} finally {
			System.setProperty("sdp.attachments.dir", folder.resolve("attachments").toString());
		}
	}

	@Test
	void templateGroupsFollowTheGivenAndMappedAccounts() throws Exception {
		long acme = addAccount("Group Acme"), beta = addAccount("Group Beta"), gamma = addAccount("Group Gamma");
		addSite("Acme HQ", acme);
		addSite("Beta HQ", beta);
		addSite("Gamma HQ", gamma);
		long acmeGroup = add("support_groups", "support_group", new JSONObject().put("name", "Acme L1").put("account", reference(acme)).put("site", new JSONObject().put("name", "Acme HQ")));
		long betaGroup = add("support_groups", "support_group", new JSONObject().put("name", "Beta L1").put("account", reference(beta)).put("site", new JSONObject().put("name", "Beta HQ")));
		long gammaGroup = add("support_groups", "support_group", new JSONObject().put("name", "Gamma L1").put("account", reference(gamma)).put("site", new JSONObject().put("name", "Gamma HQ")));
		// The template is linked to beta only, through ReqtempAccountMapping.
		long template = insert("RequestTemplate_List", "TEMPLATENAME", "Laptop").getLong("TEMPLATEID");
		insert("ReqtempAccountMapping", "TEMPLATEID", template, "ACCOUNTID", beta);

		MSPTemplateToGroupUtil util = (MSPTemplateToGroupUtil) TemplateToGroupUtil.getInstance();
		// Groups come from the given accounts plus the template's mapped accounts: [acme] plus
		// mapped beta gives the Acme and Beta groups, but not Gamma.
		assertEquals(Set.of(acmeGroup, betaGroup), util.getSelectedGroupsList(template, new String[] {String.valueOf(acme)}).keySet());
		// Without an account argument only the mapped account counts, so only Beta's group is
		// returned.
		assertEquals(Set.of(betaGroup), util.getSelectedGroupsList(template).keySet());
		// A null array returns groups of all accounts, checked with containsAll because rows from
		// other tests may be present too.
		assertTrue(util.getSelectedGroupsList(template, null).keySet().containsAll(Set.of(acmeGroup, betaGroup, gammaGroup)));

		DataObject rtDO = DataAccessUtil.getInstance().get(query("RequestTemplate_List", "TEMPLATEID", template));
		assertEquals(template, util.getRequestTemplateId(rtDO));
		String[] chosen = {String.valueOf(acmeGroup), String.valueOf(gammaGroup)};
		// Key "17" holds the current request, whose associated_accounts parameter is a JSON array
		// of account ids.
		MSPThreadLocal.get().put("17", new SDRequestWrapper(stand(HttpServletRequest.class, Map.of("associated_accounts", "[" + acme + "," + beta + "]"))));
		// On add with accounts [acme, beta], only the Acme group of the two chosen groups is
		// linked; Gamma's group is left out.
		util.handleTechnicianGroups(rtDO, chosen, Set.of(), "add");
		assertEquals(1, count("TemplateToGroup WHERE TEMPLATEID = ?", template));
		assertEquals(1, count("TemplateToGroup WHERE TEMPLATEID = ? AND GROUPID = ?", template, acmeGroup));
		MSPThreadLocal.get().put("17", new SDRequestWrapper(stand(HttpServletRequest.class, Map.of("associated_accounts", "[]"))));
		// On edit with no associated accounts and Acme already linked, the Gamma group is added
		// too, giving two links.
		util.handleTechnicianGroups(rtDO, chosen, Set.of(String.valueOf(acmeGroup)), "edit");
		assertEquals(2, count("TemplateToGroup WHERE TEMPLATEID = ?", template));
		// The third argument removes Gamma's group, and no group is added.
		util.handleAddAndDeleteTechniciansGroups(template, Set.of(), Set.of(String.valueOf(gammaGroup)));
		assertEquals(0, count("TemplateToGroup WHERE TEMPLATEID = ? AND GROUPID = ?", template, gammaGroup));
	}

	@Test
	void approvedUnknownUsersRequestsMoveToTheParentsAccountSiteAndContract() throws Exception {
		long acme = addAccount("Unknown Acme");
		long site = addSite("Unknown HQ", acme);
		addRequester("unknown-parent", acme);
		long contract = insert("AccountContract", "ACCOUNTID", acme, "CONTRACTNAME", "Gold", "ISACTIVECONTRACT", true).getLong("CONTRACTID");
		addUser("unknown-sender", null, null);
		// Marks the sender as an unapproved SDUser, and the request below is then reassigned to
		// the sender and put On Hold.
		insert("SDUser", "USERID", userId("unknown-sender"), "STATUS", "Unapproved");
		long request = add("requests", "request", new JSONObject().put("subject", "Mail from a stranger"));
		UpdateQueryImpl held = new UpdateQueryImpl("WorkOrder");
		held.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), request, QueryConstants.EQUAL));
		held.setUpdateColumn("REQUESTERID", userId("unknown-sender"));
		held.setUpdateColumn("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("On Hold"));
		ResourcesUtil.getInstance().update(held);

		DataObject requests = DataAccessUtil.getInstance().get(query("WorkOrder", "WORKORDERID", request));
		// Returns the ids of the requests handled. The parent requester's account acme supplies
		// the request's account, site, Open status and active contract, and the sender becomes
		// Active in that site.
		assertEquals(List.of(request), UnapprovedUserUtil.getInstance().activateUnknownUsersWO(requests, null, null, null, userId("unknown-parent")));
		assertEquals(1, count("WorkOrderAccountMapping WHERE WORKORDERID = ? AND ACCOUNTID = ?", request, acme));
		assertEquals(1, count("WorkOrder WHERE WORKORDERID = ? AND SITEID = ? AND STATUSID = ?", request, site, HdServiceDeskUtil.getInstance().getStatusID("Open")));
		assertEquals(1, count("WorkOrderToContract WHERE WORKORDERID = ? AND CONTRACTID = ?", request, contract));
		assertEquals(1, count("SDUser WHERE USERID = ? AND STATUS = 'Active' AND SITEID = ?", userId("unknown-sender"), site));

		long loose = add("requests", "request", new JSONObject().put("subject", "No account"));
		// Without a parent user the request is still returned, but it gets no account mapping.
		assertEquals(List.of(loose), UnapprovedUserUtil.getInstance().activateUnknownUsersWO(DataAccessUtil.getInstance().get(query("WorkOrder", "WORKORDERID", loose)), null, null, null, null));
		assertEquals(0, count("WorkOrderAccountMapping WHERE WORKORDERID = ? AND ACCOUNTID IS NOT NULL", loose));
	}

	@Test
	void anApprovedUnknownUsersRequestStaysFoundInAParentAccountWithoutContract() throws Exception {
		// The parent's account has a site but no contract, so the request fetched through the API
		// shows the account and a null accountcontract.
		long bare = addAccount("Bare Parent");
		addSite("Bare HQ", bare);
		addRequester("bare-parent", bare);
		long request = add("requests", "request", new JSONObject().put("subject", "Stranger"));
		UnapprovedUserUtil.getInstance().activateUnknownUsersWO(DataAccessUtil.getInstance().get(query("WorkOrder", "WORKORDERID", request)), null, null, null, userId("bare-parent"));
		JSONObject found = call("GET", "/api/v3/requests/" + request, null).json().getJSONObject("request");
		assertEquals(bare, found.getJSONObject("account").getLong("id"));
		assertTrue(found.isNull("accountcontract"));
	}

	@Test
	void scheduledCsvImportAddsRequestersWithAccountAndSiteAndRefusesMissingColumns() throws Exception {
		long acme = addAccount("Csv Acme");
		long site = addSite("Csv HQ", acme);
		Properties mapping = new Properties();
		// Maps import fields to CSV header names.
		mapping.putAll(Map.of("displayname", "Name", "loginname", "Login", "password", "Password", "account", "Account", "office", "Office"));
		// Bob's account does not exist, so of the two rows one is added and one fails.
		String csv = "Name,Login,Password,Account,Office\nCsv Ann,ann,secret,Csv Acme,Csv HQ\nCsv Bob,bob,secret,No Such Account,Csv HQ\n";
		ScheduledCSVUserImportUtil util = ScheduledCSVUserImportUtil.getInstance();
		// The import runs in the background; the loop polls up to 100 times at 50 ms, about 5 s,
		// for Completed, and the assertions fail if it never gets there.
		long schedule = util.scheduleUserImport(csv, mapping);
		for (int i = 0; i < 100 && count("UserCSVImportSchedule WHERE SCHEDULEID = ? AND STATUS = 'Completed'", schedule) == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, count("UserCSVImportSchedule WHERE SCHEDULEID = ? AND ADDEDCOUNT = 1 AND FAILEDCOUNT = 1", schedule));
		// Joins the user, account mapping, site and login rows to confirm Ann was created with all
		// of them.
		assertEquals(1, count("AaaUser u JOIN RequesterAccountMapping r ON r.USERID = u.USER_ID JOIN SDUser s ON s.USERID = u.USER_ID"
				+ " JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE u.FIRST_NAME = 'Csv Ann' AND r.ACCOUNTID = ? AND s.SITEID = ? AND l.NAME = 'ann'", acme, site));

		Properties noAccount = new Properties();
		noAccount.putAll(Map.of("displayname", "Name", "loginname", "Login", "password", "Password", "office", "Office"));
		// Mapping without an account column is refused at scheduling time with the shared error
		// message, which names the required columns.
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> util.scheduleUserImport(csv, noAccount));
		assertEquals(ScheduledCSVUserImportUtil.getErrorMessage(), refused.getMessage());
		assertTrue(refused.getMessage().contains("Name, Login Name & Password"));
		Properties noName = new Properties();
		// Using "firstname" in place of "displayname" is refused as well.
		noName.putAll(Map.of("firstname", "Name", "loginname", "Login", "password", "Password", "account", "Account", "office", "Office"));
		assertThrows(IllegalArgumentException.class, () -> util.scheduleUserImport(csv, noName));
	}
}
