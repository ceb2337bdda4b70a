package com.adventnet.servicedesk.setup.util;

/** The MSP edition's view of the integration server. */
public class MSPDCCommonUtil {
	private static final MSPDCCommonUtil INSTANCE = new MSPDCCommonUtil();

	public static MSPDCCommonUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the integration server's build is one the integration works with. */
	public boolean isCompatable() throws Exception {
		return DCCommonUtil.getInstance().isCompatibleBuild();
	}
}
