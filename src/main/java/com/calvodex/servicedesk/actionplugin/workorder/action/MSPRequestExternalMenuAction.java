/*
 * Applies the same license gate to the menu-action endpoints. Each override asks
 * checkIfActionIsAllowed and either delegates to the inherited menu handler with unchanged
 * arguments or returns the "AuthError" forward built by getAuthErrorActionFwd. Read-only lookups
 * are gated exactly like changes, so a failed check blocks every endpoint overridden here, and it
 * is evaluated afresh per request.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRequestExternalMenuAction extends RequestExternalMenuAction
{
	private static Logger logger = Logger.getLogger(MSPRequestExternalMenuAction.class.getName());
	
	/**
	 * Allows the action unless an SCP license is present without the "AutomationBundle" module
	 * enabled; SCP with the module on, or no SCP at all, returns true.
	 */
	private boolean checkIfActionIsAllowed() {
		try {
			return !(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle"));
		} catch (Exception e) {
			// Any checked exception from the license or module lookup is rethrown unchecked, which
			// getMenuActionListView, deleteMenu, getTemplates, getMenuRoles and
			// updateTemplateForMenu need because they have no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	private ActionForward getAuthErrorActionFwd(ActionMapping mapping, HttpServletRequest request) {
		// "ErrorMsg" is placed on the request before the forward is returned so the forwarded view
		// shares it; findForward's result is passed back as is.
		request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
		return mapping.findForward("AuthError");
	}
	
	@Override
	public ActionForward getMenuActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return checkIfActionIsAllowed() ? super.getMenuActionListView(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward editMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.editMenu(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward saveMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.saveMenu(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward deleteMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// On a failed check the parent's delete logic never runs.
		return checkIfActionIsAllowed() ? super.deleteMenu(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward enableDisableMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.enableDisableMenu(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward loadMenuListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return checkIfActionIsAllowed() ? super.loadMenuListPage(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward getTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return checkIfActionIsAllowed() ? super.getTemplates(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward getMenuRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return checkIfActionIsAllowed() ? super.getMenuRoles(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
	@Override
	public ActionForward updateTemplateForMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return checkIfActionIsAllowed() ? super.updateTemplateForMenu(mapping, form, request, response) : getAuthErrorActionFwd(mapping, request);
	}
	
}
