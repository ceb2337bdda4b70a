/*
 * Serves the admin pages for request custom menus, the MenuAction rows of module Request, and the
 * lookup of menus offered on one request. Menu rows are written through DataAccessUtil. The link
 * tables MenuActionAccountMapping and MenuActionTemplateMapping are rewritten wholesale by
 * replace, and MenuActionRoleMapping is cleared only on delete. Reads go through
 * RequestActionExecutionUtil.getAllMenuDetails, so the list, the editor and the per-request lookup
 * all see the same JSON form of a menu. Handlers that declare no checked exception wrap failures
 * in IllegalStateException.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request custom menus' pages (/RequestExternalMenuAction.do?method=..): save (menu_id on edit, name, type, accountid,
 * service_id), edit, list (the "menus" attribute), enable or disable, delete, the menu's templates and roles, and the
 * menus offered on a request (getRequestMenus&workorderId=).
 */
public class RequestExternalMenuAction extends Action {

	public ActionForward getMenuActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return list(mapping, request, "listView");
	}

	public ActionForward loadMenuListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return list(mapping, request, "listPage");
	}

	/**
	 * The same "menus" array serves both list views; only the forward name differs.
	 */
	private ActionForward list(ActionMapping mapping, HttpServletRequest request, String forward) {
		try {
			request.setAttribute("menus", RequestActionExecutionUtil.getInstance().getAllMenuDetails().getJSONArray("menus"));
			return mapping.findForward(forward);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Scans every menu of the module for one whose id, as text, equals menu_id. If none matches,
	 * the handler answers 404 and returns no forward.
	 */
	public ActionForward editMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray menus = RequestActionExecutionUtil.getInstance().getAllMenuDetails().getJSONArray("menus");
		for (int i = 0; i < menus.length(); i++) {
			if (request.getParameter("menu_id").equals(menus.getJSONObject(i).get("id").toString())) {
				return writeJSON(response, menus.getJSONObject(i));
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return null;
	}

	public ActionForward saveMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String menuId = request.getParameter("menu_id");
		// With menu_id, the stored row is loaded; when that id has no row, getRow yields null and
		// a new menu is built as if no id was given.
		DataObject dobj = menuId == null ? new DataObject() : rows("MenuAction", Long.valueOf(menuId));
		Row menu = dobj.getRow("MenuAction");
		if (menu == null) {
			menu = new Row("MenuAction");
			menu.set("MODULE", "Request");
			dobj.addRow(menu);
		}
		menu.set("MENUNAME", request.getParameter("name"));
		// type defaults to "Webhook". An absent service_id stores null, which isMenuOfService
		// reads as a menu for every service category.
		menu.set("ACTIONTYPE", request.getParameter("type") == null ? "Webhook" : request.getParameter("type"));
		menu.set("SERVICEID", request.getParameter("service_id") == null ? null : Long.valueOf(request.getParameter("service_id")));
		dobj.updateRow(menu);
		DataAccessUtil.getInstance().update(dobj);
		// MENUID is read after the write, so a new menu links to the id the store assigned. At
		// most one account is linked, and a blank or absent accountid removes the menu's account
		// link.
		Long id = menu.getLong("MENUID");
		String accountId = request.getParameter("accountid");
		replace("MenuActionAccountMapping", "ACCOUNTID", id, accountId == null || accountId.isBlank() ? List.of() : List.of(accountId));
		return writeJSON(response, new JSONObject().put("menu_id", id));
	}

	/**
	 * Loads every row of the table with the given MENUID, so it serves both the menu table and
	 * each link table keyed by MENUID.
	 */
	private static DataObject rows(String table, Long menuId) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "MENUID"), menuId, QueryConstants.EQUAL));
	}

	/** The menu's rows of the link table become one per value. */
	private static void replace(String table, String column, Long menuId, List<String> values) throws Exception {
		// Deleting first makes the call a replacement: values "4,9" for menu 7 leave exactly the
		// rows (7,4) and (7,9), and an empty list leaves none. Each value is trimmed and parsed as
		// a Long.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, "MENUID"), menuId, QueryConstants.EQUAL));
		DataObject links = new DataObject();
		for (String value : values) {
			Row link = new Row(table);
			link.set("MENUID", menuId);
			link.set(column, Long.valueOf(value.trim()));
			links.addRow(link);
		}
		DataAccessUtil.getInstance().add(links);
	}

	public ActionForward enableDisableMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		DataObject dobj = rows("MenuAction", Long.valueOf(request.getParameter("menu_id")));
		Row menu = dobj.getRow("MenuAction");
		// Only "true", in any case, enables; any other value or none disables. The answer reads
		// ISENABLED back from the row just set.
		menu.set("ISENABLED", Boolean.parseBoolean(request.getParameter("enable")));
		dobj.updateRow(menu);
		DataAccessUtil.getInstance().update(dobj);
		return writeJSON(response, new JSONObject().put("menu_id", menu.get("MENUID")).put("is_enabled", menu.getBoolean("ISENABLED")));
	}

	public ActionForward deleteMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long menuId = Long.valueOf(request.getParameter("menu_id"));
			// The link tables are cleared before the menu row itself, all by the same MENUID.
			for (String table : new String[] {"MenuActionAccountMapping", "MenuActionTemplateMapping", "MenuActionRoleMapping", "MenuAction"}) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, "MENUID"), menuId, QueryConstants.EQUAL));
			}
			return writeJSON(response, new JSONObject().put("deleted", menuId));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request templates, {id, text, selected} where selected tells whether the menu serves it. */
	public ActionForward getTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			List<Object> chosen = new ArrayList<>();
			// Collects the ids of the templates the menu already serves. The contains check below
			// compares them with equals against the template list's TEMPLATEID values.
			rows("MenuActionTemplateMapping", Long.valueOf(request.getParameter("menu_id"))).getRows("MenuActionTemplateMapping")
					.forEachRemaining(row -> chosen.add(row.get("TEMPLATEID")));
			JSONArray templates = new JSONArray();
			// Every request template is listed, served or not, so the picker can also show the
			// unselected ones.
			DataAccessUtil.getInstance().get("RequestTemplate_List", null).getRows("RequestTemplate_List").forEachRemaining(row -> templates.put(new JSONObject()
					.put("id", row.get("TEMPLATEID")).put("text", row.get("TEMPLATENAME")).put("selected", chosen.contains(row.get("TEMPLATEID")))));
			return writeJSON(response, templates);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** templates: the ids of the templates the menu serves, comma-separated. */
	public ActionForward updateTemplateForMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String templates = request.getParameter("templates");
			// templates "4,9" makes the menu serve exactly templates 4 and 9, and blank clears
			// them. The answer is getTemplates' list, read after the write, so it shows the new
			// selection.
			replace("MenuActionTemplateMapping", "TEMPLATEID", Long.valueOf(request.getParameter("menu_id")),
					templates == null || templates.isBlank() ? List.of() : Arrays.asList(templates.split(",")));
			return getTemplates(mapping, form, request, response);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The roles a menu may be given, [{id, text}]. */
	public ActionForward getMenuRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Map<Long, String> roles = new LinkedHashMap<>();
			// LinkedHashMap keeps the AaaRole rows' order. A repeated ROLE_ID keeps its first
			// position but takes the last name.
			DataAccessUtil.getInstance().get("AaaRole", null).getRows("AaaRole").forEachRemaining(row -> roles.put(row.getLong("ROLE_ID"), row.getString("NAME")));
			return writeJSON(response, RequestActionExecutionUtil.getInstance().getRolesJSONArray(roles));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The enabled menus offered on the request workorderId: those of its service category and account. */
	public ActionForward getRequestMenus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// An unknown workorderId answers 404 before any menu is read.
		Long requestId = Long.valueOf(request.getParameter("workorderId"));
		Row workOrder = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL))
				.getRow("WorkOrder");
		if (workOrder == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		// The request's SERVICEID picks the menus. With the base isMenuOfService these are the
		// enabled ones whose service_id is absent or equal: a request of service 14 gets the menus
		// for 14 and those with no service. A request with no SERVICEID gets only the menus with
		// no service.
		return writeJSON(response, RequestActionExecutionUtil.getInstance().getRequestMenus(requestId, workOrder.getLong("SERVICEID")));
	}
}
