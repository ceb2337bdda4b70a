package com.calvodex.servicedesk.utils;

/** The account the current call works in (set at sign-in from the caller's choice); null or 0 for none. */
public class AccountThreadLocal {
	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

	public static Long getAccountId() {
		return ACCOUNT.get();
	}

	public static void setAccountId(Long accountId) {
		if (accountId == null) {
			ACCOUNT.remove();
		} else {
			ACCOUNT.set(accountId);
		}
	}
}
