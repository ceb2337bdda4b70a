package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;

import java.util.LinkedHashMap;
import java.util.Map;

/** A service plan (ServicePlan) with its bill rules in their order, by id. */
public class ServicePlanDetails {
	private final Row plan;
	private final Map<Long, SPBillRuleDetails> rules = new LinkedHashMap<>();

	ServicePlanDetails(Row plan) {
		this.plan = plan;
	}

	void addRule(SPBillRuleDetails rule) {
		rules.put(rule.getId(), rule);
	}

	public String getServicePlanName() {
		return plan.getString("PLANNAME");
	}

	/** "Charge Per Hour", "Charge Per Incident" or "Fixed Charge". */
	public String getPlanType() {
		return plan.getString("PLANTYPE");
	}

	public Map<Long, SPBillRuleDetails> getSPBillRuleDetailsMap() {
		return rules;
	}
}
