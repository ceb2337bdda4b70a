/*
 * Adds billing-contract rules to the request worklog API handler. isAuthorized gives
 * SDAccountManager users their own check, and handleOperation reuses it for two custom operations,
 * get_time_split and run_through_billrules. Both return computed data as a worklog response.
 * modifyCriteriaForReferEntityAllowedValues limits which contracts a worklog may choose, based on
 * the request's contract, its plan type and the user's permissions. getDiff turns time-spent
 * changes into display strings and drops some columns. For billable Charge Per Hour worklogs, the
 * matched bill rule is written to the request's history before the parent handler's own history
 * propagation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestWorklogHandler extends RequestWorklogHandler {
	public MSPRequestWorklogHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Account managers are judged only by the MSPWorklogUtil operation check and by whether they
	 * can see the request. Every other user falls through to the parent handler's role rules.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Long parentID = info.parentInfo.getParentId();
		Entity parentEntity = info.parentInfo.getParentEntity();
		
		EntityOperation operationToCheck = info.originalEntityOperation;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Answered before the task adjustment below, so parentID is still the direct parent's id.
		// The result depends only on whether that request is under a contract.
		if(info.referringField != null && "additional_cost_items_conf".equals(info.referringField.getName())) {
			return MSPBillingUtil.getInstance().isRequestInContract(parentID);
		}
		
		// When the worklog sits under a task, the request is the grandparent, so its id is taken
		// from there. The visibility check needs a request id.
		if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) { //To handle tasks associated to request
			 parentID = info.parentInfo.getGrandParentInfo().getParentId();  
		 }
		
		// An account manager who fails either check reaches the final return false and never
		// reaches the parent handler.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			if(MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName)) {
				if(TaskScopeUtils.getInstance().userAllowedToViewEntity("request", parentID)) {
					return true;
				}
			}			
		}
		else {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		return false;    
	}
	
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		
		// Internal calls skip all contract narrowing and keep the incoming criteria unchanged.
		Boolean isInternalAPICall = (Boolean) apiRequest.getTransientValue("isInternalAPICall");
		if(isInternalAPICall != null && isInternalAPICall) {
			return criteria;
		}
		
		// Only the accountcontract field is narrowed here; other fields keep the parent behaviour.
		if("accountcontract".equals(referringField.getName())) { //Restrict the contracts offered for the worklog
		 String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
		 Long contractId = null;
		 Long accountId = null; 
		 Long parentEntitytId = apiRequest.navigationInfo.getParentId();
		 Criteria modCrit = null; 
		 
		 // Under an existing worklog the navigation parent is the worklog itself, so the request
		 // id is read one level up.
		 if("request_worklog".equals(parentEntity)) { //When an existing worklog is updated.
			 parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
			 parentEntitytId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		 }
		 if("request".equals(parentEntity)) {
			 // Narrowing by contract happens only when the request is under a contract and the
			 // user may view its billing contract. Otherwise contractId stays null, and the
			 // criterion below compares CONTRACTID with null.
			 if(MSPBillingUtil.getInstance().isRequestInContract(parentEntitytId) && MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
				contractId = MSPBillingUtil.getInstance().getContractId(parentEntitytId);
				accountId = MSPDeskUtil.getInstance().getWOAccountId(parentEntitytId);
				// Incident-based requests may only use the request's own contract.
				if(MSPBillingUtil.getInstance().isIncidentBasedRequest(parentEntitytId)) {
					modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
				}
				else { //CPH
					// referringEntityId is the worklog being edited, or null for a new one, and
					// its current contract is looked up from it.
					Long wlContractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(referringEntityId);
					// With both permissions, any active Charge Per Hour contract of the request's
					// account is offered. The worklog's current contract is ORed in so it stays
					// selectable. Example: account 7 with the worklog on contract 12 gives active
					// AND account 7 AND Charge Per Hour, OR contract 12.
					if(MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {

						modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
						modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
						modCrit = modCrit.and(new Criteria(Column.getColumn("ServicePlan", "PLANTYPE"), "Charge Per Hour", QueryConstants.EQUAL));
						if(wlContractId != null) {
							modCrit = modCrit.or(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), wlContractId, QueryConstants.EQUAL));
						}
					}
					else if(referringEntityId == null) {
						modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
						modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
					}
					else { 
						modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), wlContractId, QueryConstants.EQUAL);
					} 
				}
			} 
			else {
				modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
			}			
		 }
		 else {
			 modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		 }
		 // The contract criterion is ANDed onto any incoming criteria rather than replacing it.
		 if(criteria != null) {
			 criteria = criteria.and(modCrit);
		 }
		 else {
			 criteria = modCrit;
		 }
		 return criteria;
		}
	
		return super.modifyCriteriaForReferEntityAllowedValues( criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	
	/**
	 * Both custom operations check authorization as an ADD on the worklog entity and return
	 * computed data without saving it. Any other operation name goes to the parent handler.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if ("get_time_split".equals(apiRequest.convenienceOperationName)) {
			MSPWorklogBean eob = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
			// Each of start_time and end_time must be present, not JSON null and readable as a
			// value. If one is missing, code 4012 is raised with that field's name.
			if (eob.has("start_time") && !eob.get("start_time").equals(JSONObject.NULL) && eob.getStartTimeValue() != null) {
				if (eob.has("end_time") && !eob.get("end_time").equals(JSONObject.NULL) && eob.getEndTimeValue() != null) {
					Long starttime = eob.getStartTimeValue();
					Long endtime = eob.getEndTimeValue();
					// Equal times pass. A start after the end, for example 500 to 400, fails with
					// INVALID_VALUE on start_time.
					if (starttime > endtime) {
						throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "start_time");
					}
					AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
					if(!isAuthorized(info, null, null, apiRequest)) {
						throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
					}
					Long requestId = apiRequest.navigationInfo.getParentId();
					Long worklogId = apiRequest.entityId;
					// The request id and the path's worklog id go to BillingTimerUtil. It returns
					// operHours, nonOperHours, weekendHours and holidayHours, and each is turned
					// into time-spent JSON.
					HashMap hours = BillingTimerUtil.getInstance().getHours(requestId, starttime, endtime, worklogId);
					JSONObject resultData = new JSONObject();
					JSONObject timeSplitJSON = new JSONObject();
					timeSplitJSON.put("operHours", eob.getTimeSpentJSON((Long) hours.get("operHours")));
					timeSplitJSON.put("nonOperHours", eob.getTimeSpentJSON((Long) hours.get("nonOperHours")));
					timeSplitJSON.put("weekendHours", eob.getTimeSpentJSON((Long) hours.get("weekendHours")));
					timeSplitJSON.put("holidayHours", eob.getTimeSpentJSON((Long) hours.get("holidayHours")));
					resultData.put("time_split", timeSplitJSON);
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
					er.setData(resultData);
					return new APIResult(er);
				} else {
					throw new SDPAPIException(4012, "end_time");
				}
			} else {
				throw new SDPAPIException(4012, "start_time");
			}
		}
		else if ("run_through_billrules".equals(apiRequest.convenienceOperationName)) {
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
			// The caller also needs permission to view total cost; failing either check gives
			// UNAUTHORIZED.
			if(isAuthorized(info, null, null, apiRequest) && MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
			MSPWorklogBean eob = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
			Long workorderId = apiRequest.navigationInfo.getParentId();
			Long worklogId = apiRequest.entityId;
			Long contractId = null;
			
			// Contract choice in order: an explicit contractId in the input, else the request's
			// contract when the path has no worklog id, else the contract already tied to the
			// worklog.
			if(eob.has("contractId") && !eob.get("contractId").equals(JSONObject.NULL)) {
				contractId = eob.getLong("contractId");
			}
			else {
				if(worklogId == null) {
					contractId = MSPBillingUtil.getInstance().getContractId(workorderId);	
				}
				else {
					contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
				}
			}
			Long woAccId =  MSPDeskUtil.getInstance().getWOAccountId(workorderId);
			Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
			// The contract must belong to the request's account. A request with no account, or a
			// contract of another account, yields INVALID_VALUE on contractId.
			if(woAccId != null && woAccId.equals(contractAccId)) {
			Long currentWLTechId = null;
			// techId, worklogTypeId and udf_fields are optional. If absent or JSON null, they
			// reach the bill-rule evaluation as null.
			if(eob.has("techId") && !eob.get("techId").equals(JSONObject.NULL)) {
				currentWLTechId = eob.getLong("techId");
			}
			Long worklogTypeId = null;
			if(eob.has("worklogTypeId") && !eob.get("worklogTypeId").equals(JSONObject.NULL)) {
				worklogTypeId = eob.getLong("worklogTypeId");
			}
			JSONObject worklogAddlJSON = null;
			if(eob.has("udf_fields") && !eob.get("udf_fields").equals(JSONObject.NULL)) {
				worklogAddlJSON = eob.getJSONObject("udf_fields");
			}
			
			// The matched bill rule and cost details come back as JSON and are returned under
			// cost_details.
			JSONObject spBillRuleDetailsJSONObject =CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech(workorderId, worklogId, currentWLTechId, worklogTypeId, worklogAddlJSON, contractId);
			JSONObject resultData = new JSONObject();
			resultData.put("cost_details", spBillRuleDetailsJSONObject);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
			er.setData(resultData);
			return new APIResult(er);
		}
			else {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "contractId");
			}
		}
			else {
				throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		
		// The old DataObject is cloned so that the TIMESPENT alignment below leaves the caller's
		// object untouched.
		DataObject clonedOldDO = null;
		if(olddo != null) {
			clonedOldDO = olddo.clone();
			// WorkLogCharges.TIMESPENT is made equal in the old and new objects before diffing, so
			// the parent diff reports no change for it. The old value is copied from the new row
			// when one exists, and set to null when only the old row exists.
			if(clonedOldDO.containsTable("WorkLogCharges") || newdo.containsTable("WorkLogCharges")) {
				Row newRow = null;
				Row oldRow = null;
				if(clonedOldDO.containsTable("WorkLogCharges")) {
					oldRow = clonedOldDO.getRow("WorkLogCharges");
				}
				if(newdo.containsTable("WorkLogCharges")) {
					newRow = newdo.getRow("WorkLogCharges");
				}
				
				if(newRow != null && oldRow != null) {
					oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
					clonedOldDO.updateRow(oldRow);
				}else if(newRow != null) {
					oldRow = new Row("WorkLogCharges");
					oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
					clonedOldDO.addRow(oldRow);
				}else{
					oldRow.set("TIMESPENT", null);
					clonedOldDO.updateRow(oldRow);
				}
				
			}
		}
		// When olddo is null, null is passed to the parent diff as is.
		List<FieldDiff> historyDiffValues = super.getDiff(clonedOldDO, newdo);
		// The loop walks a copy, so entries can be removed from and appended to historyDiffValues
		// without disturbing the iteration.
		List<FieldDiff> clonedHistoryDiffValues = new ArrayList<FieldDiff>(historyDiffValues);
		
		Iterator<FieldDiff> itr = clonedHistoryDiffValues.iterator();
		while (itr.hasNext()) {
			FieldDiff fieldDiff = itr.next();
			
			String fieldName = fieldDiff.getFieldOrColName();
			
			// Each Charge Per Hour time column is replaced by a diff holding WorklogUtil display
			// strings, formatted for the mapped entity field. The replacement goes to the end of
			// the list.
			if(MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.containsKey(fieldName)) {
				
				String entityFieldName = MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.get(fieldName);
				
				Long oldValue = (Long) fieldDiff.getOldValue();
				String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue, entity.getFieldByName(entityFieldName));
				
				Long newValue = (Long) fieldDiff.getNewValue();
				String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue, entity.getFieldByName(entityFieldName));
				
				historyDiffValues.remove(fieldDiff);
				historyDiffValues.add(new FieldDiff(fieldName, oldDispValue, newDispValue));
				continue;
			}
			// Columns listed as removable are left out of history entirely.
			if(MSPWorklogUtil.WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.contains(fieldName)) {
				historyDiffValues.remove(fieldDiff);
			}
		}
		return historyDiffValues;
		
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation,
											String desc, DataObject childDO,
											NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, 
											Map<String, Long> entityIDMap,  JSONObject additionalInfo) 
			throws Exception {
		// Billing details are written only when the parent keeps history and also records
		// sub-entity history. They are written before the parent propagation runs.
		if(info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()){
			addBillingDetailsInWOHistory(id, operation, childDO, info);
		}
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
	}
	
	protected void addBillingDetailsInWOHistory(Object id, String operation,
												DataObject childDO,
												NavigationInfo info) throws Exception {
		// Acts only for worklogs under a request that carry a WorklogToContract row, and only on
		// add or edit.
		String parentEntity = info.getParentEntity().getName();
		if(("request".equals(parentEntity)) && (childDO.containsTable("WorklogToContract")) &&
				(operation.equals("add") || operation.equals("edit"))) {
			Row contractRow = childDO.getRow("WorklogToContract");
			Row billableRow = childDO.getRow("NoBillRequestCharges");
			Long contractId = (Long) contractRow.get("CONTRACTID");
			Boolean isBillable = billableRow == null ? null : (Boolean) billableRow.get("ISBILLABLEWORKLOG");
			SPBillRuleDetails matchedSPBillRuleDetails;
			ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
			// A history entry is written only for billable worklogs whose contract is on a Charge
			// Per Hour service plan.
			if(spDetails != null && "Charge Per Hour".equals(spDetails.getPlanType()) && isBillable) {
				String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
				Row diffRequestChargesRow = childDO.getRow("DiffRequestCharges");
				// The bill rule is found in the plan's rule map by the SPBRID stored in the
				// worklog's DiffRequestCharges row.
				matchedSPBillRuleDetails = spDetails.getSPBillRuleDetailsMap().get(diffRequestChargesRow.get("SPBRID"));
				// The history action tag follows the operation: UPDATE_requestworklog for edit,
				// ADD_requestworklog for add.
				if(operation.equals("edit")) {
					CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInRequestHistory(info.getParentId(), (Long)id, spDetails.getServicePlanName(), matchedSPBillRuleDetails, "UPDATE_requestworklog", contractName);
				}
				else {
					CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInRequestHistory(info.getParentId(), (Long)id, spDetails.getServicePlanName(), matchedSPBillRuleDetails, "ADD_requestworklog", contractName);
				}
			}
		}
	}
}
