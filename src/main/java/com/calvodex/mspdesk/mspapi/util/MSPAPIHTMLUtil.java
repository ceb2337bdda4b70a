/*
 * Renders an API answer as an HTML page. write wraps the body in html tags and hands the answer to
 * html(), which recurses through nested org.json values. A JSONObject becomes a bordered table
 * with one row per key: the key goes in a header cell and its value is rendered recursively in the
 * data cell. A JSONArray becomes an ordered list with one item per element, and any other value
 * becomes escaped text.
 */
package com.calvodex.mspdesk.mspapi.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/** The legacy API's answers as an HTML page: a record is a table of name and value, a table a list of records. */
public class MSPAPIHTMLUtil extends MSPAPIFormatUtil {
	private static final MSPAPIHTMLUtil INSTANCE = new MSPAPIHTMLUtil();

	public static MSPAPIHTMLUtil getInstance() {
		return INSTANCE;
	}

	@Override
	public String write(Object answer) {
		StringBuilder out = new StringBuilder("<html><body>");
		html(out, answer);
		return out.append("</body></html>").toString();
	}

	private static void html(StringBuilder out, Object value) {
		if (value instanceof JSONObject) {
			out.append("<table border=\"1\">");
			for (String key : ((JSONObject) value).keySet()) {
				out.append("<tr><th>").append(XML.escape(key)).append("</th><td>");
				html(out, ((JSONObject) value).get(key));
				out.append("</td></tr>");
			}
			out.append("</table>");
		} else if (value instanceof JSONArray) {
			out.append("<ol>");
			((JSONArray) value).forEach(item -> html(out.append("<li>"), item));
			out.append("</ol>");
		} else {
			// Scalars go through String.valueOf, so JSONObject.NULL or a null value prints as the
			// text "null", escaped like keys.
			out.append(XML.escape(String.valueOf(value)));
		}
	}

	@Override
	public String getContentType() {
		return "text/html;charset=UTF-8";
	}
}
