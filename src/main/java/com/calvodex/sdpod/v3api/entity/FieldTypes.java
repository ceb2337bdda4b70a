package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** The field types of the entity metadata, and the typed value of a field in a bean. */
public class FieldTypes {
	public static final String STRING = "string";
	public static final String LONG = "long";
	public static final String BOOLEAN = "boolean";
	public static final String DATETIME = "datetime";
	public static final String ENTITY = "entity";

	/** The value of the field in the bean, as the column stores it; null when absent or null. */
	public static Object valueOf(Field field, JSONObject bean) {
		Object value = bean.opt(field.getName());
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		switch (field.getType()) {
			case LONG:
			case DATETIME:
				return asLong(value instanceof JSONObject ? ((JSONObject) value).opt("value") : value);
			case ENTITY:
				return asLong(value instanceof JSONObject ? ((JSONObject) value).opt("id") : value);
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			default:
				return value.toString();
		}
	}

	private static Long asLong(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}
}
