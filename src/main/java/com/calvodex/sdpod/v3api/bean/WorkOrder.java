package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A request (WorkOrder) as a v3 bean: references are {"id": .., "name": ..} objects under their field names. */
public class WorkOrder extends EntityBeanObject {

	/** The id of the referenced record under the key, or null. */
	protected Long refId(String key) {
		JSONObject ref = optJSONObject(key);
		Object id = ref == null ? opt(key) : ref.opt("id");
		if (id == null || NULL.equals(id) || id instanceof JSONObject) {
			return null;
		}
		return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
	}

	/** The name given for the referenced record under the key, or null. */
	protected String refName(String key) {
		JSONObject ref = optJSONObject(key);
		return ref == null || ref.isNull("name") ? null : ref.optString("name", null);
	}

	/** Points the key at the record (null: at none). */
	protected void setRef(String key, Long id) {
		put(key, id == null ? NULL : new JSONObject().put("id", id));
	}

	public Long getStatusID() {
		return refId("status");
	}

	public void setStatusID(Long statusId) {
		setRef("status", statusId);
	}

	public Long getRequesterID() {
		return refId("requester");
	}

	public Long getSiteID() {
		return refId("site");
	}

	public void setSiteID(Long siteId) {
		setRef("site", siteId);
	}

	public String getSiteName() {
		return refName("site");
	}

	public Long getServiceCategoryID() {
		return refId("service_category");
	}

	public Long getTemplateID() {
		return refId("template");
	}
}
