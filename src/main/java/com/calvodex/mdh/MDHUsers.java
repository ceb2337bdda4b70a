package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The users of the help desks. */
public class MDHUsers {
	private static final MDHUsers INSTANCE = new MDHUsers();

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	/** Whether the user signs in to the requester portal: a requester, not a member of the help desk crew. */
	public boolean isPortalUser(Long userId) throws Exception {
		return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}
}
