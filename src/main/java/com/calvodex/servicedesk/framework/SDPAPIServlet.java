/*
 * Answers the legacy request API. It gathers the input, operation and format, runs the operation
 * for the current user through MSPAPIRequestExecutor inside one database transaction, and writes
 * the result in the chosen format. Failures become failure messages in that same format: 400 for
 * SDPAPIException and 500 for anything else.
 */
package com.calvodex.servicedesk.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.request.MSPAPIRequestExecutor;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The legacy API: /sdpapi/request/{id}[/...]. The operation is the parameter "operation", else the HTTP verb; the input the
 * parameter "input", else the body; "format" json, html, else XML. A refusal is answered as a failure with HTTP 400.
 */
public class SDPAPIServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(SDPAPIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The body is read first. A body of the form input=... is URL-decoded by hand, and only an
		// empty body falls back to the input parameter.
		String input = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (input.startsWith("input=")) {
			input = URLDecoder.decode(input.substring("input=".length()), StandardCharsets.UTF_8);
		} else if (input.isEmpty()) {
			input = req.getParameter("input");
		}
		// Blank input is passed on as null.
		input = input == null || input.isBlank() ? null : input;
		String operation = req.getParameter("operation") != null ? req.getParameter("operation") : req.getMethod();
		MSPAPIFormatUtil format = MSPAPIFormatUtil.forFormat(req.getParameter("format"));
		// Slashes at both ends are stripped, so /request/12/notes/ gives [request, 12, notes], and
		// [12, notes] reaches the executor once the module token is removed. A missing path yields
		// [""] and fails the module check.
		ArrayList<String> tokens = new ArrayList<>(Arrays.asList((req.getPathInfo() == null ? "" : req.getPathInfo()).replaceAll("^/+|/+$", "").split("/")));
		Object answer;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		try {
			if (!"request".equals(tokens.remove(0))) {
				throw new SDPAPIException("Invalid module");
			}
			relationalAPI.begin();
			try {
				MSPAPIRequestExecutor executor = new MSPAPIRequestExecutor(operation, ServiceDeskUtil.getInstance().getUserId());
				executor.setHttpRequest(req);
				answer = executor.performOperation(input, tokens, req.getParameter("format"));
				relationalAPI.commit();
			} catch (Exception e) {
				// Any failure rolls the transaction back and is rethrown, so an SDPAPIException
				// from the executor still reaches the 400 handler below.
				relationalAPI.rollback();
				throw e;
			}
			answer = answer != null ? answer : format.renderSuccessMessage(new String[0], new String[0], "request", null, operation);
		} catch (SDPAPIException e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			answer = format.renderFailureMessage(e.getMessage(), operation);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "sdpapi " + operation, e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			answer = format.renderFailureMessage(String.valueOf(e.getMessage()), operation);
		}
		resp.setContentType(format.getContentType());
		resp.getWriter().write(format.write(answer));
	}
}
