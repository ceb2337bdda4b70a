package com.calvodex.sdpod.v3api.notification;

/** What a notification call knows beyond its input: whether the TO check of the base flow may be skipped. */
public class NotificationTransientObject {
	private boolean canSkipNotifyBaseValidation;

	public boolean getCanSkipNotifyBaseValidation() {
		return canSkipNotifyBaseValidation;
	}
}
