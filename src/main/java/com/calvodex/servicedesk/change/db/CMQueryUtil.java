/*
 * Reads the rows of the ChangeRoleDefinition table through the one instance returned by
 * getInstance, and returns each role id with its name.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Queries of the change module. */
public class CMQueryUtil {
	private static final CMQueryUtil INSTANCE = new CMQueryUtil();

	public static CMQueryUtil getInstance() {
		return INSTANCE;
	}

	/** The change roles (ChangeRoleDefinition) by id, with their names. */
	public Map<Long, String> getRoleIdVsDisplayName() throws Exception {
		// A LinkedHashMap keeps the roles in the order the rows come back; a repeated ROLEID keeps
		// the last name read.
		Map<Long, String> roles = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("ChangeRoleDefinition", null).getRows("ChangeRoleDefinition");
		while (rows.hasNext()) {
			Row role = rows.next();
			roles.put(role.getLong("ROLEID"), role.getString("NAME"));
		}
		return roles;
	}
}
