/*
 * Narrows the allowed values offered for a release's "site" field to sites of the accounts tied to
 * a chosen template. The inherited criteria are built first. If the request input has a "template"
 * object, the accounts mapped to that template for RELEASE are fetched and added as an account IN
 * condition on the site entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPReleaseHandler extends ReleaseHandler {

    /**
     * This per-instance logger serves the FINE trace of the site criteria.
     */
    Logger logger = Logger.getLogger(MSPReleaseHandler.class.getName());

    public MSPReleaseHandler(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins,apiRequest);
        /*
         *  Restrict sites to the accounts of the template given in the input.
         * */
        if("site".equals(referringField.getName())) {
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if (inputJSON != null) {
                JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
                if (filterTemplateJSON != null) {
                    Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
                    // "RELEASE" is passed as the template kind for the account lookup. getLong
                    // throws if the template object has no usable "id".
                    List<Long> templateAccounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"), "RELEASE");
                    // An empty account list adds no restriction, so the sites stay as the parent
                    // allowed. Accounts [3, 7] add site.account IN (3, 7).
                    if (templateAccounts.size() > 0) {
                        returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), QueryConstants.IN));
                    }
                }
            }
            // This is logged for every site lookup, whether or not a restriction was added or any
            // input was present.
            logger.log(Level.FINE, "Change Site Criteria : {0}", returnCrit);
        }
        return returnCrit;
    }
}
