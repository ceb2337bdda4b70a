package com.calvodex.servicedesk.sdpapi;

/** A refusal of the legacy API (/sdpapi), answered with its message. */
public class SDPAPIException extends Exception {
	public SDPAPIException(String message) {
		super(message);
	}
}
