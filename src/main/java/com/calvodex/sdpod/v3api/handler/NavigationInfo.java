package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Where a call stands in the URL: the parent record a sub-resource belongs to, and the sub-resource's name. */
public class NavigationInfo {
	private final Entity parentEntity;
	private final Long parentId;
	private final String refField;

	public NavigationInfo(Entity parentEntity, Long parentId, String refField) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	/** The name of the sub-resource under the parent, e.g. "associated_change". */
	public String getRefField() {
		return refField;
	}

	private Object parentBean;

	/** The parent record's bean, when the caller has it. */
	public Object getParentBean() {
		return parentBean;
	}

	public void setParentBean(Object parentBean) {
		this.parentBean = parentBean;
	}

	/** Where the parent itself stands; null, as the URLs here reach records one level under a top-level record. */
	public NavigationInfo getGrandParentInfo() {
		return null;
	}
}
