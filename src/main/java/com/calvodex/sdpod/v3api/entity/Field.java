package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** One field of an entity: its column, table, type and, for a reference, the entity it refers to. */
public class Field {
	private final String name;
	private final String tableName;
	private final String columnName;
	private final String type;
	private final String referredEntity;

	Field(String name, String defaultTable, JSONObject meta) {
		this.name = name;
		this.tableName = meta.optString("table", defaultTable);
		this.columnName = meta.getString("column");
		this.type = meta.optString("type", FieldTypes.STRING);
		this.referredEntity = meta.optString("ref", null);
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getType() {
		return type;
	}

	/** The entity a reference field points to, or null. */
	public Entity getReferredEntity() {
		return referredEntity == null ? null : Entity.getByName(referredEntity);
	}
}
