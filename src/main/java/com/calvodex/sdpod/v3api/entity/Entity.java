package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity of the v3 API as the metadata resource describes it: its name and plural (the URL part),
 * its table and id column, the further tables joined on the id, its fields, the roles its operations
 * need, and its handler, validator, listener and bean classes.
 */
public class Entity {
	private static final String METADATA = "/entity-metadata.json";
	private static final Map<String, Entity> BY_NAME = new LinkedHashMap<>();
	private static final Map<String, Entity> BY_PLURAL = new LinkedHashMap<>();

	static {
		try (InputStream in = Entity.class.getResourceAsStream(METADATA)) {
			JSONObject all = new JSONObject(new JSONTokener(in));
			for (String name : all.keySet()) {
				Entity entity = new Entity(name, all.getJSONObject(name));
				BY_NAME.put(name, entity);
				BY_PLURAL.put(entity.plural, entity);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final String name;
	private final String plural;
	private final String tableName;
	private final String idColumn;
	private final Map<String, JoinedTable> joinedTables = new LinkedHashMap<>();
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private List<Field> dynamicFields;
	private final JSONArray roles;
	private final JSONObject meta;
	private final Map<String, ManyToManyRelationship> relationships = new LinkedHashMap<>();

	private Entity(String name, JSONObject meta) {
		this.name = name;
		this.meta = meta;
		this.plural = meta.optString("plural", name + "s");
		this.tableName = meta.getString("table");
		this.idColumn = meta.getString("id");
		this.roles = meta.optJSONArray("roles");
		JSONObject tables = meta.optJSONObject("tables");
		if (tables != null) {
			for (String table : tables.keySet()) {
				joinedTables.put(table, new JoinedTable(table, idColumn, tables.get(table)));
			}
		}
		JSONObject links = meta.optJSONObject("relationships");
		if (links != null) {
			for (String link : links.keySet()) {
				relationships.put(link, new ManyToManyRelationship(link, this, links.getJSONObject(link)));
			}
		}
		JSONObject fieldsMeta = meta.getJSONObject("fields");
		for (String field : fieldsMeta.keySet()) {
			fields.put(field, new Field(field, tableName, fieldsMeta.getJSONObject(field)));
		}
	}

	public static Entity getByName(String name) {
		return BY_NAME.get(name);
	}

	public static Entity getByPlural(String plural) {
		return BY_PLURAL.get(plural);
	}

	public String getName() {
		return name;
	}

	/** The entity whose records this one's belong to, under a sub-resource of their URL; null for a top-level entity. */
	public Entity getParentEntity() {
		return meta.has("parent") ? getByName(meta.getString("parent")) : null;
	}

	/** The column that holds the parent record's id. */
	public String getParentColumn() {
		return meta.optString("parent_column", null);
	}

	/** The entity whose records stand under this one's at that sub-resource of the URL ("sub", else its plural), or null. */
	public Entity getChildEntity(String subResource) {
		for (Entity child : BY_NAME.values()) {
			if (child.getParentEntity() == this && subResource.equals(child.meta.optString("sub", child.plural))) {
				return child;
			}
		}
		return null;
	}

	/** The many-to-many relationship reached at that sub-resource of the URL, or null. */
	public ManyToManyRelationship getRelationship(String subResource) {
		return relationships.get(subResource);
	}

	public String getPlural() {
		return plural;
	}

	public String getTableName() {
		return tableName;
	}

	public String getIdColumn() {
		return idColumn;
	}

	/** The further tables of the entity: its own, joined on its id, and read-only lookups joined on a column. */
	public Map<String, JoinedTable> getJoinedTables() {
		return Collections.unmodifiableMap(joinedTables);
	}

	/** The fields of the metadata, then the custom fields defined for the entity (UDFFieldDefinition). */
	public List<Field> getFields() throws Exception {
		List<Field> all = new ArrayList<>(fields.values());
		all.addAll(getDynamicFields());
		return all;
	}

	public Field getFieldByName(String fieldName) throws Exception {
		Field field = fields.get(fieldName);
		for (int i = 0; field == null && i < getDynamicFields().size(); i++) {
			field = getDynamicFields().get(i).getName().equals(fieldName) ? getDynamicFields().get(i) : null;
		}
		return field;
	}

	/** The id field: the metadata's "id" field, else one on the entity's table and id column. */
	public Field getIdentifierField() {
		return fields.containsKey("id") ? fields.get("id") : new Field("id", tableName, new JSONObject().put("column", idColumn));
	}

	private synchronized List<Field> getDynamicFields() throws Exception {
		if (dynamicFields == null) {
			dynamicFields = Field.loadDynamicFields(this);
		}
		return dynamicFields;
	}

	/** Drops the cached custom fields; they are read again on next use. */
	public synchronized void reloadDynamicFields() {
		dynamicFields = null;
	}

	/** The metadata value of the key, or null: e.g. the tables of custom field values ("udf_table"). */
	public String getMetaValue(String key) {
		return meta.optString(key, null);
	}

	/** The roles of which a caller needs one for any operation; null when every signed-in caller may. */
	public JSONArray getRoles() {
		return roles;
	}

	public DefaultEntityHandler getHandler() throws Exception {
		String handler = meta.optString("handler", DefaultEntityHandler.class.getName());
		return (DefaultEntityHandler) Class.forName(handler).getConstructor(Entity.class).newInstance(this);
	}

	public DefaultEntityValidator getValidator() throws Exception {
		String validator = meta.optString("validator", null);
		return validator == null ? null
				: (DefaultEntityValidator) Class.forName(validator).getConstructor(Entity.class).newInstance(this);
	}

	public List<EntityListener> getListeners() throws Exception {
		List<EntityListener> listeners = new ArrayList<>();
		JSONArray classes = meta.optJSONArray("listeners");
		for (int i = 0; classes != null && i < classes.length(); i++) {
			listeners.add((EntityListener) Class.forName(classes.getString(i)).getConstructor().newInstance());
		}
		return listeners;
	}

	/** An empty bean of the entity's bean class. */
	public EntityBeanObject newBean() throws Exception {
		String bean = meta.optString("bean", EntityBeanObject.class.getName());
		EntityBeanObject beanObject = (EntityBeanObject) Class.forName(bean).getConstructor().newInstance();
		beanObject.setEntity(this);
		return beanObject;
	}

	/** Whether the entity is a custom module defined at run time ("dynamic" in its metadata). */
	public boolean isDynamicEntity() {
		return meta.optBoolean("dynamic");
	}

	/** The JSON key of one record in inputs and answers ("key" in the metadata), else the entity's name. */
	public String getKey() {
		return meta.optString("key", name);
	}

	/** Whether the entity keeps a history of its records ("history"), and records its sub-entities' changes in it ("sub_entity_history"). */
	public boolean isHistoryNeeded() {
		return meta.optBoolean("history");
	}

	public boolean isSubEntityHistoryNeeded() {
		return meta.optBoolean("sub_entity_history");
	}

	/** Whether the entity is the given one or stands under it (its parent, or the parent's parent...); false for null. */
	public boolean isDescendantOf(Entity ancestor) {
		for (Entity at = this; ancestor != null && at != null; at = at.getParentEntity()) {
			if (at == ancestor) {
				return true;
			}
		}
		return false;
	}
}
