package com.calvodex.servicedesk.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A service-desk page under Struts. By default the request parameter "method" names the public handler
 * (ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse) that runs; a handler that writes its own answer
 * (JSON) returns no forward.
 */
public class Action extends org.apache.struts.action.Action {

	@Override
	public org.apache.struts.action.ActionForward execute(org.apache.struts.action.ActionMapping mapping, org.apache.struts.action.ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		return execute((ActionMapping) mapping, (ActionForm) form, request, response);
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String name = request.getParameter("method");
		Method handler;
		try {
			handler = getClass().getMethod(String.valueOf(name), ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
		} catch (NoSuchMethodException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such handler: " + name);
			return null;
		}
		try {
			return (ActionForward) handler.invoke(this, mapping, form, request, response);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** Writes the JSON as the answer; handlers return null after it. */
	protected static ActionForward writeJSON(HttpServletResponse response, Object json) throws java.io.IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(String.valueOf(json));
		return null;
	}
}
