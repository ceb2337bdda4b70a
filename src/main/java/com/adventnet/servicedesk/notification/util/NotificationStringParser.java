/*
 * Builds notification mails and hands them to the outgoing mail server. One path fills a stored
 * template's ${key} placeholders from a JSON object and sends one mail to a set of technicians.
 * The other formats a resource-bundle login message for a single user. The methods share no state
 * beyond the singleton.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.framework.OutgoingMailServer;
import org.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** Composes the notification mails, from their templates (NotificationContent) or message texts, and sends them. */
public class NotificationStringParser {
	private static final NotificationStringParser INSTANCE = new NotificationStringParser();

	public static NotificationStringParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Mails the technicians who may approve requesters (role ModifyUnapprovedRequester) the template of the info's
	 * notification_type, its ${key}s replaced by the info's values.
	 */
	public void mailTechsToApproveRequester(JSONObject info) throws Exception {
		// org.json's getString throws JSONException when the info has no notification_type, before
		// any query runs.
		Row template = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
				info.getString("notification_type"), QueryConstants.EQUAL)).getFirstRow("NotificationContent");
		// The role join allows filtering by role name, and the user join supplies each holder's
		// address.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "ModifyUnapprovedRequester", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUser", "EMAIL_ID"), null, QueryConstants.NOT_EQUAL)));
		List<String> technicians = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while (rows.hasNext()) {
			technicians.add(rows.next().getString("EMAIL_ID"));
		}
		// Nothing is sent without a template or without a recipient; otherwise one mail goes to
		// all technicians, with their addresses joined by commas into a single recipient string.
		if (template != null && !technicians.isEmpty()) {
			OutgoingMailServer.send(String.join(",", technicians), null, fill(template.getString("SUBJECT"), info), fill(template.getString("CONTENT"), info));
		}
	}

	/** Mails the new user its login name and password. */
	public void mailRequesterOnLoginInfo(EntityBeanObject user, HashMap details) throws Exception {
		// The bundle is built for the user id in details; the body's {0}, {1} and {2} take the
		// full name, user name and password, in that order.
		SDResourceBundle bundle = new SDResourceBundle((Long) details.get("userID"));
		OutgoingMailServer.send((String) details.get("email"), null, bundle.getString("sdp.notification.login.subject"),
				MessageFormat.format(bundle.getString("sdp.notification.login.body"), details.get("fullName"), details.get("userName"), details.get("userPwd")));
	}

	/**
	 * Each key of the values replaces every ${key} occurrence, and a placeholder with no matching
	 * key stays as written; for example "Request ${id}" with {"id": 5} gives "Request 5", and a
	 * null text gives "".
	 */
	private static String fill(String text, JSONObject values) {
		String filled = text == null ? "" : text;
		for (String key : values.keySet()) {
			filled = filled.replace("${" + key + "}", values.optString(key));
		}
		return filled;
	}
}
