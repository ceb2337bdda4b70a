package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The service catalog per account: a service category mapped to accounts (ServiceAccountMapping, the field
 * service_category.associated_accounts) is offered to those accounts only; an unmapped one to every account.
 */
public class MSPServiceCatalogUtil {
	private static final MSPServiceCatalogUtil INSTANCE = new MSPServiceCatalogUtil();

	public static MSPServiceCatalogUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The service categories offered to the account; for account 0, those offered to any of the user's accounts,
	 * and null (no restriction) when the user has every account.
	 */
	public Criteria getCriteriaForAccountBasedServiceCategories(Long accountId, Long userId) throws Exception {
		Object[] accounts = {accountId};
		if (accountId == null || accountId == 0) {
			Set<Long> userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
			if (userAccounts.containsAll(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
				return null;
			}
			accounts = userAccounts.toArray();
		}
		Column service = Column.getColumn("ServiceDefinition", "SERVICEID");
		return new Criteria(service, mapped(null), QueryConstants.NOT_IN)
				.or(new Criteria(service, mapped(new Criteria(Column.getColumn("ServiceAccountMapping", "ACCOUNTID"), accounts, QueryConstants.IN)), QueryConstants.IN));
	}

	/** The ids of the service categories offered to the account. */
	public List<Long> getServiceCategoriesListForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		query.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		query.setCriteria(getCriteriaForAccountBasedServiceCategories(accountId, null));
		List<Long> ids = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("ServiceDefinition");
		while (rows.hasNext()) {
			ids.add(rows.next().getLong("SERVICEID"));
		}
		return ids;
	}

	private static DerivedColumn mapped(Criteria accounts) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceAccountMapping"));
		query.addSelectColumn(Column.getColumn("ServiceAccountMapping", "SERVICEID"));
		query.setCriteria(accounts);
		return new DerivedColumn("SERVICEID", query);
	}

	/** The templates whose approval set-up is mapped with no account: the default workflow for every account. */
	public ArrayList<Long> getTemplatesWithDefaultWorkflow() throws Exception {
		ArrayList<Long> templates = new ArrayList<>();
		for (Object template : DBUtilities.getInstance().getResultVector("ServiceTempAccMapping",
				new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL), "TEMPLATEID")) {
			templates.add((Long) template);
		}
		return templates;
	}

	/** Whether the template is a service catalog template: one with an approval set-up. */
	public Boolean isCatalogTemplate(Long templateId) throws Exception {
		return templateId != null && DBUtilities.getInstance().getValue("ServiceTempAccMapping", "TEMPLATEID", templateId, "TEMPLATEID") != null;
	}

	/** The approval stages of the template for the account (0: the default workflow), as {"stages": [{"stage","name"}]}. */
	public JSONObject getApprovalConfigurations(Long templateId, Long accountId) throws Exception {
		DataObject stages = DataAccessUtil.getInstance().get(MSPRequestMLAUtil.getInstance().getTempConfiguredApproverSQ(templateId,
				Long.valueOf(0L).equals(accountId) ? null : accountId));
		JSONArray list = new JSONArray();
		Iterator<Row> rows = stages.getRows("TempAccToApproveMapping");
		while (rows.hasNext()) {
			Row stage = rows.next();
			list.put(new JSONObject().put("stage", stage.get("STAGEID")).put("name", stage.get("STAGENAME")));
		}
		return new JSONObject().put("stages", list);
	}

	/** Whether the template's set-up for the account assigns the technician only once the request is approved. */
	public boolean isAssignTechIfApprovedEnabled(Long templateId, Long requesterId, Long accountId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getValue("ServiceTempAccMapping", "TEMPLATEID", templateId, "ASSIGNTECHIFAPPROVED",
				"ACCOUNTID", accountId));
	}

	/**
	 * The template's approvers for the account ("0": the default workflow) by stage (Long 1-5): user ids, and org roles
	 * as "<id>_orgRoleId".
	 */
	public HashMap<Long, ArrayList<String>> getSelectedApproversForServiceTemplate(String templateId, String accountId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(MSPRequestMLAUtil.getInstance().getServiceApprovalSQForAccount(Long.valueOf(templateId),
				"0".equals(accountId) ? null : Long.valueOf(accountId)));
		HashMap<Object, Long> stageOf = new HashMap<>();
		Iterator<Row> stages = dobj.getRows("TempAccToApproveMapping");
		while (stages.hasNext()) {
			Row stage = stages.next();
			stageOf.put(stage.get("ESCALATETOID"), ((Number) stage.get("STAGEID")).longValue());
		}
		HashMap<Long, ArrayList<String>> approvers = new HashMap<>();
		Iterator<Row> rows = dobj.getRows("EscalateToN");
		while (rows.hasNext()) {
			Row approver = rows.next();
			approvers.computeIfAbsent(stageOf.get(approver.get("ESCALATETOID")), stage -> new ArrayList<>())
					.add(approver.get("USERID") != null ? approver.get("USERID").toString() : approver.get("ORGROLEID") + "_orgRoleId");
		}
		return approvers;
	}

	/**
	 * Saves the template's approval set-up for the account ("0": the default workflow): SLA, the four flags, and
	 * stages 1-5 with their names (levelNames) and approvers ("StageNApproval"), replacing the stages it had.
	 */
	public void updateConfigForServiceTemplate(String accountId, String templateId, Long slaId, boolean autoApproval, boolean allShouldApprove,
			boolean firstResponse, boolean assignTechIfApproved, HashMap<String, String[]> stageApproval, HashMap<Integer, String> levelNames) throws Exception {
		Long account = "0".equals(accountId) ? null : Long.valueOf(accountId);
		DataObject setup = DataAccessUtil.getInstance().get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"),
				Long.valueOf(templateId), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), account, QueryConstants.EQUAL)));
		boolean isNew = !setup.containsTable("ServiceTempAccMapping");
		Row row = isNew ? new Row("ServiceTempAccMapping") : setup.getRow("ServiceTempAccMapping");
		row.set("TEMPLATEID", Long.valueOf(templateId));
		row.set("ACCOUNTID", account);
		row.set("SLAID", slaId);
		row.set("AUTOAPPROVAL", autoApproval);
		row.set("ALLSHOULDAPPROVE", allShouldApprove);
		row.set("FIRSTRESPONSE", firstResponse);
		row.set("ASSIGNTECHIFAPPROVED", assignTechIfApproved);
		if (isNew) {
			setup.addRow(row);
			DataAccessUtil.getInstance().add(setup);
		} else {
			setup.updateRow(row);
			DataAccessUtil.getInstance().update(setup);
		}
		Criteria ofSetup = new Criteria(Column.getColumn("TempAccToApproveMapping", "TEMPACCMAPID"), row.get("TEMPACCMAPID"), QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),
				DBUtilities.getInstance().getResultVector("TempAccToApproveMapping", ofSetup, "ESCALATETOID"), QueryConstants.IN));
		ResourcesUtil.getInstance().delete(ofSetup);
		String last = DBUtilities.getInstance().getOneValue("SELECT MAX(ESCALATETOID) FROM TempAccToApproveMapping");
		long escalateTo = last == null ? 0 : Long.parseLong(last);
		DataObject stages = new DataObject();
		for (int stageId = 1; stageId <= 5; stageId++) {
			String[] approvers = stageApproval.get("Stage" + stageId + "Approval");
			if (approvers == null && levelNames.get(stageId) == null) {
				continue;
			}
			Row stage = new Row("TempAccToApproveMapping");
			stage.set("TEMPACCMAPID", row.get("TEMPACCMAPID"));
			stage.set("ESCALATETOID", ++escalateTo);
			stage.set("STAGEID", stageId);
			stage.set("STAGENAME", levelNames.get(stageId));
			stages.addRow(stage);
			for (String approver : approvers == null ? new String[0] : approvers) {
				Row escalate = new Row("EscalateToN");
				escalate.set("ESCALATETOID", escalateTo);
				escalate.set(approver.endsWith("_orgRoleId") ? "ORGROLEID" : "USERID", Long.valueOf(approver.replace("_orgRoleId", "")));
				stages.addRow(escalate);
			}
		}
		DataAccessUtil.getInstance().add(stages);
	}
}
