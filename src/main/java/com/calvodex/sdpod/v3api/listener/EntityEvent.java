/*
 * Carries one database event to each listener. Only the event type is fixed; the request, the diff
 * map and both beans are public fields that any listener may read or reassign. The entity and the
 * navigation are not stored on the event but read through the request on each call.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

/** One database event: the request, the stored bean before and after, and the fields that changed. */
public class EntityEvent {
	private final EventType type;
	public APIRequest request;
	public Map<String, FieldDiff> differingValues;
	public EntityBeanObject new_beanobj;
	public EntityBeanObject old_ro_beanobj;

	public EntityEvent(EventType type, APIRequest request, Map<String, FieldDiff> differingValues,
			EntityBeanObject newBean, EntityBeanObject oldBean) {
		this.type = type;
		this.request = request;
		this.differingValues = differingValues;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
	}

	public EventType getType() {
		return type;
	}

	/**
	 * Needs a non-null request; with a null request this and getNavigationInfo throw
	 * NullPointerException.
	 */
	public Entity getEntity() {
		return request.entity;
	}

	public NavigationInfo getNavigationInfo() {
		return request.navigationInfo;
	}
}
