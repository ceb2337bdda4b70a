package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;

/** Hands the MSP edition's utilities to the core. */
public class MSPFactory {

	public static MSPDeskUtil getMSPDeskUtil() {
		return MSPDeskUtil.getInstance();
	}
}
