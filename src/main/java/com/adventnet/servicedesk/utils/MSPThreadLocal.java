package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/** Values of the current call by key: "1" is the account id (as text) the call works in. */
public class MSPThreadLocal {
	private static final ThreadLocal<HashMap> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static HashMap get() {
		return VALUES.get();
	}

	public static void set(HashMap values) {
		VALUES.set(values);
	}

	/** The account the call works in; 0 when none is chosen (or all are). */
	public static Long getAccountId() {
		Object accountId = VALUES.get().get("1");
		return accountId == null ? 0L : Long.valueOf(accountId.toString());
	}

	/** Forgets the call's values. */
	public static void clear() {
		VALUES.remove();
	}
}
