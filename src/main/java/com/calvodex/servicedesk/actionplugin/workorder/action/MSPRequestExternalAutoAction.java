/*
 * Guards the automatic-action endpoints behind a license check before each request reaches the
 * inherited handler. Every override calls checkIfActionIsAllowed first. When the check passes, the
 * parent method runs with the same arguments and its forward is returned. Otherwise
 * getAuthErrorActionFwd puts an error message on the request and returns the "AuthError" forward.
 * The check runs again on every request, so no result is kept between calls.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRequestExternalAutoAction extends RequestExternalAutoAction
{
	private static Logger logger = Logger.getLogger(MSPRequestExternalAutoAction.class.getName());
	
	/**
	 * Returns false only when isSCPLicense is true and the "AutomationBundle" module is not
	 * enabled; every other combination allows the action, so a non-SCP license passes whatever the
	 * module flag says.
	 */
	private boolean checkIfActionIsAllowed() {
		try {
			return !(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle"));
		} catch (Exception e) {
			// Rethrowing unchecked lets this helper be called from overrides such as
			// getAutoActionListView and deleteAutoAction, which declare no checked exceptions; a
			// failed lookup therefore propagates instead of producing a forward.
			throw new RuntimeException(e);
		}
	}
	
	private ActionForward getAuthErrorActionFwd(ActionMapping mapping, HttpServletRequest request) {
		// The attribute is set before the forward is looked up so the target of the "AuthError"
		// forward can read it from the same request.
		request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
		return mapping.findForward("AuthError");
	}
	
	@Override
	public ActionForward getAutoActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// When the check fails the parent handler is never invoked, so none of its side effects
		// take place.
		return checkIfActionIsAllowed() ? super.getAutoActionListView(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward editAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.editAutoAction(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward saveAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.saveAutoAction(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward deleteAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return checkIfActionIsAllowed() ? super.deleteAutoAction(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward enableDisableAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.enableDisableAction(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward loadActionListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.loadActionListPage(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward organizeActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.organizeActions(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward saveReOrderActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.saveReOrderActions(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward getAutoActionCritVals(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.getAutoActionCritVals(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward getTriggerActionData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.getTriggerActionData(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
}
