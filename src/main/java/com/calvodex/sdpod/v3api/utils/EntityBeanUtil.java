package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Beans made by the program itself. */
public class EntityBeanUtil {

	/** A reference to the record: a bean of the entity holding only its id. */
	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return getTempObject(Entity.getByName(entityName), id);
	}

	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject bean = entity.newBean();
		bean.setId(id);
		return bean;
	}
}
