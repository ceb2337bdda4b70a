/*
 * Ties knowledge solutions in the MSP setup to accounts, so that their user groups and owners fit
 * the accounts the solution is linked to. validate runs the parent's checks first, then rejects a
 * solution that is neither global nor linked to at least one account. validateAndPreProcess runs
 * the parent's preprocessing, then gathers user groups, owners and accounts for an add or an
 * update. On update, values not in the change are taken from the request's stored old bean. These
 * go to validateUsergroupsAndAccounts and validateOwnersAndAccounts, which either throw or rewrite
 * the bean's user_group_mapping and owner arrays.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionValidator extends SolutionValidator {

	public MSPSolutionValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

		// A false from the parent's checks is returned as is, without the account checks below.
		if(!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
	
		if(apiRequest.operation == EntityOperation.ADD){
			// On add the bean is rejected when associated_accounts is missing or empty and
			// is_global is missing or false. Either a non-empty account list or is_global true
			// lets it through.
			if((!currentBean.has("associated_accounts") || currentBean.getJSONArray("associated_accounts").isEmpty()) && (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global")))){
				return false;
			}
		}
	
		if(apiRequest.operation == EntityOperation.UPDATE && diff.containsKey("associated_accounts")){
			JSONArray accounts = (JSONArray)diff.get("associated_accounts").getNewValue();
			// On update, only a change to associated_accounts is checked here: an emptied list
			// passes only if the current bean has is_global true.
			if(accounts.isEmpty() && (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global")))){
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		MSPSolutionUtil.getInstance().removeSuperGroupsFromJson(newBean);
		super.validateAndPreProcess(oldBean, newBean);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		/** Validate user groups and owners against the associated accounts **/
		if(apiRequest.operation == EntityOperation.ADD) {
			validateEntityForAdd(newBean);
		}
		else if(apiRequest.operation == EntityOperation.UPDATE) {
			// The diff between old and new bean decides which of user groups, owners and accounts
			// must be rechecked.
			Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
			validateEntityForUpdate(diff, newBean);
		}
	}
	
	
	private void validateEntityForUpdate(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONArray userGroups = new JSONArray();
		boolean doUgAccValidation = false;
		boolean ugThrowError = true;
		boolean ownerThrowError = true;
		if(diff.containsKey("user_group_mapping")){
			userGroups = (JSONArray)diff.get("user_group_mapping").getNewValue();
			doUgAccValidation = true;			
		}
		
		JSONArray owners = new JSONArray();
		boolean doTechAccValidation = false;
		if(diff.containsKey("owner")){
			owners = (JSONArray)diff.get("owner").getNewValue();
			doTechAccValidation = true;
		}
		
		JSONArray associatedAccounts = new JSONArray();
		if(diff.containsKey("associated_accounts")) {
			associatedAccounts = (JSONArray)diff.get("associated_accounts").getNewValue();
			//if associated accounts are changed then check if all the user groups are valid with the changed accounts
			//if associated accounts are changed then check if all the owners are valid with the changed accounts
			doUgAccValidation = true;
			doTechAccValidation = true;
			// Owners not in this request come from the stored bean and are checked against the new
			// accounts with errors off, so owners no longer valid are dropped instead of failing
			// the update.
			if(!diff.containsKey("owner")){
				ownerThrowError = false;
				owners =  apiRequest.authInfo.oldBean.getJSONArray("owner");
			}
			// User groups not in this request are handled the same way: they are rechecked against
			// the new accounts and pruned rather than rejected.
			if(!diff.containsKey("user_group_mapping")){
				ugThrowError = false;
				userGroups =  apiRequest.authInfo.oldBean.getJSONArray("user_group_mapping");
			}
			
		}else if(doUgAccValidation || doTechAccValidation){
			// When accounts are unchanged but groups or owners changed, the stored account list is
			// the one to check against.
			associatedAccounts = apiRequest.authInfo.oldBean.getJSONArray("associated_accounts");
		}
		
		if(doUgAccValidation) {
			validateUsergroupsAndAccounts(userGroups,associatedAccounts,newBean,ugThrowError);
		}
		
		// An empty owner list skips the check, so the bean's owner field is left as it is.
		if(doTechAccValidation && !owners.isEmpty()) {
			validateOwnersAndAccounts(owners,associatedAccounts,ownerThrowError,newBean);
		}
		
	}
	
	private void validateEntityForAdd(EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONArray userGroups = new JSONArray();
		if(newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping")){
			userGroups = newBean.getJSONArray("user_group_mapping");
		}
		
		JSONArray owners = new JSONArray();
		if(newBean.has("owner")){
			owners = newBean.getJSONArray("owner");
		}
		
		JSONArray associatedAccounts = new JSONArray();
		
		// A global solution is checked against the account list from AccountUtil, whose second
		// argument says whether the caller holds the SDAdmin role. Otherwise associated_accounts
		// is read, and getJSONArray throws if it is missing.
		if(newBean.has("is_global") && newBean.getBoolean("is_global")) { 
			associatedAccounts = AccountUtil.getInstance().getAccountsAsJSON( true, ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId));
		}
		else {
			associatedAccounts = newBean.getJSONArray("associated_accounts");
		}
		
		validateUsergroupsAndAccounts(userGroups,associatedAccounts,newBean,true);
		
		if(!owners.isEmpty()) {
			validateOwnersAndAccounts(owners,associatedAccounts,true,newBean);
		}
	}
	
	/**
	 * Keeps each owner who is mapped to at least one associated account in MSPUserAPIUtil's
	 * technician-account mapping. Example: with accounts [4, 6], an owner mapped to [1, 4] keeps
	 * [4] and stays. An owner mapped to [2] keeps nothing, so the call throws, or with throwError
	 * false that owner is left out of the owner array written back.
	 */
	private void validateOwnersAndAccounts(JSONArray owners, JSONArray associatedAccounts,Boolean throwError, EntityBeanObject newBean) throws Exception {
		ArrayList<Long> associatedAccountsList = new ArrayList<>(); 
		if(!associatedAccounts.isEmpty()){
			for(int i=0;i<associatedAccounts.length();i++){
				Long accId = associatedAccounts.getJSONObject(i).getLong("id");
				associatedAccountsList.add(accId);
			}
		}
		
		JSONArray newOwners = new JSONArray();
		
		if(!owners.isEmpty()) {
			for(int i=0;i<owners.length();i++){
				Long techId = owners.getJSONObject(i).getLong("id");
				Vector techAssociatedAccs = MSPUserAPIUtil.getInstance().getTechnicianAccountMappingCache(techId);
				
				techAssociatedAccs.retainAll(associatedAccountsList);
				if(techAssociatedAccs.isEmpty()) {
					if(throwError) {
						throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "owner");
					}
				}
				else {
					newOwners.put(owners.getJSONObject(i));
				}
			}
		}
		newBean.put("owner", newOwners);
	}
	
	/**
	 * Checks that every given group maps to some associated account, and adds an account's super
	 * group when none of its groups were given. Example: given [5, 9]; account A maps groups 5 and
	 * 7, account B maps only super group 8. A matches 5, B gets 8 appended, and 9 stays unmatched.
	 * That throws, or with throwError false leaves [5, 8].
	 */
	private void validateUsergroupsAndAccounts(JSONArray userGroups, JSONArray associatedAccounts,EntityBeanObject newBean, boolean throwError) throws Exception {
		ArrayList<Long> associatedUsergroups = new ArrayList<>(); 
		if(!userGroups.isEmpty()){
			for(int i=0;i<userGroups.length();i++){
				Long ugId = userGroups.getJSONObject(i).getLong("id");
				associatedUsergroups.add(ugId);
			}
		}
		
		// All group-to-account mapping rows are loaded once, then filtered in memory for each
		// account.
		DataObject ugAccDo = MSPUserGroupUtil.getInstance().getUserGroupAccMapDO();
		ArrayList<Long> givenUsergroups = new ArrayList<>(associatedUsergroups);
		
		for(int i=0;i<associatedAccounts.length();i++){
			
			boolean groupAlreadyPresent = false;
			Long superGrpId = null;
			
			Long accId = associatedAccounts.getJSONObject(i).getLong("id");
										
			Criteria accCrit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
			
			Iterator it = ugAccDo.getRows("UserGroupsAccMapping", accCrit);
			
			while(it.hasNext()) {
				Row r = (Row)it.next();
				
				Long ugId = r.getLong("USERGROUPID");
				boolean isSuperGrp = r.getBoolean("ISSUPERGROUP");
				
				// If an account has more than one super group row, the last one read is used.
				if(isSuperGrp) {
					superGrpId = ugId;
				}
				
				if(givenUsergroups.contains(ugId)){
					groupAlreadyPresent = true;
					associatedUsergroups.remove(ugId);
				}
			}
			
			if(!groupAlreadyPresent && superGrpId != null) {
				EntityBeanObject ugBean = EntityBeanObject.getNewBeanObject(Entity.getByName("user_group"));
				ugBean.put("id", superGrpId);
				userGroups.put(ugBean);
			}
		}
		
		// Groups still in this list matched none of the associated accounts.
		if(!associatedUsergroups.isEmpty()) {
			if(throwError) {
				throw new SDPAPIException("sdp.msp.userrgoup.account.validation", APICodes.CodeEnum.INVALID_VALUE.getCode(), "user_group_mapping");
			}
			
			JSONArray newUserGroups = new JSONArray();
			
			for(int i=0;i<userGroups.length();i++){
				JSONObject ugObj = userGroups.getJSONObject(i);
				Long ugId = ugObj.getLong("id");
				if(!associatedUsergroups.contains(ugId)){
					newUserGroups.put(ugObj);
				}
			}
			newBean.put("user_group_mapping", newUserGroups);
		}
		else {
			newBean.put("user_group_mapping", userGroups);
		}
	}
	
	
}
