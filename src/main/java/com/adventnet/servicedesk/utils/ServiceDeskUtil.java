package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** The service desk's general answers: the current user, its roles, and the edition's licence. */
public class ServiceDeskUtil {
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
	private static final ThreadLocal<Long> CURRENT_USER = new ThreadLocal<>();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The signed-in user of the current call, or null. */
	public Long getUserId() {
		return CURRENT_USER.get();
	}

	/** Binds the signed-in user to the current call; null unbinds it. */
	public void setUserId(Long userId) {
		if (userId == null) {
			CURRENT_USER.remove();
		} else {
			CURRENT_USER.set(userId);
		}
	}

	/** No licence is installed with this program, and none can be: the edition checks answer unlicensed. */
	public static boolean isMSPLicense() {
		return false;
	}

	public static boolean isSCPLicense() {
		return false;
	}

	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(query).containsTable("AaaUserRole");
	}
}
