package com.calvodex.servicedesk.project.config;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The settings project pages are built with; the edition's class is registered as PROJECTCONFIG_UTIL. */
public class ProjectConfigUtil {

	public static ProjectConfigUtil getInstance() throws Exception {
		return (ProjectConfigUtil) ServiceDeskUtil.getUtilClassInstance("PROJECTCONFIG_UTIL", null);
	}
}
