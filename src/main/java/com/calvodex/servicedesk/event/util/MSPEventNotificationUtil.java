/*
 * Hands out one lazily created shared instance and overrides the report URL and private link used
 * by EventNotificationUtil.
 */
package com.calvodex.servicedesk.event.util;

public class MSPEventNotificationUtil extends EventNotificationUtil {

    private static MSPEventNotificationUtil utilInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MSPEventNotificationUtil getInstance() {
        if (utilInstance == null) {
            utilInstance = new MSPEventNotificationUtil();
        }
        return utilInstance;
    }

    protected String getUrl() {
        return "https://creator.zoho.com/publishapi/v2/service_desk_msp/events-notification/report/Events_Notification_Form_Report";
    }

    protected String getPrivateLink() {
        return "YOUR_PRIVATE_LINK";
    }
}
