package com.calvodex.sdpod.v3api;

/** What the URL of the current call names beyond the entity: the convenience operation, if any. */
public class URIContext {
	public final String convenienceOperationName;

	public URIContext(String convenienceOperationName) {
		this.convenienceOperationName = convenienceOperationName;
	}
}
