package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The request notifications of the v3 API. */
public class RequestNotificationAPIUtil {
	private static final RequestNotificationAPIUtil INSTANCE = new RequestNotificationAPIUtil();

	public static RequestNotificationAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The notification types whose templates may carry images: those of the request, notes and approval templates. */
	public Set<String> getImageSupportedNotifyTypeFromRules() throws Exception {
		Iterator<Row> rows = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "MODULE"),
				new Object[] {"request", "notes", "approval"}, QueryConstants.IN, false)).getRows("NotificationContent");
		Set<String> types = new LinkedHashSet<>();
		while (rows.hasNext()) {
			types.add(rows.next().getString("NOTIFICATIONTYPE"));
		}
		return types;
	}
}
