package com.calvodex.servicedesk.security;

/** The encoder of text put into HTML pages. */
public class XSSEncoder {
	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}
}
