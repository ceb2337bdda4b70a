package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The validator of changes and of their role mappings; editions add their checks. */
public class ChangeValidator extends DefaultEntityValidator {

	public ChangeValidator(Entity entity) throws Exception {
		super(entity);
	}
}
