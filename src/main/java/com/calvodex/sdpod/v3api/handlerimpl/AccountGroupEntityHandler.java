/*
 * Shapes account group handling in the admin API. Allowed-value lookups for associated_accounts
 * leave out accounts already in any group when the global setting forbids sharing, and metainfo
 * keeps only the group's own dynamic fields. Both the add path (convertToDO) and the edit path
 * (updateDOForEdit) let the parent build the data object first, then handleAGAccMapping drops its
 * account mapping rows if all_accounts is true.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountGroupEntityHandler extends AdminEntityHandler {

	public AccountGroupEntityHandler(Entity ent) {
		super(ent);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception { 
	 // The parent's criteria may be null, which the merge below handles.
	 Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	 
		if("associated_accounts".equals(referringField.getName())){
			//exclude accounts already mapped to a group when accounts cannot be shared across groups
			if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsAccountUsedAcrossAccountGroups","AccountGroups"))){
				// Reached only when the stored setting is the string "false"; any other or missing
				// value keeps every account selectable. The subquery has no criteria, so it lists
				// accounts mapped to any group.
				SelectQueryImpl accGroupSubQuery = new SelectQueryImpl(Table.getTable("AccountGroupsAccountMapping"));
			     accGroupSubQuery.addSelectColumn(Column.getColumn("AccountGroupsAccountMapping", "ACCOUNTID"));
				 Criteria accCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), new DerivedColumn("ACCOUNTID", accGroupSubQuery), QueryConstants.NOT_IN);
				 // A null result from the parent means no earlier restriction, so the exclusion
				 // stands alone; otherwise both conditions must hold.
				 if (returnCrit == null) {
					 returnCrit = accCrit;
				} else {
					returnCrit = returnCrit.and(accCrit);
				}
			}
		}
		return returnCrit;
	}
         
	@Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo){
		// Dynamic fields are hidden unless they come from AccountGroupMultiSelectFields or
		// AccountGroupAdditionalFields; all other fields go to the parent's rules.
		if (field.isDynamicField() && !("AccountGroupMultiSelectFields".equals(field.getTableName()) || "AccountGroupAdditionalFields".equals(field.getTableName()) )) {
			return Boolean.FALSE;
		}
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
	
	protected boolean isNewUDFFlow(){
        return Boolean.TRUE;
    }
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		
		DataObject dobj =  super.convertToDO(apiRequest);
		// Runs after the parent so any mapping rows the parent placed in the object can be
		// removed.
		handleAGAccMapping(apiRequest, dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		handleAGAccMapping(apiRequest, dobj);
	}

	private void handleAGAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
		
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		
		// all_accounts defaults to false, so mapping rows are kept unless the group input sends
		// true; input without an account_group object changes nothing.
		if(inputData != null && inputData.has("account_group")) {
			JSONObject accountGroupData = inputData.getJSONObject("account_group");
			boolean isAllAcc = accountGroupData.optBoolean("all_accounts", false);
			//if all accounts, delete the account group-account mapping if exists
			if(isAllAcc && dobj.containsTable("AccountGroupsAccountMapping")) {
				dobj.deleteRows("AccountGroupsAccountMapping", null);
			}
		}
	}
 }
