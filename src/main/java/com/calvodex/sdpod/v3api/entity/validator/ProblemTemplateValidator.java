package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The validator of problem templates; editions add their checks. */
public class ProblemTemplateValidator extends DefaultEntityValidator {

	public ProblemTemplateValidator(Entity entity) throws Exception {
		super(entity);
	}
}
