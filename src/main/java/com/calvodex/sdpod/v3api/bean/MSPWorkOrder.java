package com.calvodex.sdpod.v3api.bean;

/** A request as a bean. */
public class MSPWorkOrder extends EntityBeanObject {

	public Long getRequesterID() {
		return idOf("requester");
	}

	public Long getSiteID() {
		return idOf("site");
	}

	public Long getAccountID() {
		return idOf("account");
	}

	/** The id of the field's reference, or null. */
	protected Long idOf(String field) {
		org.json.JSONObject reference = optJSONObject(field);
		return reference == null || !reference.has("id") ? null : reference.getLong("id");
	}
}
