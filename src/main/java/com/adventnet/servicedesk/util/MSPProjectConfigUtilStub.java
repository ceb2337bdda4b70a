package com.adventnet.servicedesk.util;

/** What the core asks of the MSP edition's project settings. */
public interface MSPProjectConfigUtilStub {
	/** The account the project is mapped to, or null. */
	Long getProjectAccountID(Long projectId) throws Exception;
}
