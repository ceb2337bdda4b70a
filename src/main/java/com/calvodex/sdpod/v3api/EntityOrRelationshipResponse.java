/*
 * Carries the outcome of one operation: a JSON payload, empty until setData replaces it, and a
 * status that stays SUCCESS unless setFinalStatus changes it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.MessageType;
import org.json.JSONObject;

/** The answer of one operation: its data under the response name, and its status. */
public class EntityOrRelationshipResponse {
	private final String responseName;
	private JSONObject data = new JSONObject();
	private MessageType finalStatus = MessageType.SUCCESS;

	public EntityOrRelationshipResponse(String responseName) {
		this.responseName = responseName;
	}

	public String getResponseName() {
		return responseName;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	public MessageType getFinalStatus() {
		return finalStatus;
	}

	public void setFinalStatus(MessageType finalStatus) {
		this.finalStatus = finalStatus;
	}

	/**
	 * The operation is not consulted: every operation gets the same object that getData returns.
	 */
	public JSONObject getResultJSON(EntityOperation operation) {
		return data;
	}
}
