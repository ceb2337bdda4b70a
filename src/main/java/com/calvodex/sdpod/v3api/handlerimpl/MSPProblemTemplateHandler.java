/*
 * Adds account handling to problem templates by wrapping each base step with one MSP validation
 * helper. After the base builds or edits the DataObject, the template's account mapping is
 * applied. JSON output gets an all-accounts field, and field and allowed-value criteria pass
 * through the helper. Authorization runs the template check before the base. Listing temporarily
 * swaps the thread-local account for the one given in the list input.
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

public class MSPProblemTemplateHandler extends ProblemTemplateHandler
{
	/**
	 * Static, so one helper instance is shared by every instance of this handler.
	 */
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public MSPProblemTemplateHandler(Entity entity) throws Exception
	{
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// The mapping step runs after the base so that it works on the DataObject the base built;
		// add and edit both use the same "problem_template" key.
		DataObject dobj = super.convertToDO(apiRequest);
		mspProjChgValidUtil.handleTempAccMappingInAddOrEdit("problem_template", apiRequest, dobj);
		return dobj;
	}
	
	@Override
	public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception 
	{
		super.updateDOForEdit(apiRequest, dobj);
		mspProjChgValidUtil.handleTempAccMappingInAddOrEdit("problem_template", apiRequest, dobj);
	}
	
	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception 
	{
		return mspProjChgValidUtil.handleAllAccountsFieldInJSON(super.convertToJSON(apiRequest, dobj), dobj);
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
	return mspProjChgValidUtil.modifyCriteriaForField(field, super.getCriteriaForField(field, val, comparator));
	}
	
	@Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		return mspProjChgValidUtil.modifyBaseCriteriaForAllowedValues(super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest));
	}
	
	@Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
    {
		boolean threadLocalAccountUpdated = false;
		Long threadLocalAccountID = AccountThreadLocal.getAccountId();
		// optLong returns 0 when account_id is absent, so an absent or zero value keeps the
		// thread-local account. E.g. a thread-local 5 with account_id 7 sets 7 for the base call,
		// while account_id 5 changes nothing.
		Long listInfoAccountId = input.getListInfo().optLong("account_id");
		if((!listInfoAccountId.equals(0L)) && !(listInfoAccountId.equals(threadLocalAccountID)))
		{
			threadLocalAccountUpdated = true;
			AccountThreadLocal.setAccountId(listInfoAccountId);
		}
		try {
			return super.getSearchCriteria(input, sq);
		} finally {
			// The previous thread-local account is restored only when it was overridden, also when
			// the base search criteria throws.
			if(threadLocalAccountUpdated)
			{
				AccountThreadLocal.setAccountId(threadLocalAccountID);
			}
		}
    }
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// A template-level refusal returns before the base check runs.
		if (!mspProjChgValidUtil.isAuthorizedForTemplate("problem", info, eob, apiRequest))
		{
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
