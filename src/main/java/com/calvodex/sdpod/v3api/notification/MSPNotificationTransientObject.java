package com.calvodex.sdpod.v3api.notification;

import org.json.JSONObject;

/** The MSP notification's transient values: why its From address was chosen. */
public class MSPNotificationTransientObject extends NotificationTransientObject {
	private JSONObject fromAddressReason;

	public JSONObject getFromAddressReason() {
		return fromAddressReason;
	}
}
