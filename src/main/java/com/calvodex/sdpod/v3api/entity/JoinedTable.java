package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A further table of an entity. Given as a column name, it is the entity's own table whose column holds the
 * entity's id; given as {"join": baseColumn, "column": column}, a read-only lookup joined on that column; given as
 * {"column": column}, the entity's own table, which a record may lack a row of (optional).
 */
public class JoinedTable {
	private final String tableName;
	private final String baseColumn;
	private final String column;
	private final boolean readOnly;
	private boolean optional;

	JoinedTable(String tableName, String idColumn, Object meta) {
		this.tableName = tableName;
		if (meta instanceof JSONObject && !((JSONObject) meta).has("join")) {
			baseColumn = idColumn;
			column = ((JSONObject) meta).getString("column");
			readOnly = false;
			optional = true;
		} else if (meta instanceof JSONObject) {
			baseColumn = ((JSONObject) meta).getString("join");
			column = ((JSONObject) meta).getString("column");
			readOnly = true;
		} else {
			baseColumn = idColumn;
			column = meta.toString();
			readOnly = false;
		}
	}

	public String getTableName() {
		return tableName;
	}

	public String getBaseColumn() {
		return baseColumn;
	}

	public String getColumn() {
		return column;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/** Whether a record may lack a row of this own table: the table is then LEFT joined. */
	public boolean isOptional() {
		return optional;
	}
}
