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
	/** Checks that an internal call asks to skip. */
	public final RequestPolicy requestPolicy = new RequestPolicy();
	/** Whether the call comes from the program's own web pages (header X-Requested-With) rather than an API client. */
	public boolean fromWebClient;
	/** The parameter of a convenience operation on the entity (e.g. a record's id), when the call is one. */
	public String convenienceOperationParam;
	/** The name of the entity's own operation the call runs (/{entities}[/{id}]/{operation}), or null for a plain one. */
	public String convenienceOperationName;
	/** Whether listeners run their follow-up work in a transaction of their own (nested in the call's); when false, the writes
	 * of the call run in the transaction beginTxn() opened. */
	public Boolean beginNewTxn = Boolean.TRUE;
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

	public boolean isFromWebClient() {
		return fromWebClient;
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public static class RequestPolicy {
		public boolean skipAuthorization;
		public boolean skipBasicValidation;
	}

	/** Opens the call's write transaction unless one is open already. */
	public void beginTxn() throws Exception {
		if (!RelationalAPI.getInstance().isInTransaction()) {
			RelationalAPI.getInstance().begin();
		}
	}
}
