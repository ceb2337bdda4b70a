package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/** The MSP values of the current call, by key; "1" holds the current account id as text ("0": none). */
public class MSPThreadLocal {
	private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static HashMap<String, Object> get() {
		return VALUES.get();
	}

	public static void set(HashMap<String, Object> values) {
		if (values == null) {
			VALUES.remove();
		} else {
			VALUES.set(values);
		}
	}

	/** The current account, or null; a value that is not a number throws NumberFormatException. */
	public static Long getAccountId() {
		Object account = get().get("1");
		return account == null ? null : Long.valueOf(account.toString());
	}
}
