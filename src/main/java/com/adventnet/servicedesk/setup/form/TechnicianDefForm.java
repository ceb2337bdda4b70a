/*
 * Holds a technician's login name, domain, e-mail and roles as a Struts form bean, whose getters
 * and setters carry the values between the page and the action.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The technician definition form: the technician's sign-in and its roles. */
public class TechnicianDefForm extends ActionForm {
	private String loginName;
	private String domainName;
	private String emailId;
	/**
	 * Starts as an empty array, so getRoles gives no null before setRoles is called.
	 */
	private String[] roles = {};

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String[] getRoles() {
		return roles;
	}

	public void setRoles(String[] roles) {
		this.roles = roles;
	}
}
