package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Problems (Problem, with their account in ProblemAccountMapping), through the generic flow. */
public class ProblemHandler extends DefaultEntityHandler {

	public ProblemHandler(Entity entity) {
		super(entity);
	}
}
