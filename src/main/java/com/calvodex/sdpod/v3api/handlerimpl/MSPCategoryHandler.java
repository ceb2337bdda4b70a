/*
 * Adds account scoping to categories. Add and edit both let the parent build the data object, then
 * drop CategoryAccountMapping rows when all_accounts is true, and convertToJSON reports
 * all_accounts from whether that table is still in the object, so the write and read sides agree.
 * Allowed values are filtered through MSPCSIUtil by the API user and thread account, an
 * associated_accounts filter becomes a subquery on the mapping, and technician lists on GET leave
 * out unapproved users for holders of the ModifyUnapprovedRequester role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSPCategoryHandler extends CategoryHandler {

	public MSPCategoryHandler(Entity ent) {
		super(ent);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		
		DataObject dobj =  super.convertToDO(apiRequest);
		
		//if_all_account = true, delete corresponding cat-acc mapping if exists
		handleCategAccMapping(apiRequest, dobj);
		
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		
		// Same cleanup as on add, after the parent has applied the edit to the object.
		handleCategAccMapping(apiRequest, dobj);
		
	}

	/**
	 * Deletes the category-account mapping rows when the category applies to all accounts.
	 */
	private void handleCategAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
		
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		
		// Unlike account groups, a missing all_accounts counts as true here, so on add the mapping
		// rows are dropped unless false is sent; on edit CategoryHandler has put in the stored value.
		if(inputData != null && inputData.has("category")) {
			JSONObject categData = inputData.getJSONObject("category");
			boolean isAllAcc = categData.optBoolean("all_accounts", true);
			//if_all_acc delete cat acc mapping if exists
			if(isAllAcc && dobj.containsTable("CategoryAccountMapping")) {
				dobj.deleteRows("CategoryAccountMapping", null);
			}
		}
	}
	
	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		//Check if CategoryAccountMapping table exists, add all_accounts value
		if (dobj.containsTable("CategoryAccountMapping")) {
			bean.put("all_accounts", false);
		}
		else {
			bean.put("all_accounts", true);
		}
		return bean;
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		// The parent's criteria are handed with the API context user id and the thread account id
		// to MSPCSIUtil, whose result is returned as is.
		Criteria baseCri = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		Long accountID = AccountThreadLocal.getAccountId();
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();	
		return MSPCSIUtil.getInstance().getUsersAssociatedCategory(baseCri, userId, accountID);
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
	Criteria crit = super.getCriteriaForField(field, val, comparator);
		if("associated_accounts".equals(field.getName())){
			// Builds a subquery of category ids whose left-joined mapping has a null ACCOUNTID,
			// meaning categories with no account mapping, so those match every account filter.
			SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
	        accmappingQuery.addJoin(new Join("CategoryDefinition","CategoryAccountMapping",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},Join.LEFT_JOIN));
	        accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			Criteria accCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),null, QueryConstants.EQUAL);
	        // A plain value also admits categories mapped to it; example: val 7 with EQUAL matches
	        // categories with no mapping or mapped to account 7.
	        if(val != null && !(val instanceof Criteria)){
	        	accCriteria= accCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),val,comparator));
	        }
	        accmappingQuery.setCriteria(accCriteria);
	        DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID", accmappingQuery);
	        Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn, QueryConstants.IN);
	        // For a Criteria value only unmapped categories come from the subquery, ORed with the
	        // parent's criteria; otherwise the parent's criteria are replaced by the subquery
	        // match.
	        return val instanceof Criteria ? (accMappingcrit.or(crit)) : accMappingcrit;
		}
		return crit;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Applies only to the technician field, for users with that role and on GET requests;
		// other operations keep the parent's criteria unchanged.
		if("technician".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester")){
			if(apiRequest.operation.equals(EntityOperation.GET)){
				returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", QueryConstants.NOT_EQUAL));
			}
		}
		return returnCrit;
	}
}
