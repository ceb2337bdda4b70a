package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/** One v3 API call: who makes it, on what, with which input, and what came of it. */
public class APIRequest {
	public Long userId;
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public InputData inputData;
	public AuthInfo authInfo;
	public NavigationInfo navigationInfo;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	/** The parameter of a convenience operation on the entity (e.g. a record's id), when the call is one. */
	public String convenienceOperationParam;
	/** When false, the writes of the call run in the transaction beginTxn() opened. */
	public Boolean beginNewTxn;
	private final Map<String, Object> transientValues = new HashMap<>();

	public APIRequest(Long userId, Entity entity, Long entityId, EntityOperation operation, InputData inputData) {
		this.userId = userId;
		this.entity = entity;
		this.entityId = entityId;
		this.operation = operation;
		this.inputData = inputData;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	/** Opens the call's write transaction unless one is open already. */
	public void beginTxn() throws Exception {
		if (!RelationalAPI.getInstance().isInTransaction()) {
			RelationalAPI.getInstance().begin();
		}
	}
}
