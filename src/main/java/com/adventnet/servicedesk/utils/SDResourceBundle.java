package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

/** The message texts (ApplicationResources) in a locale. */
public class SDResourceBundle {
	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ApplicationResources", locale);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
