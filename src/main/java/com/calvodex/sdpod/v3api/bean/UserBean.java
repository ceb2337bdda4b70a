package com.calvodex.sdpod.v3api.bean;

/** A user or technician record. */
public class UserBean extends EntityBeanObject {
	/** Whether the user can sign in: it has a login name. */
	public boolean isLoginEnabled() {
		return !optString("login_name").isBlank();
	}
}
