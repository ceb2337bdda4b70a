package com.adventnet.mspdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handlerimpl.RequestHistoryHandler;
import org.json.JSONObject;

import java.text.MessageFormat;

/** Criteria-based billing: the closed requests to be costed (WorkOrderToCost). */
public class CriteriaBasedBillingUtil {
	private static final CriteriaBasedBillingUtil INSTANCE = new CriteriaBasedBillingUtil();

	public static CriteriaBasedBillingUtil getInstance() {
		return INSTANCE;
	}

	/** Records that the user closed the request, for costing. */
	public void addToWorkOrderToCostTable(Long woId, Long userId) throws Exception {
		Row cost = new Row("WorkOrderToCost");
		cost.set("WORKORDERID", woId);
		cost.set("USERID", userId);
		DataObject dobj = new DataObject();
		dobj.addRow(cost);
		DataAccessUtil.getInstance().add(dobj);
	}

	/** The first bill rule of the contract's plan that applies to the technician and worklog type, or null. */
	public SPBillRuleDetails getMatchingRule(Long contractId, Long techId, Long worklogTypeId) throws Exception {
		ServicePlanDetails plan = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
		for (SPBillRuleDetails rule : plan == null ? java.util.List.<SPBillRuleDetails>of() : plan.getSPBillRuleDetailsMap().values()) {
			if (rule.matches(techId, worklogTypeId)) {
				return rule;
			}
		}
		return null;
	}

	/** The cost details of the rule that applies to a worklog of the technician and type under the contract; {} when none does. */
	public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long workOrderId, Long worklogId, Long techId, Long worklogTypeId,
			JSONObject worklogUdfs, Long contractId) throws Exception {
		SPBillRuleDetails rule = getMatchingRule(contractId, techId, worklogTypeId);
		return rule == null ? new JSONObject() : rule.toJSON().put("contract_id", contractId);
	}

	/** Adds a request history entry (the operation given) telling the worklog's contract, plan and bill rule. */
	public void updateBillRuleDetailsInRequestHistory(Long workOrderId, Long worklogId, String servicePlanName, SPBillRuleDetails rule,
			String operation, String contractName) throws Exception {
		String text = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.msp.worklog.billrule.history");
		RequestHistoryHandler.addHistory(workOrderId, operation,
				MessageFormat.format(text, String.valueOf(worklogId), contractName, servicePlanName, rule == null ? "-" : rule.getName()), null);
	}
}
