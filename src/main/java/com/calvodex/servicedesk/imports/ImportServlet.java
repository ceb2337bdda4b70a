/*
 * Imports records into one entity. doPost resolves the entity and its ImportAgent, collects the
 * optional defaults, and calls importRecord for each record. importRecord puts a fresh ADD
 * APIRequest on the thread, lets the agent rework the record, and wraps it under the entity name.
 * It sends the result to the entity's handler inside a transaction, then clears the thread state.
 * A failing record is reported in its own result and does not stop the rest.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.ResourceBundle;

/**
 * The import: POST /import/{entity} with {"records": [{...}, ...]}. Each record is prepared by the module's ImportAgent
 * under its own v3 API request and added through the entity's handler in its own transaction; the answer holds one
 * result per record, the added record or the reason it failed.
 */
public class ImportServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The entity name is the path without leading or trailing slashes; an unknown name answers
		// 404 before the body is read.
		String entityName = req.getPathInfo() == null ? "" : req.getPathInfo().replaceAll("^/+|/+$", "");
		Entity entity = Entity.getByName(entityName);
		JSONArray results = new JSONArray();
		try {
			if (entity == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			ImportAgent agent = ImportAgent.getAgent(entityName);
			JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			JSONArray records = body.getJSONArray("records");
			Properties defaults = new Properties();
			JSONObject given = body.optJSONObject("defaults");
			// The optional defaults object becomes string properties: {"site": "HQ", "count": 3}
			// gives site=HQ and count=3.
			for (String field : given == null ? Set.<String>of() : given.keySet()) {
				defaults.setProperty(field, given.get(field).toString());
			}
			for (int i = 0; i < records.length(); i++) {
				results.put(importRecord(agent, entity, records.getJSONObject(i), req.getPathInfo(), defaults));
			}
		} catch (Exception e) {
			// Only failures before or around the loop land here, such as bad JSON, no records
			// array, or an agent class that cannot load; then no results are written at all.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(new JSONObject().put("results", results).toString());
	}

	private static JSONObject importRecord(ImportAgent agent, Entity entity, JSONObject record, String path, Properties defaults) {
		// The request is on the thread before the agent runs, because agents such as
		// ProjectImportAgent read it. Its empty input is replaced once the record is prepared.
		APIRequest apiRequest = new APIRequest(ServiceDeskUtil.getInstance().getUserId(), entity, null, EntityOperation.ADD, new InputData(new JSONObject()));
		APIContext.setAPIRequest(apiRequest);
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		try {
			relationalAPI.begin();
			try {
				JSONObject data = agent.preProcessDataBeforeImport(entity.getName(), record, EntityOperation.ADD, path, null, defaults);
				apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), data));
				JSONObject added = entity.getHandler().handleOperation(apiRequest).getResultJSON(EntityOperation.ADD);
				relationalAPI.commit();
				return new JSONObject().put("status", "success").put(entity.getName(), added.get(entity.getName()));
			} catch (Exception e) {
				relationalAPI.rollback();
				return new JSONObject().put("status", "failed").put("message", messageOf(e));
			}
		} catch (Exception e) {
			return new JSONObject().put("status", "failed").put("message", String.valueOf(e.getMessage()));
		} finally {
			// Clearing the request and account thread values keeps the next record on this thread
			// from inheriting them.
			APIContext.setAPIRequest(null);
			AccountUtil.getInstance().setThreadLocalAccount(null);
		}
	}

	private static String messageOf(Exception e) {
		// A null message becomes the key sdp.api.v3.status.<code>, using the SDPAPIException's
		// code or else the internal-error code. A key found in ApplicationResources is replaced by
		// its text; any other message is returned as is.
		String message = e.getMessage() != null ? e.getMessage() : "sdp.api.v3.status." + (e instanceof SDPAPIException ? ((SDPAPIException) e).getCode() : APICodes.CodeEnum.INTERNAL_ERROR.getCode());
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");
		return bundle.containsKey(message) ? bundle.getString(message) : message;
	}
}
