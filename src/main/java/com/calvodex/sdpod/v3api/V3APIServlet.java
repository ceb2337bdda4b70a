/*
 * Serves the v3 API by resolving each URL path to an entity, a handler and an operation, reading
 * the JSON input, and running the handler inside one database transaction. run puts the request
 * and the URI context in APIContext before any handler work and clears the request afterwards.
 * service wraps the result, or whatever run throws, into a JSON answer carrying a response_status,
 * with failures shaped by failure and messageOf.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The v3 API at /api/v3/{entities}[/{id}]: GET lists or gets, POST adds, PUT updates, DELETE deletes;
 * GET /{entities}/metainfo lists the fields, GET /{entities}[/{id}]/_allowed_values/{field} a reference field's choices;
 * /{entities}/{id}/{sub-resource}[/{id}] reaches the records of a child entity or a many-to-many relationship of the record;
 * GET /{entities}[/{id}]/{operation} runs an operation of the entity's handler. The input
 * is the JSON body, or the parameter input_data in the body or the URL; the answer is the operation's JSON with its response_status.
 */
public class V3APIServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

	/**
	 * An SDPAPIException keeps its own HTTP status; a JSONException becomes 400 with the parser's
	 * text as message; anything else is logged and becomes 500 with only the internal-error code.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JSONObject answer;
		int status = HttpServletResponse.SC_OK;
		try {
			answer = run(req);
			// The success status is put onto whatever the operation returned, replacing any
			// response_status key the handler set.
			answer.put("response_status", new JSONObject().put("status_code", APICodes.CodeEnum.SUCCESS.getCode()).put("status", "success"));
		} catch (SDPAPIException e) {
			status = e.getHttpStatus();
			answer = failure(e);
		} catch (JSONException e) {
			status = HttpServletResponse.SC_BAD_REQUEST;
			// The parser's text goes in as the message key, and messageOf shows it as is when the
			// bundle has no such key.
			answer = failure(new SDPAPIException(e.getMessage(), APICodes.CodeEnum.INVALID_VALUE.getCode()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "v3 API call failed", e);
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			answer = failure(new SDPAPIException(APICodes.CodeEnum.INTERNAL_ERROR.getCode()));
		}
		resp.setStatus(status);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(answer.toString());
	}

	private JSONObject run(HttpServletRequest req) throws Exception {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		// Leading and trailing slashes are stripped before splitting, so /requests/12/ gives
		// [requests, 12].
		List<String> parts = Arrays.asList(path.replaceAll("^/+|/+$", "").split("/"));
		Entity entity = Entity.getByPlural(parts.get(0));
		if (entity == null) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		NavigationInfo navigationInfo = null;
		DefaultEntityHandler handler;
		String custom = null;
		// Three parts whose third is neither a child entity nor a relationship, e.g.
		// /requests/12/close, name a custom operation on the record: the name is set aside and the
		// path shrinks to [requests, 12].
		if (parts.size() == 3 && !parts.contains("_allowed_values") && entity.getChildEntity(parts.get(2)) == null && entity.getRelationship(parts.get(2)) == null) {
			custom = parts.get(2);
			parts = parts.subList(0, 2);
			handler = entity.getHandler();
		} else if (parts.size() > 2 && !parts.get(1).equals("_allowed_values") && !parts.get(2).equals("_allowed_values")) {
			String subResource = parts.get(2);
			Entity child = entity.getChildEntity(subResource);
			ManyToManyRelationship relationship = child == null ? entity.getRelationship(subResource) : null;
			if (child == null && relationship == null) {
				throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
			}
			navigationInfo = new NavigationInfo(entity, parseId(parts.get(1)), subResource);
			entity = child != null ? child : relationship.getChildEntity();
			handler = child != null ? child.getHandler() : relationship.getHandler();
			parts = parts.subList(2, parts.size());
		} else {
			handler = entity.getHandler();
		}
		// After rebasing, /requests/12/notes/5/approve leaves [notes, 5, approve], whose
		// non-numeric third part is a custom operation on the child record.
		if (navigationInfo != null && parts.size() == 3 && !parts.contains("_allowed_values") && !parts.get(2).matches("\\d+")) {
			custom = parts.get(2);
			parts = parts.subList(0, 2);
		}
		boolean metainfo = parts.size() == 2 && "metainfo".equals(parts.get(1));
		// Two parts whose second is not metainfo, _allowed_values or a number, e.g.
		// /requests/close, name a custom operation on the entity as a whole.
		if (parts.size() == 2 && !metainfo && !parts.get(1).equals("_allowed_values") && !parts.get(1).matches("\\d+")) {
			custom = parts.get(1);
			parts = parts.subList(0, 1);
		}
		int allowedValuesAt = parts.indexOf("_allowed_values");
		// _allowed_values must be the part before last at index 1 or 2, as in [requests,
		// _allowed_values, status] or [requests, 12, _allowed_values, status]; without it, more
		// than two remaining parts is an unknown path.
		if (allowedValuesAt < 0 ? parts.size() > 2 : allowedValuesAt != parts.size() - 2 || allowedValuesAt > 2) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		// The second part is an id unless it is metainfo or _allowed_values, so [requests, 12,
		// _allowed_values, status] gets id 12 and [requests, _allowed_values, status] none.
		Long id = parts.size() > 1 && !metainfo && allowedValuesAt != 1 ? parseId(parts.get(1)) : null;
		Field allowedValuesField = allowedValuesAt < 0 ? null : entity.getFieldByName(parts.get(parts.size() - 1));
		if (allowedValuesAt >= 0 && allowedValuesField == null) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		// Metainfo, allowed values and custom operations count as GET whatever the HTTP method;
		// otherwise the method and whether an id was given choose.
		EntityOperation operation = metainfo || allowedValuesField != null || custom != null ? EntityOperation.GET : operationOf(req.getMethod(), id);
		APIRequest apiRequest = new APIRequest(ServiceDeskUtil.getInstance().getUserId(), entity, id, operation,
				new InputData(readInput(req)));
		apiRequest.fromWebClient = "XMLHttpRequest".equals(req.getHeader("X-Requested-With"));
		apiRequest.navigationInfo = navigationInfo;
		APIContext.setAPIRequest(apiRequest);
		APIContext.setURIContext(custom == null ? null : new URIContext(custom));
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		// Everything below runs in one transaction, committed only after the answer is built and
		// rolled back on any exception, which is rethrown for service to map.
		relationalAPI.begin();
		try {
			if (navigationInfo != null) {
				// The parent's handler authorizes the sub-resource access before the child handler
				// runs, so a refusal rolls back without the child handler being called.
				navigationInfo.getParentEntity().getHandler().authorizeSubResource(apiRequest);
			}
			JSONObject answer;
			if (metainfo) {
				answer = handler.getMetaInfo(apiRequest);
			} else if (allowedValuesField != null) {
				answer = handler.getAllowedValues(apiRequest, allowedValuesField);
			} else if (custom != null) {
				answer = handler.handleCustomOperation(apiRequest, custom);
			} else {
				apiRequest.result = handler.handleOperation(apiRequest);
				apiRequest.er = apiRequest.result.getResponse();
				answer = apiRequest.result.getResultJSON(operation);
			}
			relationalAPI.commit();
			return answer;
		} catch (Exception e) {
			relationalAPI.rollback();
			throw e;
		} finally {
			APIContext.setAPIRequest(null);
		}
	}

	/**
	 * A part that is not a whole number fitting in a long, e.g. abc, becomes NOT_FOUND rather than
	 * a parse error.
	 */
	private static Long parseId(String id) throws SDPAPIException {
		try {
			return Long.valueOf(id);
		} catch (NumberFormatException e) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
	}

	/**
	 * GET works with or without an id, POST needs no id, PUT and DELETE need one; any other
	 * pairing or method, e.g. POST /requests/12, is NOT_FOUND.
	 */
	private static EntityOperation operationOf(String method, Long id) throws SDPAPIException {
		switch (method) {
			case "GET":
				return EntityOperation.GET;
			case "POST":
				if (id == null) {
					return EntityOperation.ADD;
				}
				break;
			case "PUT":
				if (id != null) {
					return EntityOperation.UPDATE;
				}
				break;
			case "DELETE":
				if (id != null) {
					return EntityOperation.DELETE;
				}
				break;
			default:
		}
		throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
	}

	private static JSONObject readInput(HttpServletRequest req) throws IOException, SDPAPIException {
		// A GET body is never read, so its input comes only from the input_data URL parameter;
		// other bodies are either the form value input_data=..., URL-decoded, or raw JSON, and an
		// empty body falls back to the parameter.
		String input = "GET".equals(req.getMethod()) ? "" : new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (input.startsWith("input_data=")) {
			input = URLDecoder.decode(input.substring("input_data=".length()), StandardCharsets.UTF_8);
		} else if (input.isEmpty()) {
			input = req.getParameter("input_data");
		}
		// Missing or blank input yields an empty object, so InputData always gets a JSONObject.
		if (input == null || input.isBlank()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(input);
		} catch (JSONException e) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "input_data");
		}
	}

	/**
	 * The inner message carries the exception's own code and field, while the outer status_code is
	 * set to the internal-error code for every failure.
	 */
	private static JSONObject failure(SDPAPIException e) {
		JSONObject message = new JSONObject().put("status_code", e.getCode()).put("type", "failed")
				.put("message", messageOf(e));
		if (e.getField() != null) {
			message.put("field", e.getField());
		}
		JSONObject status = new JSONObject().put("status_code", APICodes.CodeEnum.INTERNAL_ERROR.getCode())
				.put("status", "failed").put("messages", new JSONArray().put(message));
		return new JSONObject().put("response_status", status);
	}

	/** The text of the message key from the bundle, the key itself when it is a text, or the code's own text. */
	private static String messageOf(SDPAPIException e) {
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");
		// Without a message key the bundle key is built from the code: code N looks up
		// sdp.api.v3.status.N.
		String key = e.getMessage() != null ? e.getMessage() : "sdp.api.v3.status." + e.getCode();
		try {
			String text = bundle.getString(key);
			// A given argument fills the text's placeholders such as {0} through MessageFormat.
			return e.getArg() == null ? text : java.text.MessageFormat.format(text, e.getArg());
		} catch (MissingResourceException missing) {
			// A message not found as a key is shown as literal text; a code without its own text
			// falls back to the text under sdp.api.v3.status.4000, and if that key is missing too,
			// this lookup throws as well.
			return e.getMessage() != null ? e.getMessage() : bundle.getString("sdp.api.v3.status.4000");
		}
	}
}
