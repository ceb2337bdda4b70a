package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The MSP rules of users in the v3 API: contacts and organisation users. */
public class MSPUserAPIUtil {
	private static final MSPUserAPIUtil INSTANCE = new MSPUserAPIUtil();

	public static MSPUserAPIUtil getInstance() {
		return INSTANCE;
	}

	/** Whether organisation users count as contacts (GlobalConfig MSP/OrganizationUserAsContact; off when absent). */
	public boolean isOrganizationUserAsContact() throws Exception {
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("OrganizationUserAsContact", "MSP"));
	}

	/** The user type of that name (SDUserType), or null. */
	public Long getSDUserTypeID(String typeName) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("SDUserType", "TYPENAME", typeName, "TYPEID");
	}
}
