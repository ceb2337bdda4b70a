package com.calvodex.servicedesk.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Starts the server on a free port over a fresh in-memory database for each test class, and calls it over HTTP. */
public abstract class ServerTestSupport {
	protected static final String ADMIN_KEY = "admin-authtoken";
	private static final AtomicInteger DATABASES = new AtomicInteger();
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static Server server;

	/** One answer: its HTTP status and JSON. */
	public record Answer(int status, JSONObject json) {
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = ServiceDeskServer.start(0, "jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	protected static Answer call(String method, String path, JSONObject input) throws Exception {
		return call(method, path, input == null ? null : input.toString(), ADMIN_KEY);
	}

	protected static Answer call(String method, String path, String body, String key) throws Exception {
		return call(method, path, body, key, null);
	}

	/** The call made in the account (header accountid) when one is given. */
	protected static Answer call(String method, String path, String body, String key, Long accountId) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + ServiceDeskServer.getPort(server) + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (key != null) {
			request.header(KeySignInFilter.KEY_HEADER, key);
		}
		if (accountId != null) {
			request.header(KeySignInFilter.ACCOUNT_HEADER, accountId.toString());
		}
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new Answer(response.statusCode(), new JSONObject(response.body()));
	}

	/** The id of a record added through the API. */
	protected static long add(String plural, String entity, JSONObject fields) throws Exception {
		return call("POST", "/api/v3/" + plural, new JSONObject().put(entity, fields)).json().getJSONObject(entity).getLong("id");
	}

	/** The number of rows a query of the database finds. */
	protected static long count(String sql, Object... params) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
	}

	/** Runs a statement on the database, for rows that no API writes. */
	protected static void execute(String sql, Object... params) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
	}

	/** A row no API writes, with its generated key. */
	protected static Row insert(String table, Object... columnsAndValues) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		DataObject dobj = new DataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row;
	}

	protected static JSONObject wrap(String entity, JSONObject fields) {
		return new JSONObject().put(entity, fields);
	}

	protected static JSONObject reference(long id) {
		return new JSONObject().put("id", id);
	}

	protected static JSONArray refs(long... ids) {
		JSONArray refs = new JSONArray();
		for (long id : ids) {
			refs.put(reference(id));
		}
		return refs;
	}

	protected static JSONObject named(String name) {
		return new JSONObject().put("name", name);
	}

	/** A record's fields from name, value pairs. */
	protected static JSONObject fields(Object... pairs) {
		JSONObject fields = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put((String) pairs[i], pairs[i + 1]);
		}
		return fields;
	}

	/** A call made with that user's key. */
	protected static Answer as(String key, String method, String path, JSONObject input) throws Exception {
		return call(method, path, input == null ? null : input.toString(), key);
	}

	/** The input, encoded for a query parameter. */
	protected static String input(JSONObject input) {
		return URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
	}

	/** Whether a record of that id is among the records. */
	protected static boolean contains(JSONArray records, long id) {
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).getLong("id") == id) {
				return true;
			}
		}
		return false;
	}

	protected static JSONObject error(Answer answer) {
		return answer.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	protected static void assertRefused(Answer answer, int code, String field) {
		assertEquals(400, answer.status());
		assertEquals(code, error(answer).getInt("status_code"));
		assertEquals(field, error(answer).optString("field", null));
	}

	protected static long addAccount(String name) throws Exception {
		return add("accounts", "account", new JSONObject().put("name", name));
	}

	protected static long addSite(String name, long accountId) throws Exception {
		return add("sites", "site", new JSONObject().put("name", name).put("account", reference(accountId)));
	}

	/** A user signed in with the key; with a role, a technician of the help desk crew serving the account. */
	protected static void addUser(String key, String role, Long accountId) throws Exception {
		execute("INSERT INTO AaaUser (FIRST_NAME, API_KEY) VALUES (?, ?)", key, key);
		if (role != null) {
			execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT u.USER_ID, r.ROLE_ID FROM AaaUser u, AaaRole r WHERE u.API_KEY = ? AND r.NAME = ?", key, role);
			execute("INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM AaaUser WHERE API_KEY = ?", key);
		}
		if (accountId != null) {
			execute("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) SELECT USER_ID, ? FROM AaaUser WHERE API_KEY = ?", accountId, key);
		}
	}

	/** A requester of the account, on its first site, signed in with the key. */
	protected static void addRequester(String key, long accountId) throws Exception {
		addUser(key, null, null);
		execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) SELECT USER_ID, ? FROM AaaUser WHERE API_KEY = ?", accountId, key);
		execute("INSERT INTO SDUser (USERID, SITEID) SELECT USER_ID, (SELECT MIN(SITEID) FROM AccountSiteMapping WHERE ACCOUNTID = ?) FROM AaaUser WHERE API_KEY = ?",
				accountId, key);
	}

	/** The id of the user signed in with the key. */
	protected static long userId(String key) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT USER_ID FROM AaaUser WHERE API_KEY = ?")) {
			statement.setString(1, key);
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
	}

	/** The body of a call as the administrator, as it came. */
	protected static String raw(String method, String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + ServiceDeskServer.getPort(server) + path)).method(method, HttpRequest.BodyPublishers.noBody())
				.header(KeySignInFilter.KEY_HEADER, ADMIN_KEY).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The body of a page (*.do) answer, whatever JSON it is; parameters are given unencoded as name, value, ... */
	protected static String page(String key, String path, Object... params) throws Exception {
		StringBuilder query = new StringBuilder(path);
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(java.net.URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + ServiceDeskServer.getPort(server) + query));
		if (key != null) {
			request.header(KeySignInFilter.KEY_HEADER, key);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
