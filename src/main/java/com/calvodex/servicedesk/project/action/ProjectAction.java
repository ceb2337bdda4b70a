package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The project page (/Project.do), by its submitaction: AddNew stores the submitted form as a new project, ViewProject
 * reads the project "projectid", NewProject shows an empty form. The form is put on the request as "ProjectForm" and the
 * "view" forward shows it.
 */
public class ProjectAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String submit = request.getParameter("submitaction");
		ProjectUtil projectUtil = ProjectUtil.getInstance();
		ProjectForm projectForm = null;
		if ("AddNew".equals(submit)) {
			projectForm = projectUtil.addProjectToDB((ProjectForm) form, new SDRequestWrapper(request));
		} else if ("ViewProject".equals(submit)) {
			projectForm = projectUtil.getProjectForm(((ProjectForm) form).getProjectid());
			if (projectForm == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return null;
			}
		} else if ("NewProject".equals(submit)) {
			projectForm = projectUtil.getProjectForm();
		}
		request.setAttribute("ProjectForm", projectForm);
		return mapping.findForward("view");
	}
}
