// A small stand-in for the maker's list-view client framework.
package com.adventnet.client.components.web;

import javax.servlet.http.HttpServletRequest;

/** One view being shown: its name and the page call that asked for it. */
public class ViewContext {
	private final String viewName;
	private final HttpServletRequest request;

	public ViewContext(String viewName, HttpServletRequest request) {
		this.viewName = viewName;
		this.request = request;
	}

	public String getViewName() {
		return viewName;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
