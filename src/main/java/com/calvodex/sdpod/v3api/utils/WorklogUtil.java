package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;

/** Worklog helpers. */
public class WorklogUtil {
	private static final WorklogUtil INSTANCE = new WorklogUtil();

	public static WorklogUtil getInstance() {
		return INSTANCE;
	}

	/** A time-spent value (milliseconds) of the field as shown to users, e.g. "1 hrs 30 mins"; empty for none. */
	public String getTimeSpentDisplayString(Long millis, Field timeField) {
		return millis == null ? "" : millis / 3600000 + " hrs " + millis % 3600000 / 60000 + " mins";
	}
}
