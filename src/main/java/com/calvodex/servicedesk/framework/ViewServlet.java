package com.calvodex.servicedesk.framework;

import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Collections;

/**
 * The plain views of the Struts forwards (/view/{name}): the view's name and what the action put on the request, as
 * JSON; the AuthError view answers 403.
 */
public class ViewServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String view = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		JSONObject page = new JSONObject().put("view", view);
		for (String name : Collections.list(req.getAttributeNames())) {
			if (!name.contains(".")) {
				page.put(name, req.getAttribute(name));
			}
		}
		resp.setStatus("AuthError".equals(view) ? 403 : 200);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(page.toString());
	}
}
