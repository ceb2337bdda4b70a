package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.mspdesk.util.MSPDeskUtil;

/** Configuration items of accounts. Each asset is its own configuration item here, under the same id. */
public class MSPCMDBUtil {
	private static final MSPCMDBUtil INSTANCE = new MSPCMDBUtil();

	public static MSPCMDBUtil getInstance() {
		return INSTANCE;
	}

	/** The account of the configuration item: its asset's. */
	public Long getCIAccountId(Long ciId) throws Exception {
		return MSPDeskUtil.getInstance().getAssetAccountID(ciId);
	}
}
