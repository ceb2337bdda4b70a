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
	/** Whether a conversation's CC users are notified as its TO (GlobalConfig Notification/IS_NOTIFY_CC_USERS_ENABLED). */
	public static boolean IS_NOTIFY_CC_USERS_ENABLED = false;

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

	/** "Technician" for a member of the help desk crew (HelpDeskCrew), else "Requester". */
	public String getUserType(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		query.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		query.setCriteria(new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query).containsTable("HelpDeskCrew") ? "Technician" : "Requester";
	}

	/** Whether the current v3 API call runs as the system user. */
	public boolean isSystemUserInAPI() throws Exception {
		return getSystemUser().equals(getUserIdFromAPIContext());
	}

	/** Whether the current v3 API call is made by a technician. */
	public boolean isTechnicianInAPIContext() throws Exception {
		return getUserIdFromAPIContext() != null && isTechnicianCheck(getUserIdFromAPIContext());
	}

	/** Whether the user is a technician: a member of the help desk crew. */
	public boolean isTechnicianCheck(Long userId) throws Exception {
		return "Technician".equals(getUserType(userId));
	}

	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	/** The user of that name, or null. */
	public Long getUserIdForName(String name) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false), "USER_ID");
	}

	/** The requester's site (SDUser.SITEID), or null. */
	public Long getRequesterSite(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("SDUser", "USERID", userId, "SITEID");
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
		return utilClass(key).getMethod("getInstance").invoke(null);
	}

	/** The class registered under the key in util-classes.properties. */
	private static Class<?> utilClass(String key) throws Exception {
		Properties registry = new Properties();
		try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/util-classes.properties")) {
			registry.load(in);
		}
		return Class.forName(registry.getProperty(key));
	}

	/** The user that the program's own work runs as (AaaUser "System"). */
	public Long getSystemUser() throws Exception {
		return (Long) DBUtilities.getInstance().getValue("AaaUser", "FIRST_NAME", "System", "USER_ID");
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
		return DBUtilities.getInstance().getValue("GlobalConfig", "CATEGORY", category, "PARAMVALUE", "PARAMETER", parameter);
	}

	/** A setting: the Java system property, else the environment variable, else the default. */
	public static String getSetting(String property, String variable, String defaultValue) {
		String value = System.getProperty(property, System.getenv(variable));
		return value == null || value.isBlank() ? defaultValue : value;
	}

	/** A new instance of the utility class registered under the key, for classes that keep no instance of their own. */
	public static Object newUtilClassInstance(String key) throws Exception {
		java.lang.reflect.Constructor<?> constructor = utilClass(key).getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** The user's site (SDUser.SITEID), or null. */
	public Long getUserSite(Long userId) throws Exception {
		return getRequesterSite(userId);
	}

	/** "Technician" or "Requester": the kind of the user of the current call. */
	public String getUserType() throws Exception {
		return getUserType(getUserIdFromAPIContext());
	}

	/** Whether the GlobalConfig parameter is set to true. */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		return Boolean.parseBoolean(String.valueOf(getGlobalConfigParamValue(category, parameter)));
	}

	/** The user's department (SDUser.DEPTID), or null. */
	public Long getUserDeptID(Long userId) throws Exception {
		return DBUtilities.getInstance().getDepartmentOfRequester(userId);
	}

	/** Sets a GlobalConfig parameter, adding it when absent. */
	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
		Criteria of = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		DataObject config = DataAccessUtil.getInstance().get("GlobalConfig", of);
		Row row = config.containsTable("GlobalConfig") ? config.getRow("GlobalConfig") : new Row("GlobalConfig");
		row.set("CATEGORY", category);
		row.set("PARAMETER", parameter);
		row.set("PARAMVALUE", value);
		if (config.containsTable("GlobalConfig")) {
			config.updateRow(row);
			DataAccessUtil.getInstance().update(config);
		} else {
			config.addRow(row);
			DataAccessUtil.getInstance().add(config);
		}
	}

	/** The server's home folder, ending with a separator (setting sdp.home / SDP_HOME, default the working folder). */
	public String getServerHomeDir() {
		String home = getSetting("sdp.home", "SDP_HOME", ".");
		return home.endsWith(java.io.File.separator) ? home : home + java.io.File.separator;
	}

	/** Adds an entry to the system log (SystemLog): the module and operation, the record it concerns and the message. */
	public void populateSystemLog(String module, String operation, String reference, String message, int type, int level) throws Exception {
		DataObject log = new DataObject();
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("OPERATION", operation);
		row.set("REFERENCE", reference);
		row.set("MESSAGE", message);
		row.set("LOGTIME", System.currentTimeMillis());
		log.addRow(row);
		DataAccessUtil.getInstance().add(log);
	}

	/** Whether requesters sign off requests (GlobalConfig Request / ENDUSER_SIGNOFF, off when absent). */
	public boolean isSignoffEnabled() throws Exception {
		return getGlobalConfigParamValueAsBooleanLiteral("Request", "ENDUSER_SIGNOFF");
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
			row.set("USERID", webAccountId);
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
		query.setCriteria(new Criteria(Column.getColumn("UserPreference", "USERID"), webAccountId, QueryConstants.EQUAL)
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

	/** The signed-in user of the page call. */
	public Long getLoggedInUserID(HttpServletRequest request) {
		return getUserId();
	}

	/** The signed-in user's preference (UserPreference), or null. */
	public String getUserPreference(HttpServletRequest request, String key) throws Exception {
		return getUserPreference(getLoggedInUserID(request), key);
	}

	/** Stores the signed-in user's preference, adding it when absent. */
	public void setUserPreference(HttpServletRequest request, String key, String value) throws Exception {
		setUserPreference(getLoggedInUserID(request), key, value);
	}

	/** Adds a message to the page's success messages (request attribute "successMessages"). */
	public static void addSuccessMessage(HttpServletRequest request, String message) {
		addMessage(request, "successMessages", message, false);
	}

	/** Adds a message to the failure messages: kept in the session (shown by the next page too) when asked, else on the request. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean keepInSession) {
		addMessage(request, "failureMessages", message, keepInSession);
	}

	@SuppressWarnings("unchecked")
	private static void addMessage(HttpServletRequest request, String name, String message, boolean inSession) {
		Object held = inSession ? request.getSession().getAttribute(name) : request.getAttribute(name);
		java.util.List<String> messages = held == null ? new java.util.ArrayList<>() : (java.util.List<String>) held;
		messages.add(message);
		if (inSession) {
			request.getSession().setAttribute(name, messages);
		} else {
			request.setAttribute(name, messages);
		}
	}

	/** The time as the user reads dates ("dd MMM yyyy, HH:mm"); the default text for no time (0 or less). */
	public static String getDateAsString(Long userId, long time, String defaultText) {
		return time <= 0 ? defaultText : new java.text.SimpleDateFormat("dd MMM yyyy, HH:mm").format(new java.util.Date(time));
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
