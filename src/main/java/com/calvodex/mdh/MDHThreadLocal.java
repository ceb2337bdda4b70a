package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/** What the current call runs with: its signed-in user and additional flags set for the rest of the call. */
public class MDHThreadLocal {
	private static final ThreadLocal<Long> USER = new ThreadLocal<>();
	private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getUserId() {
		return USER.get();
	}

	public static void setUserId(Long userId) {
		USER.set(userId);
	}

	public static void setAdditionalInfo(String key, String value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static String getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	/** Forgets everything the call set. */
	public static void clear() {
		USER.remove();
		ADDITIONAL_INFO.remove();
	}
}
