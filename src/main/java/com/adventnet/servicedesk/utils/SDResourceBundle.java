package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

/** The message texts (ApplicationResources) for a user. */
public class SDResourceBundle {
	private final ResourceBundle bundle;

	public SDResourceBundle(Long userId) {
		bundle = ResourceBundle.getBundle("ApplicationResources");
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	/** The texts in the page caller's language. */
	public SDResourceBundle(javax.servlet.http.HttpServletRequest request) {
		bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}
}
