package com.calvodex.sdpod.v3api;

/** The operations of the v3 API; a GET without an id lists the entity. */
public enum EntityOperation {
	ADD, GET, UPDATE, DELETE
}
