package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.APIRequest;

/** The notification call's transient object, made on first use and kept on the call. */
public class NotificationV3APIUtil {
	private static final String KEY = "NOTIFICATION_TRANSIENT_OBJECT";

	public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
		Object transientObject = apiRequest.getTransientValue(KEY);
		if (transientObject == null) {
			transientObject = new MSPNotificationTransientObject();
			apiRequest.setTransientValue(KEY, transientObject);
		}
		return (NotificationTransientObject) transientObject;
	}
}
