/*
 * Reads one GlobalConfig value by parameter and category through ServiceDeskUtil, returning it as
 * text.
 */
package com.adventnet.servicedesk.utils;

/** Reads the GlobalConfig settings, parameter first. */
public class GlobalConfigUtil {
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
		// A missing row gives null rather than the text "null".
		return value == null ? null : value.toString();
	}
}
