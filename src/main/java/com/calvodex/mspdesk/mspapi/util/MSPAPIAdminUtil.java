package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Who may see what across accounts in the APIs. */
public class MSPAPIAdminUtil {
	private static final MSPAPIAdminUtil INSTANCE = new MSPAPIAdminUtil();

	public static MSPAPIAdminUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the user sees every account's records: an administrator, or a technician of every account. */
	public boolean canUserViewAll(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)
				|| (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
						&& AccountUtil.getInstance().getUserAccounts(userId).containsAll(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet()));
	}
}
