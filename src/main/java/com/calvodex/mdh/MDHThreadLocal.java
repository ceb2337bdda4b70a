package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/** What the current call runs with: its signed-in user and additional flags set for the rest of the call. */
public class MDHThreadLocal {
	private static final ThreadLocal<Long> USER = new ThreadLocal<>();
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<>();
	private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getUserId() {
		return USER.get();
	}

	public static void setUserId(Long userId) {
		USER.set(userId);
	}

	/** The help desk the call works in; null for the one help desk of this program. */
	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpDeskId) {
		HELPDESK.set(helpDeskId);
	}

	/** Whether user checks are skipped for the rest of the call. */
	public static Boolean skipUserValidation() {
		return SKIP_USER_VALIDATION.get();
	}

	public static void setUserSkipValidation(Boolean skip) {
		SKIP_USER_VALIDATION.set(skip);
	}

	/** Whether the call works on the shared (ESM) user directory, as the additional info "isESMDirectory" says. */
	public static boolean isESMDirectory() {
		return "true".equals(getAdditionalInfo("isESMDirectory"));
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
		HELPDESK.remove();
		SKIP_USER_VALIDATION.remove();
		ADDITIONAL_INFO.remove();
	}
}
