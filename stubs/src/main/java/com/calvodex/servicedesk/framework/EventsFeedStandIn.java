/*
 * Stand-in for the outside server of the events feed (the published report that EventNotificationUtil fetches). It
 * runs on this machine and answers every GET with the events it is given, as {"data": [..]}. Point the program at
 * it with the setting sdp.events.url / SDP_EVENTS_URL = http://localhost:{port}. Run alone with
 * mvn -q exec:java -Dexec.mainClass=com.calvodex.servicedesk.framework.EventsFeedStandIn -Dexec.args="PORT EVENTS.json"
 */
package com.calvodex.servicedesk.framework;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class EventsFeedStandIn {
	private final HttpServer server;

	/** Serves the events on the port (0: a free one) of this machine. */
	public EventsFeedStandIn(int port, JSONArray events) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = new JSONObject().put("data", events).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new EventsFeedStandIn(Integer.parseInt(args[0]), new JSONArray(Files.readString(Path.of(args[1]))));
	}
}
