package com.calvodex.sdpod.v3api.listener;

/** The database events that listeners hear of. */
public enum EventType {
	ADD, UPDATE, DELETE
}
