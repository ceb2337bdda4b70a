package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The project permissions of the signed-in user. */
public class MSPProjectPermissionUtil {
	private static final MSPProjectPermissionUtil INSTANCE = new MSPProjectPermissionUtil();

	public static MSPProjectPermissionUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the user may view every project: an administrator, or a holder of the ViewAllProjects role. */
	public boolean checkAccessForViewAllProjects() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAllProjects");
	}
}
