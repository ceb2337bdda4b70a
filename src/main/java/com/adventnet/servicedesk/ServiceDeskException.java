package com.adventnet.servicedesk;

/** A failure of a service desk operation that the page reports to the user. */
public class ServiceDeskException extends Exception {
	public ServiceDeskException(String message) {
		super(message);
	}
}
