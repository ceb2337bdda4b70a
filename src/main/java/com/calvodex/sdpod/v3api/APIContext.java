package com.calvodex.sdpod.v3api;

/** The v3 API request that the current thread is running. */
public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request) {
		if (request == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(request);
		}
	}

	public static Long getLoggedInUserId() {
		APIRequest request = REQUEST.get();
		return request == null ? null : request.userId;
	}

	private static final ThreadLocal<URIContext> URI = new ThreadLocal<>();

	/** The URL context of the current call (its convenience operation), or null. */
	public static URIContext getURIContext() {
		return URI.get();
	}

	public static void setURIContext(URIContext context) {
		URI.set(context);
	}
}
