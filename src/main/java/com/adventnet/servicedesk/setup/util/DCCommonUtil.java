package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Calls to the integration ("DC") server, whose URL and key are the settings sdp.dc.url and sdp.dc.key. */
public class DCCommonUtil {
	/** The first server build that the integration works with. */
	public static final int MIN_COMPATIBLE_BUILD = 100000;
	private static final DCCommonUtil INSTANCE = new DCCommonUtil();
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static DCCommonUtil getInstance() {
		return INSTANCE;
	}

	public String getDCApiKey() {
		return ServiceDeskUtil.getSetting("sdp.dc.key", "SDP_DC_KEY", "");
	}

	/** The URL with the parameter appended, its value URL-encoded. */
	public String addRequestParameter(String url, String name, String value) {
		return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	/** The body of the server's answer to the call at the URL (relative to the server's), sent with the headers and body. */
	public String fetchRemoteResponse(String relativeUrl, Map<String, String> headers, StringEntity body, String method) throws Exception {
		String server = ServiceDeskUtil.getSetting("sdp.dc.url", "SDP_DC_URL", null);
		if (server == null) {
			throw new IllegalStateException("The integration server's URL is not set (sdp.dc.url)");
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.replaceAll("/+$", "") + relativeUrl))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(EntityUtils.toString(body)));
		if (headers != null) {
			headers.forEach(request::header);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Whether the server's build is one the integration works with. */
	public boolean isCompatibleBuild() throws Exception {
		return com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil.getBuildNumber() >= MIN_COMPATIBLE_BUILD;
	}
}
