package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The handler of the admin settings' entities: the generic flow, run by administrators (the entity's roles). */
public class AdminEntityHandler extends DefaultEntityHandler {

	public AdminEntityHandler(Entity entity) {
		super(entity);
	}
}
