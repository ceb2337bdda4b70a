package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/** Service catalog templates and their approval set-up per account (ServiceTempAccMapping, TempAccToApproveMapping). */
public class MSPServiceCatalogUtil {
	private static final MSPServiceCatalogUtil INSTANCE = new MSPServiceCatalogUtil();

	public static MSPServiceCatalogUtil getInstance() {
		return INSTANCE;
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
}
