package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A worklog record. */
public class WorklogBean extends EntityBeanObject {

	/** A duration in the time-spent form: {"hours", "minutes", "value" (milliseconds)}; zero for null. */
	public JSONObject getTimeSpentJSON(Long millis) {
		long value = millis == null ? 0 : millis;
		return new JSONObject().put("hours", value / 3600000).put("minutes", value % 3600000 / 60000).put("value", value);
	}
}
