package com.calvodex.mspdesk.mspapi.util;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The legacy API's named operations handed to the base executor as they are, and its way of refusing a call. */
public class MSPAPIUtil {
	private static final MSPAPIUtil INSTANCE = new MSPAPIUtil();
	private static final Logger LOGGER = Logger.getLogger(MSPAPIUtil.class.getName());
	public static final Collection<String> supportedSDPOperations = List.of("ADD_REQUEST", "GET_REQUESTS");

	public static MSPAPIUtil getInstance() {
		return INSTANCE;
	}

	/** Logs the message and refuses the call with it: always throws. */
	public void logAndThrowAPIException(Level level, String message) throws SDPAPIException {
		LOGGER.log(level, message);
		throw new SDPAPIException(message);
	}
}
