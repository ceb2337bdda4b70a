package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import org.json.JSONObject;

public class MSPProjectValidator extends ProjectValidator {
	
	public static final String EMAIL_ID = "email_id";

	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public MSPProjectValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		boolean isUpdateCall = APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE);
		
		/**
		 * True: when account is not given in input bean
		 * False: other cases
		 **/
		boolean isAccountNotGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("account", newBean);
		// A missing account only counts on add. On update the stored account applies.
		boolean isAccountNotUserGivenInAdd = !isUpdateCall && isAccountNotGivenOrNull;
		
		/**
		 * True: when site is not given in input bean
		 * False: other cases
		 **/
		boolean isSiteNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("site", newBean);
		
		/** Validate and get the account ID of the entity **/
		Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(MSPProjectAndChangeAPIValidationUtil.PROJECT_V3_API, oldBean, newBean, isUpdateCall);
		
		/** Set account id to thread local cache **/
		AccountUtil.getInstance().setThreadLocalAccount(accountID);
		
		mspProjChgValidUtil.validateAccountAndTemplate(accountID, newBean.getEntityBeanObject("template"), entity);
		
		/** Validate account and site only if the account is given in bean or it is in a update operation **/
		if (!isAccountNotUserGivenInAdd) {
			validateProjectAccountAndSite( accountID, newBean,  isUpdateCall );
		}
		
		// When an add gives neither account nor site, only one of requester or department is
		// checked. If no department is given either, the requester check is skipped. Otherwise the
		// department check is skipped and the requester check runs. In all other cases both run.
		boolean isAccountAndSiteNotGivenInAdd = isAccountNotUserGivenInAdd && isSiteNotUserGivenOrNull;
		boolean skipDeptValidation = false;
		boolean skipRequesterValidation = false;
		
		/**
		 * True: when both account and site are not given in add operation
		 * False: other cases
		 **/
		if (isAccountAndSiteNotGivenInAdd) {
			
			boolean isDeptNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("department", newBean);
			
			/**
			 * True: when account, site and department are all not given in input bean
			 * False: other cases
			 **/
			if (isDeptNotUserGivenOrNull) {
				skipRequesterValidation = true;
			} else {
				skipDeptValidation = true;
			}
		}
		
		if (!skipRequesterValidation) {
			validateAccountAndRequester(accountID, newBean);
		}
		
		if (!skipDeptValidation) {
			validateAccountAndDepartment(accountID, newBean);
		}
		
		/** Validate account and owner **/
		mspProjChgValidUtil.validateAccountAndUser(accountID, newBean.getEntityBeanObject("owner"), "owner",
				entity, false, true);
		
		// Account is removed only after every check above has used it, and before the parent
		// pre-processing, which never sees it.
		removeAccountFromBean(newBean);
		
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * Validates the site against account
	 * @param accountID the account ID
	 * @param newBean the new entity bean object
	 * @param isUpdateCall if the operation is update call
	 * @throws Exception in case of any exception
	 */
	protected void validateProjectAccountAndSite(Long accountID, EntityBeanObject newBean, boolean isUpdateCall) throws Exception {
		if (newBean.opt("site") != null) {
			mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
		} else if (!isUpdateCall){
			// A default site is set only on add. An update without a site keeps the stored one.
			mspProjChgValidUtil.setDefaultSiteForEntity(newBean, accountID);
		}
	}
	
	/**
	 * Validates the requester based on account
	 * @param accountID the account ID
	 * @param newBean the new entity bean object
	 * @throws Exception in case of any exception
	 */
	protected void validateAccountAndRequester(Long accountID, EntityBeanObject newBean) throws Exception {
		
		Long requesterID = null;
		JSONObject requesterJSON = newBean.optJSONObject("requester");
		
		/** If requester is given in bean, validate it against account **/
		if (requesterJSON != null && !JSONObject.NULL.equals(requesterJSON)) {
			// An id takes precedence over name or email. A requester with none of the three ends
			// with a null id and is rejected below.
			if (requesterJSON.has("id")) {
				requesterID = requesterJSON.getLong("id");
				
			} else if(requesterJSON.has("name") || requesterJSON.has(EMAIL_ID)) {
				
				String requesterName = requesterJSON.has("name") ? requesterJSON.optString("name") : null;
				String requesterMail = requesterJSON.has(EMAIL_ID) ? requesterJSON.optString(EMAIL_ID) : null;
				
				// Name and email are resolved within the account. A null result is rejected as
				// invalid input.
				requesterID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, requesterName, null, accountID, requesterMail);
				
				// The resolved id is written back so later steps read an id rather than a name.
				requesterJSON.put("id", requesterID);
				
				newBean.put("requester", requesterJSON);
			}
			
			if (requesterID == null) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "requester");
			}
			
			// Runs for ids found by lookup too, so every requester must belong to the account.
			if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(requesterID, accountID)) {
				throw new SDPAPIException("sdp.api.v3.validation.requester.account.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "requester");
			}
		}
	}
	
	/**
	 * Validates the department based on account
	 * @param accountID the account ID
	 * @param newBean the new entity bean object
	 * @throws Exception in case of any exception
	 */
	protected void validateAccountAndDepartment(Long accountID, EntityBeanObject newBean) throws Exception {
		
		JSONObject departmentJSON = newBean.optJSONObject("department");
		
		/** If department is given in bean, validate it against account **/
		if (departmentJSON != null && !JSONObject.NULL.equals(departmentJSON)) {
			
			Long departmentID = null;
			
			// A given id needs an explicit mapping check. A name is looked up within the account,
			// so a match already belongs to it.
			if (departmentJSON.has("id")) {
				departmentID = departmentJSON.getLong("id");
				if (!MSPProjectUtil.getInstance().validateAccountAndDepartment(departmentID, accountID)) {
					throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "department");
				}
			} else if (departmentJSON.has("name")) {
				departmentID = MSPProjectUtil.getInstance().getDeptIDWithAccountIDandDeptName(accountID, departmentJSON.getString("name"));
				departmentJSON.put("id", departmentID);
				
				newBean.put("department", departmentJSON);
			}
			
			// Covers a failed name lookup and a department with neither id nor name.
			if (departmentID == null) {
				throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "department");
			}
		}
	}
	
	/**
	 * Removes 'account' field from bean
	 * @param newBean the new entity bean object
	 * @throws Exception in case of any exception
	 */
	protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
		newBean.remove("account");
	}
}
