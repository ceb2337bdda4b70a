package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;

/** Checks the variables of worklog rules and search criteria (the rule context) against the worklog's fields. */
public class WorklogRuleValidator {
	protected final Entity entity;
	protected final EntityBeanObject beanObject;
	private final String ruleContext;

	public WorklogRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		this.entity = entity;
		this.beanObject = beanObject;
		this.ruleContext = ruleContext;
	}

	public String getRuleContext() {
		return ruleContext;
	}

	/** Whether the variable names a field of the worklog, or (as "field.sub_field") a sub-field of one. */
	public boolean isVariableValid(Variable var) {
		String name = var.getName();
		try {
			return name != null && entity.getFieldByName(name.contains(".") ? name.substring(0, name.indexOf('.')) : name) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
