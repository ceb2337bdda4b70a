package com.adventnet.mspdesk.servlet;

import java.util.HashMap;

/** Values one MSP step hands to the code it calls on the same thread, until remove(). */
public class MSPCustomThreadLocal {
	private static final ThreadLocal<HashMap<String, String>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static void set(String key, String value) {
		VALUES.get().put(key, value);
	}

	public static String get(String key) {
		return VALUES.get().get(key);
	}

	/** Forgets every value. */
	public static void remove() {
		VALUES.remove();
	}
}
