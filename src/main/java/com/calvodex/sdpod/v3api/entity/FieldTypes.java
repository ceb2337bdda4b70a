package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The field types of the entity metadata, and the typed value of a field in a bean. */
public class FieldTypes {
	public static final String STRING = "string";
	public static final String LONG = "long";
	public static final String BOOLEAN = "boolean";
	public static final String DATETIME = "datetime";
	public static final String ENTITY = "entity";
	public static final String ENTITIES = "entities";
	public static final String JSON = "json";
	public static final String MULTI_SELECT = "multiselect";

	/** The value of the field in the bean, as the column stores it (a list of ids for "entities"); null when absent or null. */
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
			case ENTITIES:
				List<Long> ids = new ArrayList<>();
				for (Object item : (JSONArray) value) {
					ids.add(asLong(item instanceof JSONObject ? ((JSONObject) item).opt("id") : item));
				}
				return ids;
			case JSON:
				return value.toString();
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			default:
				return value.toString();
		}
	}

	/** The ids a reference field holds in the bean (none for a null bean or an absent or null value). */
	@SuppressWarnings("unchecked")
	public static ArrayList<Long> idsOf(Field field, JSONObject bean) {
		Object value = bean == null ? null : valueOf(field, bean);
		ArrayList<Long> ids = new ArrayList<>();
		if (value instanceof List) {
			ids.addAll((List<Long>) value);
		} else if (value != null) {
			ids.add((Long) value);
		}
		return ids;
	}

	private static Long asLong(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}
}
