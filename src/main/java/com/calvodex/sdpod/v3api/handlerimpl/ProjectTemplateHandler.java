package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Project templates (ProjectTemplate), with the accounts they serve in ProjectTempAccountMapping, through the generic flow. */
public class ProjectTemplateHandler extends DefaultEntityHandler {

	public ProjectTemplateHandler(Entity entity) {
		super(entity);
	}
}
