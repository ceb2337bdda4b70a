/*
 * Exercises the service template utility against rows written through the server test support. It
 * checks four things: how approval settings are copied between templates, which request form
 * fields are mandatory, which approvers each account offers, and how SLA associations are limited
 * to accounts. signIn resets the thread-local context before every test, and the tests then change
 * that context partway through to show that results follow the caller. The caller can be set by a
 * thread-local account, an MSP map entry or the signed-in user. The helpers ids and associationIds
 * reduce JSON option lists and association rows to sets, so assertions compare membership and
 * ignore order. The casts to MSPServiceTemplateUtil throw ClassCastException unless getInstance
 * returns that type.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The service template utility, called as the core's flows call it, on data made through the server. */
class ServiceTemplateTest extends ServerTestSupport {
	/**
	 * Replaced in signIn before every test.
	 */
	private ServiceTemplateUtil util;

	/**
	 * Clears all three thread-local contexts, so an MSP entry, account or user that an earlier
	 * test set does not carry into the next one.
	 */
	@BeforeEach
	void signIn() throws Exception {
		MSPThreadLocal.clear();
		AccountThreadLocal.setAccountId(null);
		// The admin is the default caller; the approver test swaps in a requester and then
		// restores the admin.
		MDHThreadLocal.setUserId(userId(ADMIN_KEY));
		util = ServiceTemplateUtil.getInstance();
	}

	/**
	 * Inserts a RequestTemplate_List row holding only a name and returns its generated TEMPLATEID.
	 */
	private static long template(String name) throws Exception {
		return insert("RequestTemplate_List", "TEMPLATENAME", name).getLong("TEMPLATEID");
	}

	/**
	 * Adds a user bound to an account, site and department and returns its id. A null email leaves
	 * email_id out of the input, and the approver test expects it back as an empty string.
	 */
	private static long user(String name, String email, long account, long site, long department) throws Exception {
		JSONObject user = new JSONObject().put("name", name).put("account", reference(account)).put("site", reference(site)).put("department", reference(department));
		return add("users", "user", email == null ? user : user.put("email_id", email));
	}

	/**
	 * Any duplicate ids collapse into one entry, so callers compare which ids are present, not how
	 * many or in what order.
	 */
	private static Set<Object> ids(JSONArray options) {
		Set<Object> ids = new HashSet<>();
		options.forEach(option -> ids.add(((JSONObject) option).getString("id")));
		return ids;
	}

	/**
	 * Reads only SC_TemplateSLAAssociation rows; rows of other tables in the data object are
	 * ignored.
	 */
	private static Set<Long> associationIds(DataObject dobj) {
		Set<Long> ids = new HashSet<>();
		dobj.getRows("SC_TemplateSLAAssociation").forEachRemaining(row -> ids.add(row.getLong("ID")));
		return ids;
	}

	/**
	 * Copies approval settings from source to two targets: a full copy with false, and a reduced
	 * one with true. A default-workflow template, configured under account "0", is then copied as
	 * well.
	 */
	@Test
	void approvalSetUpIsCopiedPerAccountOfTheCopyAndForTheDefaultWorkflow() throws Exception {
		long acme = addAccount("Copy Acme");
		long site = addSite("Copy HQ", acme);
		long dept = insert("DepartmentDefinition", "DEPTNAME", "Copy Sales", "SITEID", site).getLong("DEPTID");
		// Ids are kept as strings because stage approver arrays hold strings; Bob has no email.
		String ann = String.valueOf(user("Copy Ann", "ann@copy.test", acme, site, dept)), bob = String.valueOf(user("Copy Bob", null, acme, site, dept));
		long source = template("Laptop"), copy = template("Laptop (copy)"), names = template("Laptop (from incident)");
		MSPServiceCatalogUtil catalog = MSPServiceCatalogUtil.getInstance();
		// Stage 3 holds an org role written as <id>_orgRoleId rather than a user id, so the copy
		// has to carry role approvers as well.
		HashMap<String, String[]> stages = new HashMap<>(Map.of("Stage1Approval", new String[] {ann}, "Stage2Approval", new String[] {bob}, "Stage3Approval",
				new String[] {"1_orgRoleId"}));
		// The first and third flags come back as AUTOAPPROVAL and FIRSTRESPONSE, and the second
		// and fourth as ALLSHOULDAPPROVE and ASSIGNTECHIFAPPROVED. The last map names stages 1 to
		// 3.
		catalog.updateConfigForServiceTemplate(String.valueOf(acme), String.valueOf(source), 9L, true, false, true, false, stages, new HashMap<>(Map.of(1, "Manager", 2, "Finance", 3, "Roles")));
		// Both targets start with an acme configuration that has no SLA, no flags and no stages,
		// so every set value seen afterward was written by the copy.
		for (long target : new long[] {copy, names}) {
			catalog.updateConfigForServiceTemplate(String.valueOf(acme), String.valueOf(target), null, false, false, false, false, new HashMap<>(), new HashMap<>());
		}

		util.copyApprovalDetails(source, copy, false);
		assertEquals(1, count("ServiceTempAccMapping WHERE TEMPLATEID = ? AND ACCOUNTID = ? AND SLAID = 9 AND AUTOAPPROVAL AND FIRSTRESPONSE"
				+ " AND NOT ALLSHOULDAPPROVE AND NOT ASSIGNTECHIFAPPROVED", copy, acme));
		// Stage numbers come back as Long keys, each holding a list of its approvers.
		assertEquals(Map.of(1L, List.of(ann), 2L, List.of(bob), 3L, List.of("1_orgRoleId")), catalog.getSelectedApproversForServiceTemplate(String.valueOf(copy), String.valueOf(acme)));
		assertEquals(catalog.getApprovalConfigurations(source, acme).toString(), catalog.getApprovalConfigurations(copy, acme).toString());

		// With true, the SLA stays null, auto-approval stays off and no stage approvers are
		// copied, but the approval configurations still equal the source's.
		util.copyApprovalDetails(source, names, true);
		assertEquals(1, count("ServiceTempAccMapping WHERE TEMPLATEID = ? AND ACCOUNTID = ? AND SLAID IS NULL AND NOT AUTOAPPROVAL", names, acme));
		assertTrue(catalog.getSelectedApproversForServiceTemplate(String.valueOf(names), String.valueOf(acme)).isEmpty());
		assertEquals(catalog.getApprovalConfigurations(source, acme).toString(), catalog.getApprovalConfigurations(names, acme).toString());

		long shared = template("Badge"), sharedCopy = template("Badge (copy)");
		// Account "0" stores the mapping with a null ACCOUNTID, as the count after the copy shows.
		catalog.updateConfigForServiceTemplate("0", String.valueOf(shared), 4L, false, true, false, true, new HashMap<>(Map.of("Stage1Approval", new String[] {bob})),
				new HashMap<>(Map.of(1, "Security")));
		// shared also has an empty acme mapping, yet the assertions below expect its account-less
		// settings to reach sharedCopy.
		catalog.updateConfigForServiceTemplate(String.valueOf(acme), String.valueOf(shared), null, false, false, false, false, new HashMap<>(), new HashMap<>());
		catalog.updateConfigForServiceTemplate(String.valueOf(acme), String.valueOf(sharedCopy), null, false, false, false, false, new HashMap<>(), new HashMap<>());
		util.copyApprovalDetails(shared, sharedCopy, false);
		assertEquals(1, count("ServiceTempAccMapping WHERE TEMPLATEID = ? AND ACCOUNTID IS NULL AND SLAID = 4 AND ALLSHOULDAPPROVE AND ASSIGNTECHIFAPPROVED", sharedCopy));
		assertEquals(Map.of(1L, List.of(bob)), catalog.getSelectedApproversForServiceTemplate(String.valueOf(sharedCopy), "0"));
		// The copy inherits the default workflow that the source had through account "0".
		assertTrue(catalog.getTemplatesWithDefaultWorkflow().contains(sharedCopy));
	}

	@Test
	void requestFormHasTheSiteMandatory() throws Exception {
		Map<String, Boolean> mandatory = new HashMap<>();
		// Fields are requested for a new form in the Technician context, with the remaining
		// arguments null or false.
		for (Object field : ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, template("Printer"), "Technician", null, "new", null, false)) {
			mandatory.put(((FieldDetail) field).getName(), ((FieldDetail) field).isMandatory());
		}
		// Comparing against Boolean means a field that is missing (null) fails the test instead of
		// passing as false.
		assertEquals(true, mandatory.get("SITEID"));
		assertEquals(true, mandatory.get("TITLE"));
		assertEquals(false, mandatory.get("CATEGORYID"));
	}

	@Test
	void approversAreUsersOfTheAccountsSitesAndTheMspOrgWithoutAccountRoles() throws Exception {
		// msp is the MSP organization's account; its users are expected next to each customer
		// account's users.
		long acme = addAccount("Appr Acme"), beta = addAccount("Appr Beta"), msp = AccountUtil.getInstance().getMSPOrganization();
		long acmeSite = addSite("Appr Acme HQ", acme), betaSite = addSite("Appr Beta HQ", beta), mspSite = addSite("Appr MSP HQ", msp);
		long acmeDept = insert("DepartmentDefinition", "DEPTNAME", "Acme Sales", "SITEID", acmeSite).getLong("DEPTID");
		long betaDept = insert("DepartmentDefinition", "DEPTNAME", "Beta Sales", "SITEID", betaSite).getLong("DEPTID");
		long mspDept = insert("DepartmentDefinition", "DEPTNAME", "MSP Desk", "SITEID", mspSite).getLong("DEPTID");
		long ann = user("Ann", "ann@acme.test", acme, acmeSite, acmeDept), bob = user("Bob", "bob@beta.test", beta, betaSite, betaDept);
		long mia = user("Mia", null, msp, mspSite, mspDept);
		long head = insert("OrgRoles", "ORGROLENAME", "Department Head", "ASSOCIATEDENTITY", "department").getLong("ORGROLEID");
		// Ann holds the role for Beta's department, but the role description checked later shows
		// her own department, Acme Sales.
		insert("OrgRoleUsers", "ORGROLEID", head, "ENTITYID", betaDept, "USERID", ann);

		// Element 0 carries "users" and element 1 carries "org_roles".
		JSONArray approvers = ((MSPServiceTemplateUtil) util).getAccountApprovers(acme);
		// Bob, who belongs to beta, is left out; the MSP user Mia is included.
		assertEquals(Set.of(String.valueOf(ann), String.valueOf(mia)), ids(approvers.getJSONObject(0).getJSONArray("users")));
		Map<Object, Object> emails = new HashMap<>();
		approvers.getJSONObject(0).getJSONArray("users").forEach(user -> emails.put(((JSONObject) user).get("id"), ((JSONObject) user).get("email_id")));
		// Mia was created without an email and is returned with "" as her email_id.
		assertEquals(Map.of(String.valueOf(ann), "ann@acme.test", String.valueOf(mia), ""), emails);
		assertEquals(Set.of(String.valueOf(head)), ids(approvers.getJSONObject(1).getJSONArray("org_roles")));

		// Putting beta's id under key "1" of the MSP map switches the details to beta, giving Bob,
		// Mia and the role keyed <id>_orgRoleId.
		MSPThreadLocal.get().put("1", String.valueOf(beta));
		assertEquals(Set.of(String.valueOf(bob), String.valueOf(mia), head + "_orgRoleId"), util.getServiceApproverDetails().keySet());
		MSPThreadLocal.clear();
		// With the map cleared but Bob signed in, the same set comes back, so the account also
		// follows the requesting user.
		MDHThreadLocal.setUserId(bob);
		Map<String, Map<String, String>> asRequester = util.getServiceApproverDetails();
		assertEquals(Set.of(String.valueOf(bob), String.valueOf(mia), head + "_orgRoleId"), asRequester.keySet());
		// The role's EMAIL entry is a leading space followed by the holder's name, email and
		// department, each in brackets.
		assertEquals(" [Ann] [ann@acme.test] [Acme Sales]", asRequester.get(head + "_orgRoleId").get("EMAIL"));

		long laptop = template("Appr Laptop"), badge = template("Appr Badge");
		// Laptop's stage-1 approver Bob is set for beta only, while badge's approver Mia is set
		// for account "0".
		MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(String.valueOf(beta), String.valueOf(laptop), null, false, false, false, false,
				new HashMap<>(Map.of("Stage1Approval", new String[] {String.valueOf(bob)})), new HashMap<>());
		MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate("0", String.valueOf(badge), null, false, false, false, false,
				new HashMap<>(Map.of("Stage1Approval", new String[] {String.valueOf(mia)})), new HashMap<>());
		// Bob is signed in, so laptop resolves through beta's configuration.
		assertEquals(List.of(String.valueOf(bob)), util.getApproversForService(laptop, 1));
		assertEquals(List.of(String.valueOf(mia)), util.getApproversForService(badge, 1));
		// As the admin, laptop gives null (not an empty list), while badge's account-"0" list
		// still applies.
		MDHThreadLocal.setUserId(userId(ADMIN_KEY));
		assertNull(util.getApproversForService(laptop, 1));
		assertEquals(List.of(String.valueOf(mia)), util.getApproversForService(badge, 1));

		// A GlobalConfig ApprovalRestriction row with AllowedUsers set to AllUsers widens acme's
		// user list to include Bob and the admin.
		insert("GlobalConfig", "CATEGORY", "ApprovalRestriction", "PARAMETER", "AllowedUsers", "PARAMVALUE", "AllUsers");
		assertTrue(ids(((MSPServiceTemplateUtil) util).getAccountApprovers(acme).getJSONObject(0).getJSONArray("users")).containsAll(Set.of(String.valueOf(bob), String.valueOf(userId(ADMIN_KEY)))));
	}

	@Test
	void slaAssociationsAreKeptToTheUsersAccounts() throws Exception {
		long acme = addAccount("Sla Acme"), beta = addAccount("Sla Beta");
		long acmeSite = addSite("Sla Acme HQ", acme);
		long acmeDept = insert("DepartmentDefinition", "DEPTNAME", "Sla Sales", "SITEID", acmeSite).getLong("DEPTID");
		long ann = user("Sla Ann", null, acme, acmeSite, acmeDept);
		long laptop = template("Sla Laptop"), badge = template("Sla Badge");
		// ofAcme and ofBeta are each mapped to one account, ofAll is mapped to no account, and
		// badgeOfAcme belongs to the other template.
		long ofAcme = insert("SC_TemplateSLAAssociation", "TEMPLATE", laptop).getLong("ID");
		long ofBeta = insert("SC_TemplateSLAAssociation", "TEMPLATE", laptop).getLong("ID");
		long ofAll = insert("SC_TemplateSLAAssociation", "TEMPLATE", laptop).getLong("ID");
		long badgeOfAcme = insert("SC_TemplateSLAAssociation", "TEMPLATE", badge).getLong("ID");
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", ofAcme, "ACCOUNTID", acme);
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", ofBeta, "ACCOUNTID", beta);
		insert("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID", badgeOfAcme, "ACCOUNTID", acme);

		// For Ann with no thread account: her account's associations on both templates, plus the
		// unmapped one.
		assertEquals(Set.of(ofAcme, ofAll, badgeOfAcme), associationIds(((MSPServiceTemplateUtil) util).getServiceTemplateSLAAssociationsForMSP(ann)));
		AccountThreadLocal.setAccountId(beta);
		// With beta as the thread account, the admin sees only beta's association and the unmapped
		// one.
		assertEquals(Set.of(ofBeta, ofAll), associationIds(((MSPServiceTemplateUtil) util).getServiceTemplateSLAAssociationsForMSP(userId(ADMIN_KEY))));
		// Passing 0L and the template explicitly returns every laptop association, whatever
		// account it maps to; badge's association is excluded by template.
		assertEquals(Set.of(ofAcme, ofBeta, ofAll), associationIds(((MSPServiceTemplateUtil) util).getServiceTemplateSLAAssociationsForMSP(userId(ADMIN_KEY), 0L, laptop, null)));
		// Cleared so that the later calls fall back to Ann's own account.
		AccountThreadLocal.setAccountId(null);

		// For Ann at her site, her account's association and the unmapped one validate, and beta's
		// does not.
		assertTrue(util.validateRequestSLAAssociation(ofAcme, laptop, ann, acmeSite));
		assertTrue(util.validateRequestSLAAssociation(ofAll, laptop, ann, acmeSite));
		assertFalse(util.validateRequestSLAAssociation(ofBeta, laptop, ann, acmeSite));

		SelectQueryImpl allowed = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		allowed.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
		// The util combines the TEMPLATE = laptop criteria with Ann's account restriction; when
		// the query runs, only ofAcme and ofAll remain.
		allowed.setCriteria(util.modifySLAAllowedValueCriteriaForServiceRequestTemplate(
				new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), laptop, QueryConstants.EQUAL), ann, laptop));
		assertEquals(Set.of(ofAcme, ofAll), associationIds(DataAccessUtil.getInstance().get(allowed)));

		// Group 501 maps to acme and 502 to beta, while 503 has no UserGroup row.
		insert("UserGroup", "USERGROUPID", 501L, "NAME", "Acme desk");
		insert("UserGroup", "USERGROUPID", 502L, "NAME", "Beta desk");
		insert("UserGroupsAccMapping", "USERGROUPID", 501L, "ACCOUNTID", acme);
		insert("UserGroupsAccMapping", "USERGROUPID", 502L, "ACCOUNTID", beta);
		// Only acme's group survives for Ann; beta's group and the unknown id 503 are both
		// dropped.
		assertEquals(List.of(501L), util.filterReqAccUgs(ann, new ArrayList<>(List.of(501L, 502L, 503L))));
	}
}
