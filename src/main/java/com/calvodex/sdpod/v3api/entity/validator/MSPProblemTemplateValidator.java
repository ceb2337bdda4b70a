/*
 * Runs the shared MSP default-template check against the diff and bean before the standard problem
 * template validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPProblemTemplateValidator extends ProblemTemplateValidator{
	Logger logger = Logger.getLogger(MSPProblemTemplateValidator.class.getName());
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public MSPProblemTemplateValidator(Entity ent) throws Exception {
		super(ent);
	}
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// Any exception from the default-template check stops validation before the parent runs.
		mspProjChgValidUtil.validateForDefaultTemplate(diff,currentBean);
		return super.validate(diff, currentBean, apiRequest);
	
	}

}
