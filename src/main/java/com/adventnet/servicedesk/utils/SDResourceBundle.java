package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

/** The message texts (ApplicationResources) for a user, a page caller or a locale. */
public class SDResourceBundle {
	private final ResourceBundle bundle;

	public SDResourceBundle(Long userId) {
		bundle = ResourceBundle.getBundle("ApplicationResources");
	}

	public SDResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ApplicationResources", locale);
	}

	/** The texts in the page caller's language. */
	public SDResourceBundle(javax.servlet.http.HttpServletRequest request) {
		bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
