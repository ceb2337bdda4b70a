package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** What a handler's isAuthorized is asked about: the operation, the entity and the stored bean. */
public class AuthInfo {
	public Entity originalEntity;
	public EntityOperation originalEntityOperation;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;
	public Field referringField;
	public String operationName;

	public AuthInfo(Entity originalEntity, EntityOperation originalEntityOperation) {
		this.originalEntity = originalEntity;
		this.originalEntityOperation = originalEntityOperation;
	}

	/** True when the check comes from link handling rather than a direct call. */
	public boolean isFromLinks() {
		return false;
	}
}
