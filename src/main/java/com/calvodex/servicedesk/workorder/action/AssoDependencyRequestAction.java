/*
 * Struts action that loads a request's subject and the CIID values linked to it in WorkOrderToCI.
 * It stores them with the id as request attributes and forwards to "success".
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The associations and dependencies page of a request (WorkorderId): its id, subject and linked assets. */
public class AssoDependencyRequestAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric WorkorderId parameter makes Long.valueOf throw before any
		// lookup is made.
		Long woId = Long.valueOf(request.getParameter("WorkorderId"));
		request.setAttribute("workorderId", woId);
		// The subject is the TITLE column of the request's WorkOrder row.
		request.setAttribute("subject", DBUtilities.getInstance().getValue("WorkOrder", "WORKORDERID", woId, "TITLE"));
		// Selects the CIID of each WorkOrderToCI row whose WORKORDERID matches this request.
		request.setAttribute("assets", DBUtilities.getInstance().getResultVector("WorkOrderToCI",
				new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woId, QueryConstants.EQUAL), "CIID"));
		return mapping.findForward("success");
	}
}
