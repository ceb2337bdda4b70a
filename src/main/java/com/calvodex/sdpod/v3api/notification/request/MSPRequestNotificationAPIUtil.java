/*
 * Returns the call's shared notification transient object as the MSP type. The cast holds when
 * NotificationV3APIUtil first created the object, because it creates an
 * MSPNotificationTransientObject.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/** The MSP side of request notifications. */
public class MSPRequestNotificationAPIUtil {

	public static MSPNotificationTransientObject getMSPNotificationTransientObject(APIRequest apiRequest) {
		return (MSPNotificationTransientObject) NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
	}
}
