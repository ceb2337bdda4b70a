package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;

import java.util.Iterator;

/**
 * Contract billing of requests: a request's contract (WorkOrderToContract), the units it consumes from a Charge Per
 * Incident contract when it closes (ContractConsumedUnits), and the billable flags of its worklog charges.
 */
public class MSPBillingUtil {
	private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();
	private static final String PER_INCIDENT = "Charge Per Incident";

	public static MSPBillingUtil getInstance() {
		return INSTANCE;
	}

	/** The contract the request is under, or null. */
	public Long getContractOfRequest(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("WorkOrderToContract", "WORKORDERID", woId, "CONTRACTID");
	}

	/** One unit consumed from the request's contract, when that is a Charge Per Incident one. */
	public void addConsumedUnitsForRequest(Long woId) throws Exception {
		Long contract = getContractOfRequest(woId);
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
		return contractId == null || (accountId != null && accountId.equals(DBUtilities.getInstance().getValue("AccountContract", "CONTRACTID", contractId, "ACCOUNTID")));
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
}
