package com.calvodex.servicedesk.project.form;

/** The project page's form with the project's account. */
public class MSPProjectForm extends ProjectForm {
	private Long accountId;

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
}
