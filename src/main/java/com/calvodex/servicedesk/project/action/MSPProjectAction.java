/*
 * Adds account context to the parent project action when projects are added, viewed or started.
 * Before delegating, an "AddNew" submission that carries a persistentAccountId sets that id as the
 * thread-local account. After the parent has run, the account mapped to the form's project is
 * looked up and written to the session and request. For "NewProject", a non-technician user's own
 * requester account is written to the session instead. The parent's forward is returned unchanged
 * in every case.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPProjectAction extends ProjectAction
{
	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest req,HttpServletResponse response) throws Exception  {
		
		SDRequestWrapper request = new SDRequestWrapper(req);
		
		String submit = request.getParameter("submitaction");
		String persistentAccId = request.getParameter("persistentAccountId");
		
		// Long.valueOf throws NumberFormatException for a non-numeric id, so a malformed parameter
		// aborts the request before the parent action runs.
		if("AddNew".equals(submit) && persistentAccId != null ){
			AccountUtil.getInstance().setThreadLocalAccount(Long.valueOf(persistentAccId));
		}
	
		
		ActionForward af = super.execute(mapping, form, req, response);
		
		if ("AddNew".equals(submit)||"ViewProject".equals(submit)) {
			
			// The parent leaves the form as a request attribute; if it is absent, no lookup
			// happens and both session keys keep their earlier values.
			ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
			if (projectForm!=null) {
				
				Long projectId = projectForm.getProjectid();
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
				sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "ACCOUNTID"));
				sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "PROJECTID"));
				sql.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping","PROJECTID"),projectId,QueryConstants.EQUAL));
				
				String accId =  DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
				// The result is written to both session keys even when it is null; only the
				// account-name lookup below is skipped for null.
				req.getSession().setAttribute("WF_ACCOUNTID", accId);
				
				req.getSession().setAttribute("WF_PROJECTREQUEST_ACCOUNTID", accId);
				
				if (accId != null) {
					req.setAttribute("ProjectAccountName", AccountUtil.getInstance().getAccountName(Long.parseLong(accId)));
				}
			}
				
		}
		
		if ("NewProject".equals(submit)) {
			
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			// Technicians are skipped, so their WF_ACCOUNTID stays as the earlier branch or an
			// earlier request left it.
			if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) )
			{
				req.getSession().setAttribute("WF_ACCOUNTID", AccountUtil.getInstance().getRequesterAccount(userID).toString());
			}
			
		}
		return af;
	
	}

}
