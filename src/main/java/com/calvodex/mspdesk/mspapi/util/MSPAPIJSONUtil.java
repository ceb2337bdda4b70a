package com.calvodex.mspdesk.mspapi.util;

import org.json.JSONObject;

import java.util.Map;

/** The legacy API's answers as JSON. */
public class MSPAPIJSONUtil extends MSPAPIFormatUtil {
	private static final MSPAPIJSONUtil INSTANCE = new MSPAPIJSONUtil();

	public static MSPAPIJSONUtil getInstance() {
		return INSTANCE;
	}

	/** The map, with the extra record under its key. */
	public Object renderMap(Map data, String message, String elementName, String operation, String extraKey, JSONObject extraValue) {
		return ((JSONObject) renderMap(data, message, elementName, operation)).put(extraKey, extraValue);
	}

	@Override
	public String write(Object answer) {
		return answer.toString();
	}

	@Override
	public String getContentType() {
		return "application/json;charset=UTF-8";
	}
}
