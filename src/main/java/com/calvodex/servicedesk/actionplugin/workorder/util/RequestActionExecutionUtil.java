package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request custom triggers (RuleDefinition: name, criteria and actions as JSON, enabled, order) and custom menus
 * (MenuAction). After a request is written, the enabled triggers whose criteria its values meet are selected in their
 * order; each selected trigger is recorded in the request's history (WorkOrderHistory, operation TRIGGER).
 * A criteria is a JSON array of {"field", "condition": "is"|"contains", "value"} (all must hold; none: always).
 */
public class RequestActionExecutionUtil {

	protected RequestActionExecutionUtil() {
	}

	/** The edition's utility (key REQUEST_ACTION_EXECUTION_UTIL). */
	public static RequestActionExecutionUtil getInstance() throws Exception {
		return (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
	}

	/** The trigger of request parameter action_id, as the editor shows it. */
	public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
		Row rule = rule(Long.valueOf(request.getParameter("action_id")));
		if (rule == null) {
			throw new IllegalArgumentException("No such trigger: " + request.getParameter("action_id"));
		}
		return triggerJSON(rule);
	}

	public JSONObject triggerJSON(Row rule) {
		return new JSONObject().put("action_id", rule.getLong("RULEID")).put("name", rule.getString("RULENAME"))
				.put("criteria", new JSONArray(String.valueOf(rule.get("CRITERIA")))).put("actions", new JSONArray(String.valueOf(rule.get("ACTIONS"))))
				.put("is_enabled", rule.getBoolean("ISENABLED")).put("order", rule.get("EXECORDER"));
	}

	public Row rule(Long ruleId) throws Exception {
		return DataAccessUtil.getInstance().get("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleId, QueryConstants.EQUAL))
				.getRow("RuleDefinition");
	}

	/** The module's enabled triggers, in their order (all of them; the site is the edition's to weigh). */
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
		return DataAccessUtil.getInstance().get(constructAndFetchRuleSelectQry(module, null));
	}

	/** The enabled triggers of the module, in their order. */
	public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId) {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		query.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RuleDefinition", "ISENABLED"), true, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition", "EXECORDER"), true));
		return query;
	}

	/** The tables the trigger objects are read from: a cached one is dropped when any of them is written. */
	public List getTableNamesForRuleDefDO() {
		List tables = new ArrayList();
		tables.add("RuleDefinition");
		return tables;
	}

	/** The triggers the request's values meet, in order; each is recorded in the request's history. */
	public List<String> executeActionTriggers(String module, JSONObject request, Long siteId) throws Exception {
		List<String> selected = new ArrayList<>();
		DataObject triggers = getActionTriggerDO(module, siteId);
		if (triggers == null) {
			return selected;
		}
		DataObject history = new DataObject();
		for (Iterator<Row> rules = triggers.getRows("RuleDefinition"); rules.hasNext();) {
			Row rule = rules.next();
			if (meets(new JSONArray(String.valueOf(rule.get("CRITERIA"))), request)) {
				selected.add(rule.getString("RULENAME"));
				Row entry = new Row("WorkOrderHistory");
				entry.set("WORKORDERID", request.getLong("id"));
				entry.set("OPERATION", "TRIGGER");
				entry.set("DESCRIPTION", rule.getString("RULENAME"));
				history.addRow(entry);
			}
		}
		DataAccessUtil.getInstance().add(history);
		return selected;
	}

	private static boolean meets(JSONArray criteria, JSONObject request) {
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject condition = criteria.getJSONObject(i);
			Object value = request.opt(condition.getString("field"));
			String actual = value instanceof JSONObject ? String.valueOf(((JSONObject) value).opt("id")) : String.valueOf(value);
			String wanted = condition.get("value").toString();
			boolean contains = "contains".equals(condition.optString("condition"));
			if (contains ? !actual.toLowerCase().contains(wanted.toLowerCase()) : !actual.equalsIgnoreCase(wanted)) {
				return false;
			}
		}
		return true;
	}

	/** The role picker's entries, {id, text} per role. */
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		JSONArray roles = new JSONArray();
		for (Object role : rolesTable.entrySet()) {
			roles.put(new JSONObject().put("id", ((Map.Entry) role).getKey()).put("text", ((Map.Entry) role).getValue()));
		}
		return roles;
	}

	/** The names of the sites, in the order of their ids. */
	public Vector getSiteVector(Vector vec) throws Exception {
		return DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
	}

	/** The values the criteria picker shows for ids of a criteria code. */
	public Vector getCriteriaValues(Vector vector, int criteria, String module) throws Exception {
		return getValueVectorForCriteria(vector, criteria, module);
	}

	/** The values shown for ids of a criteria code: the ids themselves unless the edition names them. */
	protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception {
		return new Vector(vector);
	}

	/** The menus of the module (MenuAction, MODULE "Request"). */
	protected Criteria getModuleCriteria() {
		return new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", QueryConstants.EQUAL);
	}

	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("MenuAction"));
		query.addSelectColumn(Column.getColumn("MenuAction", "*"));
		query.setCriteria(getModuleCriteria());
		query.addSortColumn(new SortColumn(Column.getColumn("MenuAction", "MENUID"), true));
		return query;
	}

	/** {"menus": [{id, name, type, service_id, is_enabled}, ...]}, each completed by addAccountDetailsToMenu. */
	public JSONObject getAllMenuDetails() throws Exception {
		DataObject menus = DataAccessUtil.getInstance().get(getMenuItemsSelectQuery());
		JSONArray list = new JSONArray();
		for (Iterator<Row> rows = menus.getRows("MenuAction"); rows.hasNext();) {
			Row menu = rows.next();
			JSONObject json = new JSONObject().put("id", menu.getLong("MENUID")).put("name", menu.getString("MENUNAME"))
					.put("type", menu.getString("ACTIONTYPE")).put("service_id", menu.get("SERVICEID")).put("is_enabled", menu.getBoolean("ISENABLED"));
			list.put(addAccountDetailsToMenu(menus, menu, json));
		}
		return new JSONObject().put("menus", list);
	}

	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception {
		return menuJSON;
	}

	/** The enabled menus offered on the request of the service category: those of it and of the request's account. */
	public JSONArray getRequestMenus(Long requestId, Long serviceId) throws Exception {
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		JSONArray menus = getAllMenuDetails().getJSONArray("menus"), offered = new JSONArray();
		for (int i = 0; i < menus.length(); i++) {
			if (isMenuOfService(menus.getJSONObject(i), serviceId, accountId)) {
				offered.put(menus.getJSONObject(i));
			}
		}
		return offered;
	}

	/** A menu is offered on a request when it is enabled and serves no particular service category, or the request's. */
	public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
		Object service = menuDetails.opt("service_id");
		return menuDetails.getBoolean("is_enabled") && (service == null || String.valueOf(service).equals(String.valueOf(serviceId)));
	}
}
