package com.calvodex.servicedesk.workorder.approval.util;

/** What the approval flow reads of a request. */
public class RequestDetailsBean {
	private final Long templateId;

	public RequestDetailsBean(Long templateId) {
		this.templateId = templateId;
	}

	public Long getTemplateId() {
		return templateId;
	}
}
