/*
 * Stand-in for the maker's web-client framework: only the signed-in caller's web-client account, which is here the
 * signed-in user (the sign-in stand-in, KeySignInFilter, binds it to the call).
 */
package com.adventnet.client.util.web;

import com.calvodex.mdh.MDHThreadLocal;

public class WebClientUtil {

	/** The web-client account of the caller: its user id. */
	public static Long getAccountId() {
		return MDHThreadLocal.getUserId();
	}
}
