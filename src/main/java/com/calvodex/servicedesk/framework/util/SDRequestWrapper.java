package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The web request as the service desk's pages read it. */
public class SDRequestWrapper extends HttpServletRequestWrapper {

	public SDRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
