package com.calvodex.sdpod.v3api.entity;

/** Field lookups across the entity metadata. */
public class EntityFields {
	public static Field getFieldByName(Entity entity, String fieldName) throws Exception {
		return entity.getFieldByName(fieldName);
	}
}
