package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The legacy request API's reads and writes: requests and their sub-records through the v3 flows, the rest of its records by SQL with bound values. */
public class SDPAPIRequestUtil {
	private static final SDPAPIRequestUtil INSTANCE = new SDPAPIRequestUtil();

	public static SDPAPIRequestUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs a v3 operation in-process as the caller: on the entity of the plural (under the request when requestId is given, as
	 * /requests/{requestId}/{plural}), with the record's fields; answers the v3 result. A v3 refusal becomes this API's (no such record: "Invalid operation").
	 */
	public JSONObject v3(String plural, Long requestId, Long id, EntityOperation operation, JSONObject fields) throws Exception {
		Entity entity = requestId == null ? Entity.getByPlural(plural) : Entity.getByPlural("requests").getChildEntity(plural);
		JSONObject input = fields == null ? new JSONObject() : new JSONObject().put(entity.getKey(), fields);
		APIRequest call = new APIRequest(ServiceDeskUtil.getInstance().getUserId(), entity, id, operation, new InputData(input));
		call.navigationInfo = requestId == null ? null : new NavigationInfo(Entity.getByPlural("requests"), requestId, plural);
		APIRequest outer = APIContext.getAPIRequest();
		APIContext.setAPIRequest(call);
		try {
			if (call.navigationInfo != null) {
				call.navigationInfo.getParentEntity().getHandler().authorizeSubResource(call);
			}
			call.result = entity.getHandler().handleOperation(call);
			return call.result.getResultJSON(operation);
		} catch (com.calvodex.sdpod.v3api.SDPAPIException e) {
			throw new SDPAPIException(e.getCode() == APICodes.CodeEnum.NOT_FOUND.getCode() ? "Invalid operation"
					: "The " + entity.getKey() + " was refused (status_code " + e.getCode() + (e.getField() == null ? "" : ", field " + e.getField()) + ")");
		} finally {
			APIContext.setAPIRequest(outer);
		}
	}

	/** The rows the query finds, each a map of its columns (upper case) to values. */
	public List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, params);
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
	}

	/** The first value of the first row, or null. */
	public Object value(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = rows(sql, params);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/** Runs the statement: the generated key of an insert, else the number of rows changed. */
	public long update(String sql, Object... params) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(statement, params);
			int count = statement.executeUpdate();
			if (sql.startsWith("INSERT")) {
				try (ResultSet keys = statement.getGeneratedKeys()) {
					return keys.next() ? keys.getLong(1) : count;
				}
			}
			return count;
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
	}

	private static void bind(PreparedStatement statement, Object[] params) throws Exception {
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
	}

	/** The request's fields (a reference as its name, with its id under name + "id"), its description and technician. */
	public Map getRequestDetails(String requestId, String... fields) throws Exception {
		JSONObject request = v3("requests", null, Long.valueOf(requestId), EntityOperation.GET, null).getJSONObject("request");
		Map<String, String> details = new LinkedHashMap<>();
		details.put("workorderid", requestId);
		for (String key : request.keySet()) {
			Object value = request.get(key);
			if (value instanceof JSONObject) {
				JSONObject ref = (JSONObject) value;
				Field field = Entity.getByPlural("requests").getFieldByName(key);
				Entity referred = field == null ? null : field.getReferredEntity();
				Field name = referred == null ? null : referred.getFieldByName("name");
				details.put(key, ref.has("value") ? ref.optString("value") : name == null ? ref.optString("name", ref.optString("id"))
						: String.valueOf(DBUtilities.getInstance().getValue(name.getTableName(), referred.getIdColumn(), ref.opt("id"), name.getColumnName())));
				if (ref.has("id")) {
					details.put(key + "id", ref.optString("id"));
				}
			} else if (!(value instanceof JSONArray) && !"id".equals(key)) {
				details.put(key, value == JSONObject.NULL ? "" : String.valueOf(value));
			}
		}
		Map<String, Object> own = rows("SELECT w.DESCRIPTION, w.OWNERID, u.FIRST_NAME FROM WorkOrder w LEFT JOIN AaaUser u ON u.USER_ID = w.OWNERID WHERE w.WORKORDERID = ?",
				Long.valueOf(requestId)).get(0);
		details.put("description", own.get("DESCRIPTION") == null ? "" : String.valueOf(own.get("DESCRIPTION")));
		details.put("technician", own.get("FIRST_NAME") == null ? "" : String.valueOf(own.get("FIRST_NAME")));
		details.put("technicianid", own.get("OWNERID") == null ? "" : String.valueOf(own.get("OWNERID")));
		return details;
	}

	/** The assets of the request ({"assets": [{id, name}]}), or null when it has none. */
	public JSONObject getResourceTitleObject(String requestId) throws Exception {
		JSONArray assets = new JSONArray();
		for (Map<String, Object> row : rows("SELECT r.RESOURCEID, r.RESOURCENAME FROM WorkOrderToCI c JOIN Resources r ON r.RESOURCEID = c.CIID WHERE c.WORKORDERID = ?",
				Long.valueOf(requestId))) {
			assets.put(new JSONObject().put("id", row.get("RESOURCEID")).put("name", row.get("RESOURCENAME")));
		}
		return assets.isEmpty() ? null : new JSONObject().put("assets", assets);
	}

	/** Adds a note (notesText, isPublic) to the request by the user: its id. */
	public Long addNote(String requestId, Properties props, Long userId, String... extra) throws Exception {
		String text = props.getProperty("notesText");
		if (text == null || text.isBlank()) {
			throw new SDPAPIException("Mandatory element 'notestext' not specified");
		}
		return update("INSERT INTO RequestNotes (WORKORDERID, USERID, NOTESTEXT, NOTESDATE, ISPUBLIC) VALUES (?, ?, ?, ?, ?)", Long.valueOf(requestId), userId, text,
				System.currentTimeMillis(), Boolean.parseBoolean(props.getProperty("isPublic")));
	}
}
