package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The help desk's notifications: a notification is sent when a template of its type exists (NotificationContent). */
public class NotificationUtil {
	private static final NotificationUtil INSTANCE = new NotificationUtil();

	public static NotificationUtil getInstance() {
		return INSTANCE;
	}

	public boolean isNotificationEnabled(String notificationType) throws Exception {
		return DataAccessUtil.getInstance().get("NotificationContent",
				new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL))
				.containsTable("NotificationContent");
	}
}
