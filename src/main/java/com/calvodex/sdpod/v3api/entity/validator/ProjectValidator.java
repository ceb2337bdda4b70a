package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The validator of projects; editions add their checks. */
public class ProjectValidator extends DefaultEntityValidator {

	public ProjectValidator(Entity entity) {
		super(entity);
	}
}
