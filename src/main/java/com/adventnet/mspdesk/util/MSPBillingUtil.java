package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Contract billing of requests: a request's contract (WorkOrderToContract), the units it consumes from a Charge Per
 * Incident contract when it closes (ContractConsumedUnits), and the billable flags of its worklog charges.
 */
public class MSPBillingUtil {
	public static final String CHARGE_PER_HOUR = "Charge Per Hour";
	private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();
	private static final String PER_INCIDENT = "Charge Per Incident";

	public static MSPBillingUtil getInstance() {
		return INSTANCE;
	}

	/** One unit consumed from the request's contract, when that is a Charge Per Incident one. */
	public void addConsumedUnitsForRequest(Long woId) throws Exception {
		Long contract = getContractId(woId);
		if (contract != null && PER_INCIDENT.equals(getPlanType(contract))) {
			Row units = new Row("ContractConsumedUnits");
			units.set("WORKORDERID", woId);
			units.set("CONTRACTID", contract);
			units.set("UNITS", 1L);
			DataObject dobj = new DataObject();
			dobj.addRow(units);
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	/** Gives back the units the request consumed (on reopening it). */
	public void removeConsumedUnitsForRequest(Long woId, MSPBillingUtilStub.ActionOnWorkOrder action) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ContractConsumedUnits", "WORKORDERID"), woId, QueryConstants.EQUAL));
	}

	/** Whether the contract may be used by the account: none at all, or one of the account's. */
	public boolean isValidContract(Long accountId, Long contractId) throws Exception {
		return contractId == null || (accountId != null && accountId.equals(getAccountForContract(contractId)));
	}

	/** Puts the account's active contract on the request, if it has one. */
	public void addDefaultContractIdToWOBean(MSPWorkOrder bean) throws Exception {
		Long contract = getActiveContract(bean.getAccountID());
		if (contract != null) {
			bean.setAccountcontractID(contract);
		}
	}

	/** The account's active contract, or null. */
	public Long getActiveContract(Long accountId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("AccountContract", "ACCOUNTID", accountId, "CONTRACTID", "ISACTIVECONTRACT", true);
	}

	/** The plan type of the contract's service plan, or null (also for no contract). */
	public String getPlanType(Long contractId) throws Exception {
		Object plan = contractId == null ? null : DBUtilities.getInstance().getValue("AccountContract", "CONTRACTID", contractId, "SERVICEPLANID");
		return plan == null ? null : (String) DBUtilities.getInstance().getValue("ServicePlan", "SERVICEPLANID", plan, "PLANTYPE");
	}

	/** A request is billed under a contract when its account has an active one. */
	public boolean isWorkOrderApplicableForBilling(Long woId, Long accountId) throws Exception {
		return getActiveContract(accountId) != null;
	}

	/** Whether the request has consumed units of its contract. */
	public boolean isWorkOrderBilled(Long woId) throws Exception {
		return DBUtilities.getInstance().getValue("ContractConsumedUnits", "WORKORDERID", woId, "UNITS") != null;
	}

	/** A request that is no longer billable gives back its consumed units. */
	public void handleBillabilityChange(MSPWorkOrder oldBean, MSPWorkOrder newBean) throws Exception {
		if (Boolean.TRUE.equals(oldBean.getIsBillableRequest()) && Boolean.FALSE.equals(newBean.getIsBillableRequest())) {
			removeConsumedUnitsForRequest(newBean.getWorkOrderID(), MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
		}
	}

	/** A new contract on the same account: the consumed units move to it, or are given back when it is not per incident. */
	public void handleContractForV3API(MSPWorkOrder newBean, MSPWorkOrder oldBean) throws Exception {
		moveConsumedUnits(newBean.getWorkOrderID(), newBean.getAccountcontractID());
	}

	/** A new account: the request takes the account's active contract (or none), and its consumed units follow. */
	public void handleRequestContractForAccountChange(Long woId, Long oldAccountId, Long newAccountId, Object unused) throws Exception {
		Long contract = getActiveContract(newAccountId);
		UpdateQueryImpl update = new UpdateQueryImpl("WorkOrderToContract");
		update.setUpdateColumn("CONTRACTID", contract);
		update.setCriteria(new Criteria(Column.getColumn("WorkOrderToContract", "WORKORDERID"), woId, QueryConstants.EQUAL));
		RelationalAPI.getInstance().update(update);
		moveConsumedUnits(woId, contract);
	}

	private void moveConsumedUnits(Long woId, Long contractId) throws Exception {
		if (!PER_INCIDENT.equals(getPlanType(contractId))) {
			removeConsumedUnitsForRequest(woId, MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("ContractConsumedUnits");
		update.setUpdateColumn("CONTRACTID", contractId);
		update.setCriteria(new Criteria(Column.getColumn("ContractConsumedUnits", "WORKORDERID"), woId, QueryConstants.EQUAL));
		RelationalAPI.getInstance().update(update);
	}

	/** The request's worklog charges (ChargesTable via WorkOrderToCharge) with their billing rows (NoBillRequestCharges). */
	public DataObject getRequestChargesDO(Long woId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		query.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		query.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Drops the billing rows of the request's charges. */
	public void removeWorklogsMeta(Long woId, DataObject chargesDO, Long serviceId, Long accountId, Boolean isServiceRequest, Boolean isBillable) throws Exception {
		chargesDO.deleteRows("NoBillRequestCharges", null);
		DataAccessUtil.getInstance().update(chargesDO);
	}

	/** Gives each of the request's charges a billing row with the request's billable flag. */
	public void addOrUpdateWorklogsMeta(DataObject chargesDO, Long woId, Long serviceId, Long accountId, Boolean isServiceRequest, Boolean isBillable) throws Exception {
		Iterator<Row> charges = chargesDO.getRows("ChargesTable");
		while (charges.hasNext()) {
			Row meta = new Row("NoBillRequestCharges");
			meta.set("REQUESTCHARGEID", charges.next().get("CHARGEID"));
			meta.set("ISBILLABLEWORKLOG", !Boolean.FALSE.equals(isBillable));
			chargesDO.addRow(meta);
		}
		DataAccessUtil.getInstance().update(chargesDO);
	}

	/** The request's contract, or null. */
	public Long getContractId(Long workOrderId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("WorkOrderToContract", "WORKORDERID", workOrderId, "CONTRACTID");
	}

	public boolean isRequestInContract(Long workOrderId) throws Exception {
		return getContractId(workOrderId) != null;
	}

	/** Whether the request's contract charges per incident. */
	public boolean isIncidentBasedRequest(Long workOrderId) throws Exception {
		return PER_INCIDENT.equals(getPlanType(getContractId(workOrderId)));
	}

	/** The contract the worklog is charged to, or null. */
	public Long getContractIdFromChargeId(Long chargeId) throws Exception {
		return chargeId == null ? null : (Long) DBUtilities.getInstance().getValue("WorklogToContract", "CHARGEID", chargeId, "CONTRACTID");
	}

	public Long getAccountForContract(Long contractId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("AccountContract", "CONTRACTID", contractId, "ACCOUNTID");
	}

	public String getContractNameFromContractId(Long contractId) throws Exception {
		return (String) DBUtilities.getInstance().getValue("AccountContract", "CONTRACTID", contractId, "CONTRACTNAME");
	}

	/** The service plan of the contract with its bill rules, or null for no contract or plan. */
	public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
		Object planId = contractId == null ? null : DBUtilities.getInstance().getValue("AccountContract", "CONTRACTID", contractId, "SERVICEPLANID");
		ServicePlanDetails details = planId == null ? null : getServicePlan((Long) planId);
		if (details == null) {
			return null;
		}
		SelectQuery rules = new SelectQueryImpl(Table.getTable("SPBillRule"));
		rules.addSelectColumn(Column.getColumn("SPBillRule", "*"));
		rules.setCriteria(new Criteria(Column.getColumn("SPBillRule", "SERVICEPLANID"), planId, QueryConstants.EQUAL));
		rules.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("SPBillRule", "SPBRID"), true));
		DataAccessUtil.getInstance().get(rules).getRows("SPBillRule").forEachRemaining(rule -> details.addRule(new SPBillRuleDetails(rule)));
		return details;
	}

	/** Whether the current user may see worklog costs: SDAdmin or role ViewWorklogCost. */
	public boolean isAllowedToViewTotalCost() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return util.isUserContainsRoleInAPIContext("SDAdmin") || util.isUserContainsRoleInAPIContext("ViewWorklogCost");
	}

	/**
	 * A billable worklog on a Charge Per Hour contract consumes its hours (ContractConsumedUnits) and is charged by the first bill
	 * rule that applies to its owner (DiffRequestCharges, with the owner's cost per hour and the charge of its operational, non-operational, weekend and holiday
	 * time); removing takes both away. Other plans count requests, not worklogs.
	 */
	public void addOrRemoveWorklogConsumedUnits(MSPWorklogBean worklog, boolean add) throws Exception {
		Long chargeId = worklog.getId();
		if (!add) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ContractConsumedUnits", "CHARGEID"), chargeId, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DiffRequestCharges", "CHARGEID"), chargeId, QueryConstants.EQUAL));
			return;
		}
		Long contractId = worklog.getContractID();
		ServicePlanDetails plan = getServicePlanForContract(contractId);
		if (!Boolean.TRUE.equals(worklog.isBillable()) || plan == null || !CHARGE_PER_HOUR.equals(plan.getPlanType())) {
			return;
		}
		double hours = worklog.optLong("time_spent") / 3600000.0;
		SPBillRuleDetails rule = CriteriaBasedBillingUtil.getInstance().getMatchingRule(contractId, MSPAPIUtil.getReferEntityID(worklog, "owner"), null);
		DataObject rows = new DataObject();
		Row units = new Row("ContractConsumedUnits");
		units.set("CONTRACTID", contractId);
		units.set("WORKORDERID", worklog.getRequestID());
		units.set("CHARGEID", chargeId);
		units.set("UNITS", hours);
		rows.addRow(units);
		Row charge = new Row("DiffRequestCharges");
		charge.set("CHARGEID", chargeId);
		charge.set("SPBRID", rule == null ? null : rule.getId());
		charge.set("CHARGE", rule == null ? 0 : hours * rule.getCostPerHour());
		charge.set("COSTPERHOUR", rule == null ? 0 : rule.getCostPerHour());
		if (worklog.getStartTimeValue() != null && worklog.getEndTimeValue() != null) {
			java.util.HashMap<String, Long> split = BillingTimerUtil.getInstance().getHours(worklog.getRequestID(), worklog.getStartTimeValue(), worklog.getEndTimeValue(), chargeId);
			for (String[] part : new String[][] {{"OPERATIONALCOST", "operHours"}, {"NONOPERATIONALCOST", "nonOperHours"}, {"WEEKENDCOST", "weekendHours"}, {"HOLIDAYCOST", "holidayHours"}}) {
				charge.set(part[0], rule == null ? 0 : split.get(part[1]) / 3600000.0 * rule.getCostPerHour());
			}
		}
		rows.addRow(charge);
		DataAccessUtil.getInstance().add(rows);
	}

	/** The request's worklog totals (RequestWorklogMeta): the number of worklogs and their time spent, with the worklog added or removed. */
	public void addOrRemoveWorklogMetaData(Long workOrderId, MSPWorklogBean worklog, boolean add) throws Exception {
		DataObject meta = DataAccessUtil.getInstance().get("RequestWorklogMeta",
				new Criteria(Column.getColumn("RequestWorklogMeta", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		Row row = meta.containsTable("RequestWorklogMeta") ? meta.getRow("RequestWorklogMeta") : new Row("RequestWorklogMeta");
		long sign = add ? 1 : -1;
		long count = row.get("WORKLOGCOUNT") == null ? 0 : row.getLong("WORKLOGCOUNT");
		long time = row.get("TIMESPENT") == null ? 0 : row.getLong("TIMESPENT");
		row.set("WORKORDERID", workOrderId);
		row.set("WORKLOGCOUNT", count + sign);
		row.set("TIMESPENT", time + sign * worklog.optLong("time_spent"));
		if (meta.containsTable("RequestWorklogMeta")) {
			meta.updateRow(row);
			DataAccessUtil.getInstance().update(meta);
		} else {
			meta.addRow(row);
			DataAccessUtil.getInstance().add(meta);
		}
	}

	/** The timesheet views (TimeEntryView) by name: whether each shows billable time only. */
	public TreeMap<String, Boolean> getAllTimeEntryViews() throws Exception {
		TreeMap<String, Boolean> views = new TreeMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("TimeEntryView"));
		query.addSelectColumn(Column.getColumn("TimeEntryView", "*"));
		DataAccessUtil.getInstance().get(query).getRows("TimeEntryView").forEachRemaining(view -> views.put(view.getString("VIEWNAME"), view.getBoolean("BILLABLEONLY")));
		return views;
	}

	/** The contract's units consumed by worklogs that started in the bill's period are marked as billed by the bill. */
	public void updateBillingStatus(Long billStartDate, Long billEndDate, Long contractId, Long accountId, Long billId) throws Exception {
		SelectQuery charges = new SelectQueryImpl(Table.getTable("ChargesTable"));
		charges.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
		charges.setCriteria(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), billStartDate, QueryConstants.GREATER_EQUAL)
				.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), billEndDate, QueryConstants.LESS_EQUAL)));
		UpdateQueryImpl update = new UpdateQueryImpl("ContractConsumedUnits");
		update.setCriteria(new Criteria(Column.getColumn("ContractConsumedUnits", "CONTRACTID"), contractId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ContractConsumedUnits", "CHARGEID"), new DerivedColumn("CHARGEID", charges), QueryConstants.IN)));
		update.setUpdateColumn("BILLID", billId);
		ResourcesUtil.getInstance().update(update);
	}

	/** The bill's invoice becomes the file: its earlier invoice attachments are unlinked and the file attached (billhistory.attachments). */
	public void handleBillInvoiceAttachment(Long billId, String filePath) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("BillHistoryAttachment", "BILLID"), billId, QueryConstants.EQUAL));
		Entity bills = Entity.getByName("billhistory");
		AttachmentUtil.getInstance().handleAttachments(new File(filePath), null, null, bills, billId, bills.getFieldByName("attachments"),
				ServiceDeskUtil.getInstance().getUserId(), null);
	}

	/** Whether a request's contract may be changed (GlobalConfig BillingContract / CHANGE_CONTRACT_IN_REQUEST, on unless set false). */
	public boolean allowBillingContractChangeInRequest() throws Exception {
		return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("BillingContract", "CHANGE_CONTRACT_IN_REQUEST", true);
	}

	/** Whether the request may take a contract: it has an account with an active contract and is not billed yet. */
	public boolean canAssociateBillingContract(Long woId) throws Exception {
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
		return accountId != null && getActiveContract(accountId) != null && !isWorkOrderBilled(woId);
	}

	/** The service plan, or null. */
	public ServicePlanDetails getServicePlan(Long servicePlanId) throws Exception {
		DataObject plan = DataAccessUtil.getInstance().get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL));
		return plan.containsTable("ServicePlan") ? new ServicePlanDetails(plan.getRow("ServicePlan")) : null;
	}

	/** The account's active contracts (AccountContract rows). */
	public DataObject getActiveContractDO(Long accountId) throws Exception {
		return DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, QueryConstants.EQUAL)));
	}

	/** "ACTIVE" or "INACTIVE". */
	public String getContractStatus(Long contractId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getValue("AccountContract", "CONTRACTID", contractId, "ISACTIVECONTRACT")) ? "ACTIVE" : "INACTIVE";
	}
}
