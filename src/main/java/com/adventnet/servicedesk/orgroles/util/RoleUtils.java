/*
 * Finds who holds an org role for the entity a requester belongs to. The named entity kind first
 * resolves the requester to an account, site or department id. That id and the role then select
 * OrgRoleUsers rows. Each holder's name, address and department come back as one map per row. The
 * singleton keeps no state.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Org roles (OrgRoles): each held by users (OrgRoleUsers) for an account, a site or a department (ASSOCIATEDENTITY). */
public class RoleUtils {
	private static final RoleUtils INSTANCE = new RoleUtils();

	public static RoleUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * The holders of the role for the requester's account, site or department, as maps of FIRST_NAME, EMAILID and
	 * DEPTNAME; null when the requester has none of that entity.
	 */
	public List<Map<String, Object>> getAssociatedUsers(Long roleId, String roleName, String associatedEntity, Long requesterId) throws Exception {
		// The kind is matched ignoring case, so "Site" and "SITE" both resolve the requester's
		// site; any other kind leaves the id null.
		Long entityId = "account".equalsIgnoreCase(associatedEntity) ? AccountUtil.getInstance().getRequesterAccount(requesterId)
				: "site".equalsIgnoreCase(associatedEntity) ? ServiceDeskUtil.getInstance().getRequesterSite(requesterId)
				: "department".equalsIgnoreCase(associatedEntity) ? DBUtilities.getInstance().getDepartmentOfRequester(requesterId) : null;
		// Null thus covers both an unknown kind and a requester without that entity, unlike an
		// empty list, which means the role has no holders there.
		if (entityId == null) {
			return null;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrgRoleUsers"));
		// The user join is inner, so role rows without an AaaUser drop out.
		query.addJoin(new Join("OrgRoleUsers", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		// The SDUser and department joins are left joins, so a holder without a department still
		// appears, with a null DEPTNAME.
		query.addJoin(new Join("OrgRoleUsers", "SDUser", new String[] {"USERID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDUser", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		// The alias EMAILID is the key the result maps and the column loop below read.
		query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ID", "EMAILID"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		query.setCriteria(new Criteria(Column.getColumn("OrgRoleUsers", "ORGROLEID"), roleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("OrgRoleUsers", "ENTITYID"), entityId, QueryConstants.EQUAL)));
		// Rows become maps with exactly the three keys, in the order the query returns them.
		return SDQueryExecutor.execQuery(query, ds -> {
			List<Map<String, Object>> users = new ArrayList<>();
			while (ds.next()) {
				Map<String, Object> user = new HashMap<>();
				for (String column : new String[] {"FIRST_NAME", "EMAILID", "DEPTNAME"}) {
					user.put(column, ds.getValue(column));
				}
				users.add(user);
			}
			return users;
		});
	}
}
