package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Service categories (ServiceDefinition), the service catalog's groups that requests refer to. */
public class ServiceCategoryHandler extends DefaultEntityHandler {

	public ServiceCategoryHandler(Entity entity) {
		super(entity);
	}
}
