/*
 * Adds per-account scoping to change templates. On create and edit, all_accounts=true in the input
 * drops any account-mapping rows from the DataObject. On read, all_accounts is reported as true
 * exactly when the DataObject holds no ChangeTempAccMapping table. Field criteria, list searches
 * and GET authorization are all narrowed to templates the user's accounts may see, using the
 * ChangeTemplate/ChangeTempAccMapping table pair.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChangeTemplateHandler extends ChangeTemplateHandler {
	
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
	private static final String IS_ALL_ACCOUNTS = "all_accounts";
	private static final String ASSOCIATED_ACCOUNTS = "associated_accounts";
	
	public MSPChangeTemplateHandler(Entity entity) throws Exception {
		super(entity);
	}
	
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Mappings are cleaned up after the parent builds the DataObject, because the rows to drop
        // come from that conversion.
        DataObject dobj = super.convertToDO(apiRequest);
        handleChangeTempAccMapping(apiRequest, dobj);
        return dobj;
    }

    @Override
    public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // As with create, the parent must first apply the edit input to the DataObject before the
        // mapping rows can be removed.
        super.updateDOForEdit(apiRequest, dobj);
       handleChangeTempAccMapping(apiRequest, dobj);
    }
    
    private void handleChangeTempAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
    	JSONObject inputData = apiRequest.inputData.getInputJSON();
    	// Input without a change_template object leaves the DataObject untouched, so any existing
    	// mappings are kept.
    	if(inputData != null && inputData.has("change_template")) {
	    	JSONObject changeTempData = inputData.getJSONObject("change_template");
	        // optBoolean yields false when the key is missing, so mappings are dropped only on an
	        // explicit true.
	        Boolean isAllAccounts = changeTempData.optBoolean(IS_ALL_ACCOUNTS);
	        if(isAllAccounts && dobj.containsTable("ChangeTempAccMapping")) {
	        	dobj.deleteRows("ChangeTempAccMapping", null);
	        }
    	}
    }
   
    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception { 
    	EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
    	// The flag comes from the presence of the mapping table in the DataObject, not from a
    	// stored column. A template whose mappings were deleted above therefore reads back as
    	// all_accounts true.
    	if(dobj.containsTable("ChangeTempAccMapping")) {
	  		bean.put(IS_ALL_ACCOUNTS, false);
    	}
    	else {
    		bean.put(IS_ALL_ACCOUNTS, true);
    	}
    	return bean;
    }
    
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
    	 // Field criteria from the parent are handed to the shared validation utility with the
    	 // template tables and key columns, so that it can add its account scoping.
    	 return mspProjChgValidUtil.modifyCriteriaForField(field, super.getCriteriaForField(field, val, comparator), "ChangeTemplate", "TEMPLATEID", "ChangeTempAccMapping", "ACCOUNTID", "TEMPLATEID");
    }
   
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
    	Criteria ret = super.getSearchCriteria(input, sq);
        // The template scope criteria are merged into every list search, so templates outside the
        // user's accounts drop out of results even with no search input.
        Criteria scopingCrit = MSPProjectTemplateUtil.getInstance().getTemplateScopeCriteria("ChangeTemplate", "TEMPLATEID", "ChangeTempAccMapping", "ACCOUNTID");
        return APIFrameworkUtil.mergeCriteria(ret, scopingCrit);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	// The template check runs only for GET; other operations rely on the parent authorization
    	// alone.
    	if(EntityOperation.GET.equals(info.originalEntityOperation)) {
    		Long changeTemplateId = eob != null ? eob.getId() : null;
			
			if(changeTemplateId == null && info.originalEntity.getName().equals("change_template")) { //this will happen only in case of convenience ops if applicable
				String changeTempStr = apiRequest.convenienceOperationParam;
				// A non-numeric convenience parameter makes Long.valueOf throw
				// NumberFormatException instead of skipping the check.
				changeTemplateId = changeTempStr == null ? null : Long.valueOf(changeTempStr);
			}
    		// Denies access when a template id is known and the user may not view it; with no id
    		// at all, the parent's authorization alone decides.
    		if(changeTemplateId != null && !MSPProjectTemplateUtil.getInstance().isUserAuthorizedToViewTemplate(changeTemplateId, "CHANGE")) {
    			return false;
    		}
    	}
    	return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
}
