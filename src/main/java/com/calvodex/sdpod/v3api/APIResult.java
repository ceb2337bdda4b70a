package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** The result a handler hands back for one call. */
public class APIResult {
	private final EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public EntityOrRelationshipResponse getResponse() {
		return er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}
}
