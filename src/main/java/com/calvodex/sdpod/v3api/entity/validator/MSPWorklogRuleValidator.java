/*
 * Narrows which worklog variables rules may use in an MSP setup. isVariableValid first defers to
 * the base validator. In the "search_criteria" context it then rejects cost variables, contract
 * and billing-status variables, and billable-time variables when the current user lacks the
 * matching view permission. In other contexts the base result stands.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPWorklogRuleValidator extends WorklogRuleValidator
{
    public MSPWorklogRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext)
    {
        super(entity, beanObject, ruleContext);
    }
    private static final Logger LOGGER = Logger.getLogger(MSPWorklogRuleValidator.class.getName());
    @Override
    public boolean isVariableValid(Variable var)
    {
        boolean isValid = super.isVariableValid(var);
        // A variable the base rejects is returned at once, without the permission checks.
        if(!isValid)
        {
            return isValid;
        }
        if("search_criteria".equals(getRuleContext()))
        {
            try
            {
                // Cost names are matched exactly; for example, "total_cost" is rejected when the
                // user may not view total cost.
                if(("operational_cost".equals(var.getName())|| "non_operational_cost".equals(var.getName())|| "weekend_cost".equals(var.getName()) || "holiday_cost".equals(var.getName()) || "owner_cost".equals(var.getName()) || "total_cost".equals(var.getName()) || "owner.cost_per_hour".equals(var.getName())) && !MSPBillingUtil.getInstance().isAllowedToViewTotalCost())
                {
                    return false;
                }
                // Matched by prefix, so any variable name beginning with accountcontract or
                // billing_status falls under the contract permission.
                if((var.getName().startsWith("accountcontract")|| var.getName().startsWith("billing_status")) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())
                {
                    return false;
                }
                if(var.getName().startsWith("billable_time") && !MSPWorklogUtil.getInstance().isUserAllowedToViewBillableTime())
                {
                    return false;
                }
            }
            catch (Exception ee)
            {
                // If a permission lookup throws, the exception is logged and the method returns
                // true, because isValid is still true at this point.
                LOGGER.log(Level.INFO,"Exception occurred in MSPWorklogRuleValidator isVariableValid: {0}",ee);
            }
        }
        return isValid;
    }
}
