package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

/**
 * MSP variant of the problem validator. Account-scoped checks on template, category and site run
 * before the parent's own validation.
 */
public class MSPProblemValidator extends ProblemValidator {
	
	Logger logger = Logger.getLogger(MSPProblemValidator.class.getName());

	/** Instance of MSPProjectAndChangeAPIValidationUtil **/
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
	public MSPProblemValidator(Entity entity) throws Exception{
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
		
		// Read from currentBean rather than the diff, so the account is available even when an
		// update does not change it.
		Long accountID = currentBean.getEntityBeanObject("account").getId();
		
		/** Validate template and account only when it is add operation or when template is given in update operation **/
		if(!isUpdateCall || diff.containsKey("template")) {
			mspProjChgValidUtil.validateAccountAndTemplate(accountID, currentBean.getEntityBeanObject("template"), entity);
		}
		
		/** Validate category and accounts only when it is add operation or when category is given in update operation **/
		if(!isUpdateCall || diff.containsKey("category")) {
			mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);
		}
		
		// Any failing account check throws before the parent validation runs.
		return super.validate(diff, currentBean, apiRequest);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		/** Perform below validations only when the input bean is not null **/
		if(newBean != null) {
			
			APIRequest apiRequest = APIContext.getAPIRequest();
			
			boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
			
			/** Validate and get the account ID of the entity **/
			Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(MSPProjectAndChangeAPIValidationUtil.PROBLEM_V3_API, oldBean, newBean, isUpdateCall);
			
			/** Validate account with given site **/
			mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
		}
		
		// Reached even when newBean is null, so the parent always gets its call.
		super.validateAndPreProcess(oldBean, newBean);
	}
}
