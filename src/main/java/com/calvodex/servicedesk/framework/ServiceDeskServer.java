/*
 * Boots the application. main reads its settings, starts the server and blocks on join. start
 * opens the database first, because the migration check reads global configuration from it. It
 * then queues the bill-invoice migration when it is not flagged done, and mounts the sign-in
 * filter, Struts and the servlets in one session-enabled context serving /webapp from the
 * classpath.
 */
package com.calvodex.servicedesk.framework;

import com.adventnet.client.components.web.ListViewServlet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.task.BillInvoiceMigration;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.servicedesk.imports.ImportServlet;
import org.apache.struts.action.ActionServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.h2.jdbcx.JdbcConnectionPool;

import javax.servlet.DispatcherType;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.EnumSet;

/**
 * Starts the service desk: opens the database (creating the schema and seed on first use) and serves the
 * web application with Jetty. Settings: sdp.port / SDP_PORT (default 8080) and sdp.db.url / SDP_DB_URL
 * (default a file database under ./data).
 */
public class ServiceDeskServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(ServiceDeskUtil.getSetting("sdp.port", "SDP_PORT", "8080"));
		String dbUrl = ServiceDeskUtil.getSetting("sdp.db.url", "SDP_DB_URL", "jdbc:h2:file:./data/servicedesk");
		String dcStandInPort = ServiceDeskUtil.getSetting("sdp.dc.standin.port", "SDP_DC_STANDIN_PORT", "");
		// The empty default starts nothing extra; a non-empty value must parse as an integer port.
		if (!dcStandInPort.isEmpty()) {
			DCServerStandIn.start(Integer.parseInt(dcStandInPort));
		}
		start(port, dbUrl).join();
	}

	/** Starts the server on the port (0: a free one) over the database at the JDBC URL. */
	public static Server start(int port, String dbUrl) throws Exception {
		openDatabase(dbUrl);
		// When the MIGRATION / BILL_INVOICE_ATTACHMENTS flag is not true, BillInvoiceMigration is
		// scheduled asynchronously, so startup does not wait for it.
		if (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MIGRATION", "BILL_INVOICE_ATTACHMENTS")) {
			Scheduler.getInstance().executeAsynchronously(BillInvoiceMigration.class.getName(), 0, null, null, 0, null, null);
		}
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setBaseResource(Resource.newClassPathResource("/webapp"));
		context.addFilter(KeySignInFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(V3APIServlet.class, "/api/v3/*");
		ServletHolder struts = new ServletHolder("action", ActionServlet.class);
		// convertNull makes Struts leave empty numeric wrapper form properties null instead of 0.
		struts.setInitParameter("convertNull", "true");
		context.addServlet(struts, "*.do");
		context.addServlet(struts, "/sd/SurveyDetails.sd");
		context.addServlet(PageViewServlet.class, "/view/*");
		context.addServlet(ImportServlet.class, "/import/*");
		context.addServlet(SDPAPIServlet.class, "/sdpapi/*");
		context.addServlet(ListViewServlet.class, "/listview/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int getPort(Server server) {
		// With port 0 the real port is known only after start, and the connector created by new
		// Server(port) reports it.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void openDatabase(String dbUrl) throws Exception {
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		// NON_KEYWORDS lets H2 accept KEY and VALUE as plain identifiers.
		relationalAPI.setDataSource(JdbcConnectionPool.create(dbUrl + ";NON_KEYWORDS=KEY,VALUE", "sa", ""));
		boolean created;
		try (Connection connection = relationalAPI.getConnection();
				ResultSet tables = connection.getMetaData().getTables(null, null, "AAAROLE", null)) {
			// The AAAROLE table marks an initialized database; H2 stores unquoted names in upper
			// case, so the name is looked up that way.
			created = tables.next();
		}
		if (!created) {
			// The schema must run before the seed, whose rows need its tables; neither runs again
			// once AAAROLE exists.
			relationalAPI.executeScript(resource("/schema.sql"));
			relationalAPI.executeScript(resource("/seed.sql"));
		}
	}

	private static String resource(String name) throws Exception {
		try (InputStream in = ServiceDeskServer.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
