package com.calvodex.servicedesk.project_template.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Templates of projects, changes, releases and problems; the edition's class is registered as PROJECTTEMPLATE_UTIL. */
public class ProjectTemplateUtil {

	public static ProjectTemplateUtil getInstance() throws Exception {
		return (ProjectTemplateUtil) ServiceDeskUtil.getUtilClassInstance("PROJECTTEMPLATE_UTIL", null);
	}
}
