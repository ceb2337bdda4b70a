package com.adventnet.servicedesk.utils;

/** What is done to a request that billing reacts to. */
public class MSPBillingUtilStub {
	public enum ActionOnWorkOrder {
		REOPEN
	}
}
