package com.calvodex.servicedesk.mvc;

/** Where a service-desk page goes next (a Struts forward). */
public class ActionForward extends org.apache.struts.action.ActionForward {

	public ActionForward(String name, String path, boolean redirect) {
		super(name, path, redirect);
	}
}
