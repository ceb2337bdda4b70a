package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.APICodes;

/** A refused v3 API call: its status code, the field at fault and a message key or text. */
public class SDPAPIException extends Exception {
	private final int code;
	private final String field;
	private final Object arg;

	public SDPAPIException(int code) {
		this(null, null, code, null);
	}

	public SDPAPIException(int code, String field) {
		this(null, null, code, field);
	}

	public SDPAPIException(String messageKey, int code) {
		this(messageKey, null, code, null);
	}

	public SDPAPIException(String messageKey, int code, String field) {
		this(messageKey, null, code, field);
	}

	public SDPAPIException(String messageKey, Object arg, int code, String field) {
		super(messageKey);
		this.code = code;
		this.field = field;
		this.arg = arg;
	}

	public int getCode() {
		return code;
	}

	public String getField() {
		return field;
	}

	public Object getArg() {
		return arg;
	}

	/** The HTTP status of the error answer. */
	public int getHttpStatus() {
		return APICodes.getHttpStatus(code);
	}
}
