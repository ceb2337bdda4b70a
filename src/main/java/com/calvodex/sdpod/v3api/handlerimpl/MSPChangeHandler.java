/*
 * Extends change handling for the multi-account setup in two places. In authorization, it marks
 * MSP requesters so account validation is skipped later in the same request. In lookups of allowed
 * values for the site field, it narrows the choices to sites of the accounts tied to the change
 * template in the request. Both overrides call the parent first and then add their changes, so all
 * of the parent's rules still apply.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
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

public class MSPChangeHandler extends ChangeHandler {
	
	Logger logger = Logger.getLogger(MSPChangeHandler.class.getName());

    public MSPChangeHandler(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The transient flag is set before delegating so that the parent's checks, and later steps
        // of this same request, can read it from the APIRequest.
        if (MSPDeskUtil.getInstance().isMSPRequester(apiRequest.userId)) {
            apiRequest.setTransientValue("skipAccountValidationForRequester", true);
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
    	 // The parent criteria come first and are only narrowed here, never replaced, so parent
    	 // restrictions on the referred entity stay in force.
    	 Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    	 if("site".equals(referringField.getName())) {
    		 JSONObject inputJSON = apiRequest.inputData.getInputJSON();
    		 if(inputJSON != null) {
	    		 // The template filter applies only when the input carries a "template" object,
	    		 // and getLong("id") then needs an id in it; site lookups without a template keep
	    		 // the parent criteria unchanged.
	    		 JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
	    		 if(filterTemplateJSON != null) {
	    			 Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
	    			 List<Long> templateAccounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"), "CHANGE");
	    			 // An empty account list adds no restriction, so a template mapped to no
	    			 // accounts leaves every site allowed by the parent criteria; with accounts
	    			 // [3, 8] the sites are limited to account IN (3, 8).
	    			 if(templateAccounts.size() > 0) {
	    				 returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), QueryConstants.IN));
	    			 }
	    		 }
    		 }
    		 logger.log(Level.FINE, "Change Site Criteria : {0}", returnCrit);
    	 }
    	 return returnCrit;
    }

}
