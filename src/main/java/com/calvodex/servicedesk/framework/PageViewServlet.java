package com.calvodex.servicedesk.framework;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Function;

/**
 * The plain view of a page (/view/{page}), which Struts forwards go to: the page's name and, as JSON, what the action put
 * on the request and the session (forms by their properties; the frameworks' own attributes left out). The AuthError view
 * answers 403.
 */
public class PageViewServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HttpSession session = req.getSession(false);
		JSONObject page = new JSONObject().put("view", String.valueOf(req.getPathInfo()).replaceAll("^/+", ""))
				.put("request", attributes(req.getAttributeNames(), req::getAttribute))
				.put("session", session == null ? new JSONObject() : attributes(session.getAttributeNames(), session::getAttribute));
		resp.setStatus("AuthError".equals(page.getString("view")) ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(page.toString());
	}

	private static JSONObject attributes(Enumeration<String> names, Function<String, Object> values) {
		JSONObject shown = new JSONObject();
		for (String name : Collections.list(names)) {
			Object value = values.apply(name);
			if (!name.startsWith("javax.") && !name.startsWith("org.") && value != null) {
				shown.put(name, value instanceof ActionForm ? properties(value) : value.toString());
			}
		}
		return shown;
	}

	/** The values of the form's own getters (those below ActionForm). */
	private static JSONObject properties(Object form) {
		JSONObject properties = new JSONObject();
		for (Class<?> type = form.getClass(); type != ActionForm.class; type = type.getSuperclass()) {
			for (Method getter : type.getDeclaredMethods()) {
				if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && Modifier.isPublic(getter.getModifiers())) {
					try {
						Object value = getter.invoke(form);
						properties.put(Character.toLowerCase(getter.getName().charAt(3)) + getter.getName().substring(4), value == null ? JSONObject.NULL : value);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return properties;
	}
}
