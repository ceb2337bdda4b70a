package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;
import org.json.JSONObject;

import java.util.Objects;

/** A bill rule of a service plan (SPBillRule): the technician and worklog type it applies to (null: any) and its cost per hour. */
public class SPBillRuleDetails {
	private final Row rule;

	SPBillRuleDetails(Row rule) {
		this.rule = rule;
	}

	/** Whether the rule applies to a worklog of the technician and worklog type. */
	public boolean matches(Long technicianId, Long worklogTypeId) {
		return (rule.get("TECHNICIANID") == null || Objects.equals(rule.getLong("TECHNICIANID"), technicianId))
				&& (rule.get("WORKLOGTYPEID") == null || Objects.equals(rule.getLong("WORKLOGTYPEID"), worklogTypeId));
	}

	public Long getId() {
		return rule.getLong("SPBRID");
	}

	public String getName() {
		return rule.getString("NAME");
	}

	public double getCostPerHour() {
		return rule.get("COSTPERHOUR") == null ? 0 : ((Number) rule.get("COSTPERHOUR")).doubleValue();
	}

	public JSONObject toJSON() {
		return new JSONObject().put("sp_billrule_id", getId()).put("name", getName()).put("cost_per_hour", getCostPerHour());
	}
}
