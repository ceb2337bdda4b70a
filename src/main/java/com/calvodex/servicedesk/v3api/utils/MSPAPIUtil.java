package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

/** Helpers of the MSP edition's v3 API code. */
public class MSPAPIUtil {

	/** The id of the record a reference field of the bean points to ({"id": ..}), or null when absent or null. */
	public static Long getReferEntityID(JSONObject bean, String fieldName) {
		JSONObject reference = bean.optJSONObject(fieldName);
		return reference == null || reference.opt("id") == null || JSONObject.NULL.equals(reference.opt("id")) ? null
				: Long.valueOf(reference.get("id").toString());
	}
}
