package com.calvodex.servicedesk.mvc;

/** The configuration of a service-desk page (className of its action in struts-config.xml). */
public class ActionMapping extends org.apache.struts.action.ActionMapping {

	/** The page's forward of that name, else the global one; null when neither exists. */
	@Override
	public ActionForward findForward(String name) {
		org.apache.struts.action.ActionForward forward = super.findForward(name);
		return forward == null ? null : new ActionForward(forward.getName(), forward.getPath(), forward.getRedirect());
	}
}
