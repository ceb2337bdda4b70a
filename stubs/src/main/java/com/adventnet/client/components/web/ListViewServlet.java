// A small stand-in for the maker's list-view client framework.
package com.adventnet.client.components.web;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows a list view (/listview/{view}) of /listviews.json: its query, run with the named request parameters bound in order,
 * gives the rows (values by column label); each column its transformer shows gives each row a cell, the transformer's VALUE
 * with LINK_ATTR added to the cell's link. The answer is JSON: {"view", "columns": [property...], "rows": [{property: html}]}.
 */
public class ListViewServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String name = String.valueOf(req.getPathInfo()).replaceAll("^/+", "");
		try (InputStream in = ListViewServlet.class.getResourceAsStream("/listviews.json")) {
			JSONObject view = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(name);
			if (view == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such view");
				return;
			}
			ViewContext viewContext = new ViewContext(name, req);
			ColumnTransformer transformer = (ColumnTransformer) Class.forName(view.getString("transformer")).getDeclaredConstructor().newInstance();
			List<Row> shown = new ArrayList<>();
			JSONArray columns = view.getJSONArray("columns");
			for (int i = 0; i < columns.length(); i++) {
				JSONObject column = columns.getJSONObject(i);
				Row config = new Row("ACColumnConfiguration");
				config.set("VIEWNAME", name);
				config.set("COLUMNINDEX", i);
				config.set("PROPERTYNAME", column.getString("property"));
				config.set("DISPLAYNAME", column.optString("text", null));
				config.set("ACTIONLINK", column.optString("link", null));
				config.set("VISIBLE", column.optBoolean("visible", true));
				if (transformer.isColumnShown(new TransformerContext(viewContext, config, Map.of()))) {
					shown.add(config);
				}
			}
			JSONArray rows = new JSONArray();
			for (Map<String, Object> values : rows(view, req)) {
				JSONObject cells = new JSONObject();
				for (Row config : shown) {
					TransformerContext cell = new TransformerContext(viewContext, config, values);
					transformer.renderCell(cell);
					String html = cell.getRenderedAttributes().getOrDefault("VALUE", "");
					String linkAttributes = cell.getRenderedAttributes().get("LINK_ATTR");
					cells.put((String) config.get("PROPERTYNAME"), linkAttributes == null ? html : html.replaceFirst("<a ", "<a " + linkAttributes + " "));
				}
				rows.put(cells);
			}
			JSONArray names = new JSONArray();
			shown.forEach(config -> names.put(config.get("PROPERTYNAME")));
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(new JSONObject().put("view", name).put("columns", names).put("rows", rows).toString());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static List<Map<String, Object>> rows(JSONObject view, HttpServletRequest req) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement(view.getString("query"))) {
			JSONArray parameters = view.optJSONArray("parameters");
			for (int i = 0; parameters != null && i < parameters.length(); i++) {
				statement.setObject(i + 1, req.getParameter(parameters.getString(i)));
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> values = new HashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						values.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
					}
					rows.add(values);
				}
			}
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
		return rows;
	}
}
