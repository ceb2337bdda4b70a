package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;

import javax.servlet.http.HttpServletRequest;
import java.io.InputStream;
import java.util.Properties;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The service desk's general answers: the current user, its roles, and the edition's licence. */
public class ServiceDeskUtil {
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The signed-in user of the current call, or null. */
	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	/** The user of the v3 API call on the thread; the signed-in user when there is none. */
	public Long getUserIdFromAPIContext() {
		Long userId = APIContext.getLoggedInUserId();
		return userId != null ? userId : getUserId();
	}

	/** Whether the user of the v3 API call has the role. */
	public boolean isUserContainsRoleInAPIContext(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserIdFromAPIContext());
	}

	public boolean isSystemUserInAPI() throws Exception {
		return getSystemUser().equals(getUserIdFromAPIContext());
	}

	/** Whether the user is a technician: technicians hold roles, requesters none. */
	public boolean isTechnicianCheck(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query).containsTable("AaaUserRole");
	}

	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	/** The user of that name, or null. */
	public Long getUserIdForName(String name) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUser", "USER_ID");
	}

	/** The requester's site (SDUser.SITEID), or null. */
	public Long getRequesterSite(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("SDUser", "SITEID");
	}

	/** The site of that name, in any account, or null. */
	public Long getSiteId(String siteName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AccountSiteMapping", "SITEID");
	}

	/** The utility registered under the key (util-classes.properties), as its class's getInstance() hands it out. */
	public static Object getUtilClassInstance(String key, Object arg) throws Exception {
		Properties registry = new Properties();
		try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/util-classes.properties")) {
			registry.load(in);
		}
		return Class.forName(registry.getProperty(key)).getMethod("getInstance").invoke(null);
	}

	/** The user that the program's own work runs as (AaaUser "System"). */
	public Long getSystemUser() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUser", "USER_ID");
	}

	/** No licence is installed with this program, and none can be: the edition checks answer unlicensed. */
	public static boolean isMSPLicense() {
		return false;
	}

	public static boolean isSCPLicense() {
		return false;
	}

	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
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

	/** The sites of the user's accounts, by id, with their names. */
	public Map<Long, String> getUserSites(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),
				AccountUtil.getInstance().getUserAccounts(userId).toArray(), QueryConstants.IN));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Map<Long, String> sites = new LinkedHashMap<>();
		Iterator<Row> rows = dobj.getRows("SDOrganization");
		while (rows.hasNext()) {
			Row site = rows.next();
			sites.put(site.getLong("ORG_ID"), site.getString("NAME"));
		}
		return sites;
	}

	/** The value of a GlobalConfig parameter, or null. */
	public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(query).getFirstValue("GlobalConfig", "PARAMVALUE");
	}

	/** The user's preference of that key (UserPreference), or null. */
	public String getUserPreference(long webAccountId, String key) throws Exception {
		Row row = preference(webAccountId, key).getRow("UserPreference");
		return row == null ? null : row.getString("PREFVALUE");
	}

	/** Keeps the user's preference of that key. */
	public void setUserPreference(long webAccountId, String key, String value) throws Exception {
		DataObject dobj = preference(webAccountId, key);
		Row row = dobj.getRow("UserPreference");
		if (row == null) {
			row = new Row("UserPreference");
			row.set("WEBACCOUNTID", webAccountId);
			row.set("PREFKEY", key);
			dobj.addRow(row);
		}
		row.set("PREFVALUE", value);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	private static DataObject preference(long webAccountId, String key) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserPreference"));
		query.addSelectColumn(Column.getColumn("UserPreference", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserPreference", "WEBACCOUNTID"), webAccountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The technicians given access to all sites (SDTechAllSites), by id with their names. */
	public Map<Long, String> getSDAllAccessTechnicians(Object unused) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDTechAllSites", new String[] {"USER_ID"}, new String[] {"TECHNICIANID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Map<Long, String> technicians = new LinkedHashMap<>();
		DataAccessUtil.getInstance().get(query).getRows("AaaUser").forEachRemaining(user -> technicians.put(user.getLong("USER_ID"), user.getString("FIRST_NAME")));
		return technicians;
	}

	/** Modules are enabled by the licence; none is installed, so none is. */
	public boolean isModuleEnabled(String module) {
		return false;
	}

	/** A GlobalConfig parameter read as true/false (false when absent). */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		return Boolean.parseBoolean(String.valueOf(getGlobalConfigParamValue(category, parameter)));
	}

	/** Sets a GlobalConfig parameter, adding it when absent. */
	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Row row = dobj.getRow("GlobalConfig");
		if (row == null) {
			row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			dobj.addRow(row);
		}
		row.set("PARAMVALUE", value);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	/** The scheme the server is called with ("http" outside a call). */
	public String getScheme() {
		Object request = MSPThreadLocal.get().get("15");
		return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getScheme() : "http";
	}

	/** The host and port the server is called at ("localhost" outside a call). */
	public String getSDWebUrl() {
		Object request = MSPThreadLocal.get().get("15");
		if (!(request instanceof HttpServletRequest)) {
			return "localhost";
		}
		HttpServletRequest call = (HttpServletRequest) request;
		return call.getServerName() + ":" + call.getServerPort();
	}
}
