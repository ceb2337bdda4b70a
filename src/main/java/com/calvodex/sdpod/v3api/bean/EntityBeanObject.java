package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/** A record of an entity as JSON, keyed by field name, with the id under "id". */
public class EntityBeanObject extends JSONObject {
	private Entity entity;
	private final Set<String> userGivenFields = new HashSet<>();

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
		return entity.newBean();
	}

	public String getEntityOrRelationName() {
		return entity == null ? null : entity.getName();
	}

	public Long getId() {
		Object id = opt("id");
		if (id == null || NULL.equals(id)) {
			return null;
		}
		return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
	}

	public void setId(Long id) {
		put("id", id);
	}

	/** The nested bean of a field, or null when absent. */
	public EntityBeanObject getEntityBeanObject(String field) {
		JSONObject value = optJSONObject(field);
		if (value == null || value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		EntityBeanObject bean = new EntityBeanObject();
		bean.copyFrom(value);
		put(field, bean);
		return bean;
	}

	/** Lays the values of the given JSON over this bean; with markGiven, they count as given by the caller. */
	public void copyFrom(JSONObject values, boolean markGiven) {
		for (String key : values.keySet()) {
			put(key, values.get(key));
			if (markGiven) {
				userGivenFields.add(key);
			}
		}
	}

	public void copyFrom(JSONObject values) {
		copyFrom(values, false);
	}

	public boolean isUserGivenField(String field) {
		return userGivenFields.contains(field);
	}

	public JSONObject put(Field field, Object value) {
		return put(field.getName(), value);
	}
}
