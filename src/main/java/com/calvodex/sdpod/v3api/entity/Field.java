package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One field of an entity: its column, table, type and, for a reference, the entity it refers to. A field of
 * type "entities" holds several references as rows of its mapping table, whose "key" column holds the
 * entity's id. A dynamic field is a custom field (UDFFieldDefinition) whose values are rows of its table
 * (the entity's id column, FIELDID, FIELD_VALUE). A field marked "read_only" is shown but written by a listener;
 * a field without a column only offers its allowed values.
 */
public class Field {
	public static final String UDF_VALUE_COLUMN = "FIELD_VALUE";
	private final String name;
	private final String tableName;
	private final String columnName;
	private final String type;
	private final String referredEntity;
	private final String keyColumn;
	private final Long fieldId;
	private boolean readOnly;

	Field(String name, String defaultTable, JSONObject meta) {
		this(name, meta.optString("table", defaultTable), meta.optString("column", null), meta.optString("type", FieldTypes.STRING),
				meta.optString("ref", null), meta.optString("key", null), null);
		readOnly = meta.optBoolean("read_only");
	}

	private Field(String name, String tableName, String columnName, String type, String referredEntity, String keyColumn, Long fieldId) {
		this.name = name;
		this.tableName = tableName;
		this.columnName = columnName;
		this.type = type;
		this.referredEntity = referredEntity;
		this.keyColumn = keyColumn;
		this.fieldId = fieldId;
	}

	static List<Field> loadDynamicFields(Entity entity) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UDFFieldDefinition"));
		query.addSelectColumn(Column.getColumn("UDFFieldDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UDFFieldDefinition", "ENTITY"), entity.getName(), QueryConstants.EQUAL));
		List<Field> fields = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("UDFFieldDefinition");
		while (rows.hasNext()) {
			Row row = rows.next();
			fields.add(new Field(row.getString("NAME"), row.getString("TABLE_NAME"), UDF_VALUE_COLUMN, row.getString("TYPE"),
					null, entity.getIdColumn(), row.getLong("FIELDID")));
		}
		return fields;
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

	/** The column of the field's table that holds the entity's id, for mapping and custom-field tables. */
	public String getKeyColumn() {
		return keyColumn;
	}

	public boolean isDynamicField() {
		return fieldId != null;
	}

	/** The id of a custom field's definition. */
	public Long getFieldId() {
		return fieldId;
	}

	/** Whether the generic add and update leave the field's rows to others (a listener) to write. */
	public boolean isReadOnly() {
		return readOnly;
	}

	/** A field without a column is a reference that only offers allowed values; records do not carry it. */
	public boolean isStored() {
		return columnName != null;
	}

	public boolean isMultiValued() {
		return FieldTypes.ENTITIES.equals(type);
	}

	/** The entity a reference field points to, or null. */
	public Entity getReferredEntity() {
		return referredEntity == null ? null : Entity.getByName(referredEntity);
	}
}
