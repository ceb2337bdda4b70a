package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The validator of problems; editions add their checks. */
public class ProblemValidator extends DefaultEntityValidator {

	public ProblemValidator(Entity entity) throws Exception {
		super(entity);
	}
}
