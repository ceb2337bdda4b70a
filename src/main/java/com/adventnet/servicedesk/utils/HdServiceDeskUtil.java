package com.adventnet.servicedesk.utils;

/** Help desk settings with a default. */
public class HdServiceDeskUtil {
	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The on/off setting (GlobalConfig "DefaultConfig"), false unless set to true. */
	public Object getDefaultConfigValue(String key) throws Exception {
		return Boolean.valueOf(String.valueOf(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("DefaultConfig", key)));
	}
}
