/*
 * A Struts form bean holding a project's id, title and description; ProjectUtil reaches title and
 * description by reflection on their get and set names, so renaming those accessors breaks its
 * column mapping.
 */
package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;

/** The project page's form. */
public class ProjectForm extends ActionForm {
	private Long projectid;
	private String title;
	private String description;

	public Long getProjectid() {
		return projectid;
	}

	public void setProjectid(Long projectid) {
		this.projectid = projectid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
