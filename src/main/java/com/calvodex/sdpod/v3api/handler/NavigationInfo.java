package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Where a call stands in the URL: the parent record a sub-resource belongs to. */
public class NavigationInfo {
	private final Entity parentEntity;
	private final Long parentId;

	public NavigationInfo(Entity parentEntity, Long parentId) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}
}
