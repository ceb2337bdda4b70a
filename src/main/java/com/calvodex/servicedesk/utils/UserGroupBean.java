package com.calvodex.servicedesk.utils;

/** A user group and the account it belongs to. */
public class UserGroupBean {
	private final String userGroupName;
	private final String accountName;

	public UserGroupBean(String userGroupName, String accountName) {
		this.userGroupName = userGroupName;
		this.accountName = accountName;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public String getAccountName() {
		return accountName;
	}
}
