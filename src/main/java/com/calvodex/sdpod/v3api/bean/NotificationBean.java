package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/** A notification of a request: its addresses are arrays of {"email_id": ..} under to, cc and bcc. */
public class NotificationBean extends EntityBeanObject {

	public JSONArray getEmailTO() {
		return optJSONArray("to");
	}

	public void setEmailTO(JSONArray to) {
		put("to", to);
	}

	public JSONArray getEmailCC() {
		return optJSONArray("cc");
	}

	public void setEmailCC(JSONArray cc) {
		put("cc", cc);
	}

	public JSONArray getEmailBCC() {
		return optJSONArray("bcc");
	}

	public String getNotificationType() {
		return isNull("type") ? null : optString("type", null);
	}
}
