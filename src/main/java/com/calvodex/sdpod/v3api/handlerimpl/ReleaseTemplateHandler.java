package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Release templates (TemplateDefinition of entity "release", their site and role users in ReleaseTemplate, the accounts they
 * serve in TemplateAccMapping); a search keeps to the templates open to the account on the thread, as for problem templates.
 */
public class ReleaseTemplateHandler extends ProblemTemplateHandler {

	public ReleaseTemplateHandler(Entity entity) throws Exception {
		super(entity);
	}
}
