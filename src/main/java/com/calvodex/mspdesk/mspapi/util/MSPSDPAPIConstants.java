package com.calvodex.mspdesk.mspapi.util;

/** Names of the legacy request API: the URL tokens after a request's id, and the kinds of conversation. */
public class MSPSDPAPIConstants {
	public enum RequestSubmodules {
		reply, pickup, assign, description, allconversations, conversations, notifications, attachments, details, history, notes, worklogs,
		resolution, billing, billable, signoff, approval, associatebillingcontract, menuaction, worklog
	}

	public enum ConversationType {
		request, conversation, notification
	}
}
