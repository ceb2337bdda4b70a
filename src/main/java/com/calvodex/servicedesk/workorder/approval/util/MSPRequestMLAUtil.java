/*
 * Supplies account-aware approval queries and behaviour on top of the request approval utility.
 * getTempConfiguredApproverSQ builds the base query that reads a template's approval stages for
 * one account, and getServiceApprovalSQForAccount widens it with the approvers of each stage.
 * getTemplateConfiguredApproversDO and getNextApprovalLevelName run these queries for a request's
 * account. addServiceApproval runs the parent's approval creation with the thread-local account
 * taken from the work order, then restores the caller's account.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class MSPRequestMLAUtil extends RequestMLAUtil {

	private MSPRequestMLAUtil() {
	}

	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static MSPRequestMLAUtil mspRequestMLAUtil = null;
	private Logger logger = Logger.getLogger(MSPRequestMLAUtil.class.getName());


	public static MSPRequestMLAUtil getInstance() {
		if (mspRequestMLAUtil == null) {
			mspRequestMLAUtil = new MSPRequestMLAUtil();
		}
		return mspRequestMLAUtil;
	}

	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception {
		// Approvers are looked up for the template and for the account that owns the request.
		Long accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		return DataAccessUtil.getInstance().get(getServiceApprovalSQForAccount(templateId, accId));
	}

	protected String getServiceApproverMappingTable() {
		return "TempAccToApproveMapping";
	}

	protected String getStageIdColumnName() {
		return "STAGEID";
	}

	public SelectQueryImpl getServiceApprovalSQForAccount(Long templateId,Long accId) throws Exception {
            SelectQueryImpl servApprSQL = getTempConfiguredApproverSQ(templateId, accId);
            // The inner join keeps only stage rows that have an EscalateToN entry, so a
            // template-account mapping with no approvers yields no rows here, unlike the left join
            // of the base query.
            Join escalateToNJoin = new Join("TempAccToApproveMapping", "EscalateToN", new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, Join.INNER_JOIN);
            servApprSQL.addJoin(escalateToNJoin);
            servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
            servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
            servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ORGROLEID"));
            servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
            servApprSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"),true));
            return servApprSQL;
    }

	public SelectQueryImpl getTempConfiguredApproverSQ(Long templateId, Long accId) throws Exception {
		ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
		// For templates that use the default workflow the given account is dropped, so the
		// ACCOUNTID criterion compares with null instead.
		if (defaultTemplates != null && defaultTemplates.contains(templateId)) {
			accId = null;
		}
		SelectQueryImpl tempConfiguredApproverSQ = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		String[] mappColumn = new String[] { "TEMPACCMAPID" };
		// Left join: a template-account mapping with no stage rows still returns its
		// ServiceTempAccMapping row.
		tempConfiguredApproverSQ.addJoin(new Join("ServiceTempAccMapping", "TempAccToApproveMapping", mappColumn, mappColumn, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
		tempConfiguredApproverSQ.setCriteria(criteria);
		tempConfiguredApproverSQ.addSortColumn(new SortColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID"),false));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "ESCALATETOID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "TEMPACCMAPID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "STAGENAME"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "TEMPACCMAPID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "NOTIFICATIONID"));
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"));
		return tempConfiguredApproverSQ;
	}

	public String getNextApprovalLevelName(Long requestId) throws Exception {
		RequestDetailsBean reqDetailsBean = super.getRequestDetailsBean(requestId);
		Long accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		Long templateId =reqDetailsBean.getTemplateId();
		DataObject templateConfiguredApprsDO = DataAccessUtil.getInstance().get(getTempConfiguredApproverSQ(templateId,accId));
		// Display names are keyed by level number and come from the same account-filtered stage
		// rows.
		HashMap<Integer, String> levelNames = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
		// The next level is one past the last approval level recorded for the request; for
		// example, a last level of 2 looks up the name for 3 and falls back to "level 3" when none
		// is configured.
		int lastLevelValue = super.getLastApprovalLevelValue(requestId);
		++lastLevelValue;
		String apprLvlName = levelNames.get(lastLevelValue);
		if(apprLvlName == null) {
			apprLvlName = "level "+lastLevelValue;
		}
		return apprLvlName;
	}

	@Override
	public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {	
		Long accThdaccountid = AccountThreadLocal.getAccountId();
		// Holds the value setAccountInThreadLocal returns, which the finally block stores back; it
		// stays empty when the work order has no account, so that restore is skipped.
		List prevThreadProperties = new ArrayList(1);
		try {
			// The account is reset to 0 while the parent runs. If the work order has an account,
			// that account is the call's account until the finally block puts the old one back.
			AccountThreadLocal.setAccountId(0L);
			// The cast fails for a work order that is not an MSPWorkOrder, and the finally block
			// still restores the saved account id.
			MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;
			if (mspWoBean.getAccountID() != null) {
				prevThreadProperties.add(MSPDeskUtil.getInstance().setAccountInThreadLocal(mspWoBean.getAccountID().toString()));
			}
			super.addServiceApproval(woBean, servApproversList, orgRolesList);
		} finally {
			AccountThreadLocal.setAccountId(accThdaccountid);
			if (!prevThreadProperties.isEmpty()) {
				MSPDeskUtil.getInstance().setAccountInThreadLocal((String) prevThreadProperties.get(0));
			}
		}
	}
}
