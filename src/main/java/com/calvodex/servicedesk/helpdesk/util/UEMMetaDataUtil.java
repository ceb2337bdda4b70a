package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

import java.util.Map;

/** Facts about the integration server. */
public class UEMMetaDataUtil {

	/** The integration server's build number, as the server answers it. */
	public static int getBuildNumber() throws Exception {
		DCCommonUtil dc = DCCommonUtil.getInstance();
		String url = dc.addRequestParameter(dc.addRequestParameter("/DCRequestServlet", "action", "getBuildNumber"), "apiKey", dc.getDCApiKey());
		return Integer.parseInt(dc.fetchRemoteResponse(url, Map.of("Authorization", dc.getDCApiKey()), null, "GET").trim());
	}
}
