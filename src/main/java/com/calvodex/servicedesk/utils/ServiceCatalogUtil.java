package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.DBUtilities;

/** The service catalog: request templates that offer a service. */
public class ServiceCatalogUtil {
	private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();

	public static ServiceCatalogUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the request template is a service (catalog) template. */
	public boolean isCatalogTemplate(Long templateId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getValue("RequestTemplate_List", "TEMPLATEID", templateId, "ISCATALOG"));
	}

	/** Whether the request was raised from a service catalog template. */
	public boolean isServiceRequest(Long requestId) throws Exception {
		Object template = DBUtilities.getInstance().getValue("WorkOrder", "WORKORDERID", requestId, "TEMPLATEID");
		return template != null && isCatalogTemplate((Long) template);
	}
}
