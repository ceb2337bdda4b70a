package com.calvodex.servicedesk.event.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The events feed shown to users: fetched from the feed server with the edition's report path (getUrl) and private
 * link. The feed server is outside; the setting sdp.events.url / SDP_EVENTS_URL (default http://localhost:8091) is the
 * server the path is asked of, so the host written in getUrl() is never called.
 */
public abstract class EventNotificationUtil {

	/** The edition's utility (EVENTNOTIFICATION_UTIL). */
	public static EventNotificationUtil getInstance() throws Exception {
		return (EventNotificationUtil) ServiceDeskUtil.getUtilClassInstance("EVENTNOTIFICATION_UTIL", null);
	}

	/** The events the feed serves ({"data": [..]}). */
	public JSONArray getEvents() throws Exception {
		String server = ServiceDeskUtil.getSetting("sdp.events.url", "SDP_EVENTS_URL", "http://localhost:8091");
		URI feed = URI.create(server + URI.create(getUrl()).getRawPath() + "?privatelink="
				+ URLEncoder.encode(getPrivateLink(), StandardCharsets.UTF_8));
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(feed).GET().build(), HttpResponse.BodyHandlers.ofString());
		return new JSONObject(answer.body()).getJSONArray("data");
	}

	/** The feed's report address. */
	protected abstract String getUrl();

	/** The key of the feed's report. */
	protected abstract String getPrivateLink();
}
