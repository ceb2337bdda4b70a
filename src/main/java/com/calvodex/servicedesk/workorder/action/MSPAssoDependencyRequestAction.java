/*
 * Guards the inherited association-dependency request action with a per-work-order access check.
 * Users allowed on the work order named in the request reach the parent's execute, and everyone
 * else is forwarded to AuthError.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPAssoDependencyRequestAction extends AssoDependencyRequestAction {

	private Logger logger = Logger.getLogger(
			MSPAssoDependencyRequestAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception
	{
		// A missing or non-numeric WorkorderId makes Long.valueOf throw before the access check
		// runs.
		Long woId = Long.valueOf(request.getParameter("WorkorderId"));
		if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
			return mapping.findForward("AuthError");
		}
		return super.execute(mapping, form, request, response);
	}
}
