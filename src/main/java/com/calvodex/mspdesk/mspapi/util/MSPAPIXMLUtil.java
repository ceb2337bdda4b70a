package com.calvodex.mspdesk.mspapi.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/** The legacy API's answers as XML: a record or table is an element named after it (characters other than letters, digits, _ . - become _), a row is a "record". */
public class MSPAPIXMLUtil extends MSPAPIFormatUtil {
	private static final MSPAPIXMLUtil INSTANCE = new MSPAPIXMLUtil();

	public static MSPAPIXMLUtil getInstance() {
		return INSTANCE;
	}

	@Override
	public String write(Object answer) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		element(out, "API", answer);
		return out.toString();
	}

	private static void element(StringBuilder out, String name, Object value) {
		String tag = name.replaceAll("[^A-Za-z0-9_.-]", "_");
		out.append('<').append(tag).append('>');
		if (value instanceof JSONObject) {
			((JSONObject) value).keySet().forEach(key -> element(out, key, ((JSONObject) value).get(key)));
		} else if (value instanceof JSONArray) {
			((JSONArray) value).forEach(item -> element(out, "record", item));
		} else {
			out.append(XML.escape(String.valueOf(value)));
		}
		out.append("</").append(tag).append('>');
	}

	@Override
	public String getContentType() {
		return "text/xml;charset=UTF-8";
	}
}
