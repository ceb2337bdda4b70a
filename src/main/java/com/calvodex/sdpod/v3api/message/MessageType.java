package com.calvodex.sdpod.v3api.message;

/** The final status of an operation's response. */
public enum MessageType {
	SUCCESS, FAILED
}
