/*
 * Extends problem handling for MSP in two ways. Authorization also refuses the associated_change
 * operation to non-technicians. Allowed-value lookups for a problem's site are narrowed to sites
 * whose account belongs to the problem template chosen in the input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProblemHandler extends ProblemHandler
{
	Logger logger = Logger.getLogger(MSPProblemHandler.class.getName());
	public MSPProblemHandler(Entity entity) {
		super(entity);
	}
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		// Base authorization is checked first, so a base refusal wins and the technician check
		// runs only on requests the base accepts.
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest))
		{
			return false;
		}
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && "associated_change".equalsIgnoreCase(info.operationName)){//For requester we are not allowing this operation.
			return false;
		}
		return true;
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
	Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	// Only the site field is narrowed; every other field keeps the base criteria.
	if ("site".equals(referringField.getName())) {
	JSONObject inputJSON = apiRequest.inputData.getInputJSON();
	if (inputJSON != null) {
	// The template id is read with getLong, so a template object without an id throws a
	// JSONException.
	JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
	if (filterTemplateJSON != null) {
	Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
	// Accounts are looked up for the template under type PROBLEM. An empty list adds no
	// restriction, so every site the base allows remains, while accounts [2, 5] keep only sites of
	// account 2 or 5.
	List<Long> templateAccounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"), "PROBLEM");
	if (templateAccounts.size() > 0) {
	returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), QueryConstants.IN));
	}
	}
	}
	logger.log(Level.FINE, "Problem Site Criteria : {0}", returnCrit);
	}
	return returnCrit;
	}
}
