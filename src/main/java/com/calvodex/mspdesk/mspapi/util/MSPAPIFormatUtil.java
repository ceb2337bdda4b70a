package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the legacy API's input (a JSON or XML document; an element is found by name at any depth) and builds its answers:
 * the operation, status and message, then named tables (arrays of rows) or records. Each format writes the answer its way.
 */
public abstract class MSPAPIFormatUtil {
	private static final ThreadLocal<MSPAPIFormatUtil> CURRENT = new ThreadLocal<>();

	public enum DataType {
		text, array
	}

	/** The format util of the format ("json", "html", else XML), kept as the current call's. */
	public static MSPAPIFormatUtil forFormat(String format) {
		MSPAPIFormatUtil util = "json".equals(format) ? MSPAPIJSONUtil.getInstance() : "html".equals(format) ? MSPAPIHTMLUtil.getInstance() : MSPAPIXMLUtil.getInstance();
		CURRENT.set(util);
		return util;
	}

	/** The format util of the current call (XML when none was chosen). */
	public static MSPAPIFormatUtil current() {
		return CURRENT.get() != null ? CURRENT.get() : MSPAPIXMLUtil.getInstance();
	}

	/** The answer as the format writes it. */
	public abstract String write(Object answer);

	public abstract String getContentType();

	private static JSONObject parse(Object input) throws Exception {
		String text = String.valueOf(input).trim();
		return text.startsWith("{") ? new JSONObject(text) : XML.toJSONObject(text, true);
	}

	private static Object find(Object node, String name) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			for (String key : object.keySet()) {
				if (key.equalsIgnoreCase(name)) {
					return object.get(key);
				}
			}
			for (String key : object.keySet()) {
				Object found = find(object.get(key), name);
				if (found != null) {
					return found;
				}
			}
		} else if (node instanceof JSONArray) {
			for (Object item : (JSONArray) node) {
				Object found = find(item, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String value(String input, String name) {
		try {
			Object found = input == null || input.isBlank() ? null : find(parse(input), name);
			return found == null || found instanceof JSONObject || found instanceof JSONArray ? null : String.valueOf(found);
		} catch (Exception e) {
			return null;
		}
	}

	public String getAccountId(String input) {
		return value(input, "accountid");
	}

	public String getSiteId(String input) {
		return value(input, "siteid");
	}

	/** The values of the element (keys in lower case), empty when it is absent; refuses a missing or unreadable input. */
	public Properties getElementAsProperties(Object input, String element) throws Exception {
		if (input == null) {
			throw new Exception("No input data given");
		}
		Properties props = new Properties();
		Object found = find(parse(input), element);
		if (found instanceof JSONObject) {
			for (String key : ((JSONObject) found).keySet()) {
				Object v = ((JSONObject) found).get(key);
				if (v != JSONObject.NULL) {
					props.setProperty(key.toLowerCase(), String.valueOf(v));
				}
			}
		}
		return props;
	}

	protected static JSONObject head(String operation, String status, String message) {
		JSONObject answer = new JSONObject().put("operation", operation).put("status", status);
		return message == null ? answer : answer.put("message", message);
	}

	private static Object cell(Object value, DataType type) {
		if (type == DataType.array) {
			JSONArray array = new JSONArray();
			if (value instanceof Collection) {
				((Collection<?>) value).forEach(array::put);
			} else if (value instanceof Object[]) {
				for (Object item : (Object[]) value) {
					array.put(item);
				}
			} else if (value != null && !String.valueOf(value).isEmpty()) {
				for (String item : String.valueOf(value).split(",")) {
					array.put(item);
				}
			}
			return array;
		}
		return value == null ? "" : String.valueOf(value);
	}

	/** The rows as records of the columns: each row (an array or list) gives its first values. */
	private static JSONArray rows(String[] columns, DataType[] types, ArrayList<?> rows) {
		JSONArray table = new JSONArray();
		for (Object row : rows == null ? new ArrayList<>() : rows) {
			Object[] values = row instanceof Collection ? ((Collection<?>) row).toArray() : (Object[]) row;
			JSONObject record = new JSONObject();
			for (int i = 0; i < columns.length; i++) {
				record.put(columns[i], cell(values != null && i < values.length ? values[i] : null, types == null ? DataType.text : types[i]));
			}
			table.put(record);
		}
		return table;
	}

	public Object renderMap(Map data, String message, String elementName, String operation) {
		JSONObject record = new JSONObject();
		data.forEach((k, v) -> record.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
		return head(operation, "Success", message).put(elementName, record);
	}

	public Object renderTable(String[] columns, DataType[] types, ArrayList rows, String name, String operation) {
		return head(operation, "Success", null).put(name, rows(columns, types, rows));
	}

	public Object renderTable(String[] columns, ArrayList rows, String name, String operation) {
		return renderTable(columns, null, rows, name, operation);
	}

	public Object appendTable(Object holder, String[] columns, DataType[] types, ArrayList rows, String name) {
		return ((JSONObject) holder).put(name, rows(columns, types, rows));
	}

	public Object appendTable(Object holder, String[] columns, ArrayList rows, String name) {
		return appendTable(holder, columns, null, rows, name);
	}

	/** Nests an answer already built: its tables (the only one itself) under the name. */
	public Object appendTable(Object holder, Object child, String name) {
		JSONObject nested = new JSONObject(child.toString());
		nested.remove("operation");
		nested.remove("status");
		nested.remove("message");
		return ((JSONObject) holder).put(name, nested.length() == 1 ? nested.get(nested.keys().next()) : nested);
	}

	/** Rows {id, type, from, title, createdtime, description}: the request's own entry and its conversations or notifications. */
	public Object renderConversations(ArrayList conversations, String operation) {
		return renderTable(new String[] {"id", "type", "from", "title", "createdtime", "description"}, conversations, "conversations", operation);
	}

	/** The request's history entries, their times written in the locale. */
	public Object renderRequestHistory(JSONArray history, Locale locale) {
		ArrayList<String[]> rows = new ArrayList<>();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		for (Object item : history) {
			JSONObject entry = (JSONObject) item;
			Object time = entry.opt("time") instanceof JSONObject ? entry.getJSONObject("time").opt("value") : entry.opt("time");
			Object operator = entry.opt("operator") instanceof JSONObject ? entry.getJSONObject("operator").opt("id") : entry.opt("operator");
			rows.add(new String[] {String.valueOf(entry.opt("id")), entry.optString("operation"), entry.optString("description"),
					operator == null ? "" : String.valueOf(operator), time == null ? "" : format.format(new Date(Long.parseLong(String.valueOf(time))))});
		}
		return renderTable(new String[] {"historyid", "operation", "description", "operatorid", "time"}, rows, "history", "GET");
	}

	public Object renderSuccessMessage(String[] values, String[] names, String elementName, String message, String operation) {
		JSONObject answer = head(operation, "Success", message);
		if (names.length > 0) {
			JSONObject record = new JSONObject();
			for (int i = 0; i < names.length; i++) {
				record.put(names[i], values == null || i >= values.length || values[i] == null ? "" : values[i]);
			}
			answer.put(elementName, record);
		}
		return answer;
	}

	public Object renderFailureMessage(String message, String operation) {
		return head(operation, "Failed", message);
	}

	/** The rows of the table, each with its columns in lower case. */
	public Object renderDataObjectDetails(String name, DataObject dataObject, String tableName, String operation) {
		JSONArray table = new JSONArray();
		for (Iterator<Row> it = dataObject.getRows(tableName); it.hasNext();) {
			Row row = it.next();
			JSONObject record = new JSONObject();
			row.getColumns().forEach(c -> record.put(c.toLowerCase(), row.get(c) == null ? "" : String.valueOf(row.get(c))));
			table.put(record);
		}
		return head(operation, "Success", null).put(name, table);
	}
}
