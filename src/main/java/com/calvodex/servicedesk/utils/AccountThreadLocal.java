package com.calvodex.servicedesk.utils;

/** The account the current call works in, when one is chosen. */
public class AccountThreadLocal {
	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

	public static Long getAccountId() {
		return ACCOUNT.get();
	}

	/** Sets the call's account; null forgets it. */
	public static void setAccountId(Long accountId) {
		if (accountId == null) {
			ACCOUNT.remove();
		} else {
			ACCOUNT.set(accountId);
		}
	}
}
