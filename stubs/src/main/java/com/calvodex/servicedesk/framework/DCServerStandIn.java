/*
 * Stand-in for the remote integration ("DC", endpoint management) server, which is outside this program. It serves
 * /DCRequestServlet on its own port on this machine and answers from what it was given: its build number
 * (setting sdp.dc.standin.build, default 100105), technician updates and deletes (kept and answered "success"),
 * and the package-to-customer rows of the posted account names, taken from the packages it knows (setting
 * sdp.dc.standin.packages, e.g. "101:Acme;102:Globex"). A call whose apiKey is not its key (sdp.dc.standin.key,
 * default the key sdp.dc.key the program sends) is answered with plain text. GET ?action=received lists the calls it kept.
 */
package com.calvodex.servicedesk.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class DCServerStandIn extends HttpServlet {
	private static final JSONArray RECEIVED = new JSONArray();

	/** Starts the stand-in on the port (0: a free one). */
	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(DCServerStandIn.class, "/DCRequestServlet");
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The calls kept so far: action, query string and body of each. */
	public static synchronized JSONArray received() {
		return new JSONArray(RECEIVED.toString());
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String action = String.valueOf(req.getParameter("action"));
		resp.setCharacterEncoding("UTF-8");
		if ("received".equals(action)) {
			resp.getWriter().write(received().toString());
			return;
		}
		if (!ServiceDeskUtil.getSetting("sdp.dc.standin.key", "SDP_DC_STANDIN_KEY", ServiceDeskUtil.getSetting("sdp.dc.key", "SDP_DC_KEY", "")).equals(req.getParameter("apiKey"))) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().write("Invalid API key");
			return;
		}
		synchronized (DCServerStandIn.class) {
			RECEIVED.put(new JSONObject().put("action", action).put("query", req.getQueryString()).put("body", body)
					.put("authorization", String.valueOf(req.getHeader("Authorization"))));
		}
		switch (action) {
			case "getBuildNumber":
				resp.getWriter().write(ServiceDeskUtil.getSetting("sdp.dc.standin.build", "SDP_DC_STANDIN_BUILD", "100105"));
				break;
			case "fetchPackagesToCustomers":
				List<Object> names = body.isBlank() ? Arrays.asList((Object[]) String.valueOf(req.getParameter("accountNames")).split(","))
						: new JSONArray(body).toList();
				StringBuilder xml = new StringBuilder("<DCPackages>");
				for (String pkg : ServiceDeskUtil.getSetting("sdp.dc.standin.packages", "SDP_DC_STANDIN_PACKAGES", "").split(";")) {
					String[] idAndName = pkg.split(":", 2);
					if (idAndName.length == 2 && names.contains(idAndName[1])) {
						xml.append("<DCPackageCustomerMapping SOFTWAREID=\"").append(idAndName[0]).append("\" ACCOUNTNAME=\"")
								.append(idAndName[1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>");
					}
				}
				resp.setContentType("text/xml");
				resp.getWriter().write(xml.append("</DCPackages>").toString());
				break;
			default:
				resp.getWriter().write("success");
		}
	}
}
