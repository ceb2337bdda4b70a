package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Change templates (ChangeTemplate), with the accounts they serve in ChangeTempAccMapping, through the generic flow. */
public class ChangeTemplateHandler extends DefaultEntityHandler {

	public ChangeTemplateHandler(Entity entity) throws Exception {
		super(entity);
	}
}
