/*
 * Hands account handling for release templates to MSPProjectAndChangeAPIValidationUtil, passing
 * "release_template" or "release" as the kind. Each override lets the inherited handler work first
 * and then passes its result to the utility: mappings on add and edit, the all-accounts field in
 * JSON, and field and allowed-value criteria. Search criteria are built under the account named in
 * the list info, with the thread's earlier account put back afterwards. Authorization fails early
 * when the template check refuses.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPReleaseTemplateHandler extends ReleaseTemplateHandler {
	
    /**
     * One static instance is fetched when the class loads and shared by every override and handler
     * instance.
     */
    private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
    public MSPReleaseTemplateHandler(Entity entity) throws Exception {
        super(entity);
    }
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        mspProjChgValidUtil.handleTempAccMappingInAddOrEdit("release_template", apiRequest, dobj);
        return dobj;
    }

	@Override
	public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest,dobj);
        // Edit applies the same mapping step as add, after the inherited edit has updated the data
        // object.
        mspProjChgValidUtil.handleTempAccMappingInAddOrEdit("release_template", apiRequest, dobj);
    }
	
	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		// The inherited JSON and the data object both go to the utility, and the bean it returns
		// becomes the response.
		return mspProjChgValidUtil.handleAllAccountsFieldInJSON(super.convertToJSON(apiRequest, dobj), dobj);
	}
	
	@Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
       return mspProjChgValidUtil.modifyCriteriaForField(field, super.getCriteriaForField(field, val, comparator));
    }
    
    @Override
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest)throws Exception {
        return mspProjChgValidUtil.modifyBaseCriteriaForAllowedValues(super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,apiRequest));
    }
    
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // Tracks whether the thread's account was switched, so only a switched account is put
        // back.
        boolean threadLocalAccountUpdated = false;
        Long threadLocalAccountID = AccountThreadLocal.getAccountId();
        /**
         *  Temporarily switches to the account received in list info while building the search criteria,
         *  then restores the previous account.
         */

        Long listInfoAccountId = input.getListInfo().optLong("account_id");
        // optLong gives 0 when account_id is missing or not a number, so 0 means no account was
        // given. An id equal to the current one needs no switch. With a thread account of 4 and a
        // list info account of 9, the parent builds the criteria under 9, and then 4 is restored.
        if(
                !listInfoAccountId.equals(0L) &&
                !listInfoAccountId.equals(threadLocalAccountID)
        ){
            threadLocalAccountUpdated = true;
            AccountThreadLocal.setAccountId(listInfoAccountId);
        }
        Criteria ret = super.getSearchCriteria(input, sq);
        if(threadLocalAccountUpdated){
            // The earlier value is restored only after the parent returns normally.
            AccountThreadLocal.setAccountId(threadLocalAccountID);
        }
        return ret;
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	// The template check for "release" runs before the role check, and a refusal returns false
    	// without consulting roles.
    	if(!mspProjChgValidUtil.isAuthorizedForTemplate("release", info, eob, apiRequest))
    	{
    		return false;
    	}
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
    
    
}
