/*
 * Narrows the assets offered as allowed values when a request or request maintenance points at
 * them. getBaseCriteriaForAllowedValues starts from the parent's criteria and gathers requester,
 * site and account ids from list search criteria, the request input, the current work order bean
 * and, on update, the stored bean. It then limits assets to the requester's site and to the
 * account, adding back shared or owned consumable and software assets for accounts that are not
 * MSP organizations. For site lookups, modifyCriteriaForReferEntityAllowedValues skips the
 * parent's narrowing for account managers.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetEntityHandler extends AssetEntityHandler {
	private static Logger logger = Logger.getLogger(MSPAssetEntityHandler.class.getName());

	public MSPAssetEntityHandler(Entity ent) {
		super(ent);
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Keeps the caller's criteria before the parent adds to them; the shared-asset branch
		// below builds on this copy, not on the parent's result.
		Criteria baseCri = toReturn;
		toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		
		Long userId = null;
		Long deptId = null;
		Long siteId = null;
		//Handling operation for search filter including site
		if("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
			// When this default config is true the requester-site restriction below never applies.
			boolean defaultConfigVal = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
			Long accountID = AccountThreadLocal.getAccountId();
			// search_criteria may be one object or an array, and both are walked as an array. Only
			// the first matching site.id or user.id entry is read and removed before the loop
			// stops. site.id counts only when the thread account id is 0 (or none).
			if(apiRequest.inputData.listInfoObj != null){//For search criteria
				JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
				if (listInfo.has("search_criteria")) {
					JSONArray searchCriteria = new JSONArray();
					if(listInfo.get("search_criteria") instanceof JSONArray){
						searchCriteria = (JSONArray)listInfo.get("search_criteria");
					}else if(listInfo.get("search_criteria") instanceof JSONObject){
						searchCriteria.put((JSONObject)listInfo.get("search_criteria"));
						listInfo.put("search_criteria", searchCriteria);
					}
					for (int i = 0; i < searchCriteria.length(); i++) {
						JSONObject crit = searchCriteria.getJSONObject(i);
						if ("site.id".equals(crit.get("field")) && (accountID == null || accountID == 0)) {
							try{
								// A non-numeric value is only logged, leaving the id null, and the
								// entry is still removed.
								siteId = new Long(String.valueOf(crit.get("value")));
							}catch(NumberFormatException nfe){
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							// The array is the one held in listInfo, so removal strips the entry
							// from the list request itself; breaking right after avoids walking on
							// past the shifted indexes.
							searchCriteria.remove(i);
							break;
						}else if("user.id".equals(crit.get("field"))){
							try{
								userId = new Long(String.valueOf(crit.get("value")));
							}catch(NumberFormatException nfe){
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}	
							searchCriteria.remove(i);
							break;
						}
					}
				}
			}
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
			if ((inputJSON != null) && (userId == null) && inputJSON.has("requester") && inputJSON.getJSONObject("requester").has("id")) {
				userId = inputJSON.getJSONObject("requester").optLong("id");
			}
			if ((inputJSON != null) && (siteId == null) && inputJSON.has("site")) {
				// optLong gives 0 when the site object has no id, so siteId can become 0 rather
				// than null, which the later null checks treat as already set.
				siteId = inputJSON.getJSONObject("site").optLong("id");
			}
			if((inputJSON != null) && (accountID == null) && inputJSON.has("account")) {
				// Only a missing thread account id is filled from input; a thread id of 0 is kept.
				accountID = inputJSON.getJSONObject("account").optLong("id");
			}
			
			if("request".equals(referringEntity.getName())){
				// The work order bean overrides site and account even when earlier sources set
				// them, but supplies the requester only if none was found.
				MSPWorkOrder woBean = (MSPWorkOrder)(apiRequest.inputData.getCurrentBeanObject());
				if (woBean != null) {
					//Handling for creation
					if (woBean.has("site")) {
						siteId = woBean.getJSONObject("site").optLong("id");
					}
					if(woBean.has("account")){
						accountID = woBean.getJSONObject("account").optLong("id");
					}
					if (userId == null) {
						userId = woBean.getRequesterID();
					}
				}
			}
			
			// On update the stored bean fills only ids still null; request maintenance takes no
			// account id from it.
			if(apiRequest.operation.equals(EntityOperation.UPDATE)){
				//Handling for edit operation if nothing is specifed in the inputJSON find from the operation data bean
				if("request".equals(referringEntity.getName())){
					MSPWorkOrder oldBean = (MSPWorkOrder)(apiRequest.authInfo.oldBean);
					if(userId == null){
						userId = oldBean.getRequesterID();
					}if(siteId == null){
						siteId = oldBean.getSiteID();
					}if(accountID == null){
						accountID = oldBean.getAccountID();
					}
				}
				if("request_maintenance".equals(referringEntity.getName())){
					RequestMaintenance oldBean = (RequestMaintenance)(apiRequest.authInfo.oldBean);
					if(userId == null){
						userId = oldBean.getRequesterID();
					}if(siteId == null){
						siteId = oldBean.getSiteID();
					}
				}
			}
			
			// Example: siteId 5 with account id 0 or none makes the account the one that owns site
			// 5; a known non-zero account is kept even if the site belongs elsewhere.
			if(siteId != null && (accountID == null || accountID == 0)){
				accountID = AccountUtil.getInstance().getAccountForSite(siteId);
			}
			
			// The requester's site limit applies only when the config flag is false and the
			// requester is not an MSP user, not a technician and not an SDAccountManager, and
			// View_All_Sites is off.
			if (userId != null
					&& (!defaultConfigVal)
					&& (!AccountUtil.getInstance().isMSPUser(userId)
							&& (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
									&& !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites"))
							&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)))) {
				// add site resource location criteria if user is not a
				// technician and
				// other default condition specified in whole equation check

				toReturn = toReturn.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), QueryConstants.EQUAL));
			}
			// Account id 0 means no account filter; otherwise the account match is ANDed onto the
			// result so far.
			if (accountID != null && accountID != 0) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
				// For an account that is not an MSP organization the result becomes: assets of the
				// account, or assets that are consumable or software, meet the caller's original
				// criteria, and are either shared per MSPDeskUtil or owned by the requester or the
				// requester's department.
				if (AccountUtil.getInstance().isMSPOrganization(accountID) == false) {
					Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");
					ArrayList<Long> resourceTypeId = new ArrayList<Long>();
					resourceTypeId.add(AssetUtil.getInstance().getResourceTypeId("Consumable"));
					resourceTypeId.add(AssetUtil.getInstance().getResourceTypeId("Software"));
					Criteria typeCriteria = new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), resourceTypeId.toArray(), QueryConstants.IN);
					baseCri = baseCri == null ? typeCriteria : baseCri.and(typeCriteria);
					if (userId != null) {
						// Without a requester id only the shared-asset criteria apply.
						Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
						deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
						if (deptId != null) {
							userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL));
						}
						shareAssetCriteria = shareAssetCriteria.or(userCrit);
					}
					shareAssetCriteria = shareAssetCriteria.and(baseCri);
					toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
				}
			}
		}
		return toReturn;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// For site lists, an SDAccountManager gets the incoming criteria untouched, skipping the
		// parent's site narrowing.
		if("site".equals(referEnt.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
			return baseCrit;
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
	}
}
