package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.MtoNRelationshipHandlerImpl;
import org.json.JSONObject;

/**
 * A many-to-many link from an entity's records to another entity's, named as a sub-resource of the first
 * ("relationships" in its metadata): the mapping table, its column of the parent's id and of the child's id.
 */
public class ManyToManyRelationship {
	private final String name;
	private final Entity parentEntity;
	private final String childEntity;
	private final String mappingTable;
	private final String parentColumn;
	private final String childColumn;
	private final String handler;

	ManyToManyRelationship(String name, Entity parentEntity, JSONObject meta) {
		this.name = name;
		this.parentEntity = parentEntity;
		this.childEntity = meta.getString("entity");
		this.mappingTable = meta.getString("table");
		this.parentColumn = meta.getString("column");
		this.childColumn = meta.getString("ref_column");
		this.handler = meta.optString("handler", MtoNRelationshipHandlerImpl.class.getName());
	}

	public String getName() {
		return name;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Entity getChildEntity() {
		return Entity.getByName(childEntity);
	}

	public String getMappingTable() {
		return mappingTable;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public String getChildColumn() {
		return childColumn;
	}

	public MtoNRelationshipHandlerImpl getHandler() throws Exception {
		return (MtoNRelationshipHandlerImpl) Class.forName(handler).getConstructor(ManyToManyRelationship.class).newInstance(this);
	}
}
