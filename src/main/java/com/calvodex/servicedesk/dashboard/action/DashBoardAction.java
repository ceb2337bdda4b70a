package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dashboard (/DashBoard.do): a chosen site filter (parameter siteID) is kept as the user's DASHBOARD-SITE preference;
 * the filter in force ("0" all sites when none is kept) is put on the request as "siteID".
 */
public class DashBoardAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		long owner = WebClientUtil.getAccountId();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (request.getParameter("siteID") != null) {
			sdUtil.setUserPreference(owner, "DASHBOARD-SITE", request.getParameter("siteID"));
		}
		String siteId = sdUtil.getUserPreference(owner, "DASHBOARD-SITE");
		request.setAttribute("siteID", siteId == null ? "0" : siteId);
		return mapping.findForward("dashboard");
	}
}
