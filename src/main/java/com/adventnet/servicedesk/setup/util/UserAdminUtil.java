package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Users as the administration sees them. */
public class UserAdminUtil {
	private static final UserAdminUtil INSTANCE = new UserAdminUtil();

	public static UserAdminUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the user is a requester, i.e. not a technician. */
	public boolean isRequester(Long userId) throws Exception {
		return !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}
}
