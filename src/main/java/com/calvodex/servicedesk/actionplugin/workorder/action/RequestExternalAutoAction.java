/*
 * Serves the admin pages for request triggers, the RuleDefinition rows of module Request. Each
 * handler reads servlet parameters and loads rows through rules or
 * RequestActionExecutionUtil.rule. It then writes them with DataAccessUtil and answers with JSON
 * through writeJSON. The list pages instead put the triggers on the request and forward to a view.
 * Saving and deleting also update the trigger's Rule_ActionsAccountMapping rows, removing the old
 * ones by RULE_ID first, and the execution order lives in EXECORDER.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request custom triggers' pages (/RequestExternalAutoAction.do?method=..): save (action_id on edit, name, criteria,
 * actions, accounts ids joined by "#----#"), edit, list (the "triggers" attribute, in order), reorder, enable or disable,
 * delete, the values of a criteria code, a trigger's actions.
 */
public class RequestExternalAutoAction extends Action {
	/** The criteria code of the request's site. */
	public static final int SITE_CRITERIA = 6;

	public ActionForward getAutoActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return list(mapping, request, "listView");
	}

	public ActionForward loadActionListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return list(mapping, request, "listPage");
	}

	public ActionForward organizeActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return list(mapping, request, "organize");
	}

	/**
	 * Builds the "triggers" attribute from every request trigger in EXECORDER order, each as
	 * triggerJSON renders it, then forwards to the named view. A failure, including a criteria or
	 * actions column that is not a JSON array, surfaces as IllegalStateException, since the page
	 * methods calling this declare no checked exception.
	 */
	private ActionForward list(ActionMapping mapping, HttpServletRequest request, String forward) {
		try {
			RequestActionExecutionUtil util = RequestActionExecutionUtil.getInstance();
			JSONArray triggers = new JSONArray();
			for (Iterator<Row> rules = rules(null).getRows("RuleDefinition"); rules.hasNext();) {
				triggers.put(util.triggerJSON(rules.next()));
			}
			request.setAttribute("triggers", triggers);
			return mapping.findForward(forward);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts from the enabled-and-ordered query of constructAndFetchRuleSelectQry and replaces its
	 * criteria, keeping the EXECORDER sort. With null the filter is MODULE = Request alone, so
	 * disabled triggers are included too. A criteria on RULEID replaces the module filter as well.
	 */
	private static DataObject rules(Criteria criteria) throws Exception {
		SelectQueryImpl query = RequestActionExecutionUtil.getInstance().constructAndFetchRuleSelectQry("Request", null);
		query.setCriteria(criteria != null ? criteria : new Criteria(Column.getColumn("RuleDefinition", "MODULE"), "Request", QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * An unknown action_id throws IllegalArgumentException from getAutoActionEditObj rather than
	 * answering with an empty object.
	 */
	public ActionForward editAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return writeJSON(response, RequestActionExecutionUtil.getInstance().getAutoActionEditObj(request));
	}

	public ActionForward saveAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String actionId = request.getParameter("action_id");
		DataObject dobj = new DataObject();
		// Without action_id, or with an id no row has, a new trigger is made instead; with a known
		// id the stored row is edited.
		Row rule = actionId == null ? null : RequestActionExecutionUtil.getInstance().rule(Long.valueOf(actionId));
		if (rule == null) {
			rule = new Row("RuleDefinition");
			rule.set("MODULE", "Request");
			// A new trigger goes last: with three request triggers stored it gets EXECORDER 4. The
			// count includes disabled triggers, since rules(null) does not filter on ISENABLED.
			rule.set("EXECORDER", count(rules(null)) + 1);
			dobj.addRow(rule);
		}
		rule.set("RULENAME", request.getParameter("name"));
		// The criteria and actions texts are parsed and re-serialised, so malformed JSON throws
		// here, before anything is written. An absent parameter stores an empty array.
		rule.set("CRITERIA", new JSONArray(request.getParameter("criteria") == null ? "[]" : request.getParameter("criteria")).toString());
		rule.set("ACTIONS", new JSONArray(request.getParameter("actions") == null ? "[]" : request.getParameter("actions")).toString());
		dobj.updateRow(rule);
		DataAccessUtil.getInstance().update(dobj);
		Long ruleId = rule.getLong("RULEID");
		// The old account links are removed first, so the accounts parameter replaces the whole
		// set; absent or blank leaves the trigger with none.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Rule_ActionsAccountMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL));
		String accounts = request.getParameter("accounts");
		DataObject mappings = new DataObject();
		// "5#----#9" gives two mapping rows, accounts 5 and 9; each piece is trimmed and must
		// parse as a Long. RULEID is read after the write, so a new trigger links to the id the
		// store assigned.
		for (String account : accounts == null || accounts.isBlank() ? new String[0] : accounts.split("#----#")) {
			Row accountMapping = new Row("Rule_ActionsAccountMapping");
			accountMapping.set("RULE_ID", ruleId);
			accountMapping.set("ACCOUNTID", Long.valueOf(account.trim()));
			mappings.addRow(accountMapping);
		}
		DataAccessUtil.getInstance().add(mappings);
		return writeJSON(response, new JSONObject().put("action_id", ruleId));
	}

	private static int count(DataObject dobj) {
		int count = 0;
		for (Iterator<Row> rows = dobj.getRows("RuleDefinition"); rows.hasNext(); rows.next()) {
			count++;
		}
		return count;
	}

	/** order: the triggers' ids, comma-separated, first to last. */
	public ActionForward saveReOrderActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] order = request.getParameter("order").split(",");
		DataObject dobj = rules(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), Arrays.stream(order).map(id -> Long.valueOf(id.trim())).toArray(), QueryConstants.IN));
		for (Iterator<Row> rules = dobj.getRows("RuleDefinition"); rules.hasNext();) {
			Row rule = rules.next();
			// The position in the list plus one becomes EXECORDER: for order "12,7,3" trigger 12
			// gets 1 and trigger 7 gets 2. Only triggers named in order are loaded and renumbered;
			// the others keep their values.
			rule.set("EXECORDER", Arrays.asList(order).indexOf(rule.get("RULEID").toString()) + 1);
			dobj.updateRow(rule);
		}
		DataAccessUtil.getInstance().update(dobj);
		return writeJSON(response, new JSONObject().put("order", new JSONArray(order)));
	}

	public ActionForward enableDisableAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// enable is read with parseBoolean, so only "true" in any case enables; any other value,
		// or none, disables. The answer is the trigger as the list renders it.
		DataObject dobj = rules(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), Long.valueOf(request.getParameter("action_id")), QueryConstants.EQUAL));
		Row rule = dobj.getRow("RuleDefinition");
		rule.set("ISENABLED", Boolean.parseBoolean(request.getParameter("enable")));
		dobj.updateRow(rule);
		DataAccessUtil.getInstance().update(dobj);
		return writeJSON(response, RequestActionExecutionUtil.getInstance().triggerJSON(rule));
	}

	public ActionForward deleteAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long ruleId = Long.valueOf(request.getParameter("action_id"));
			DataObject dobj = rules(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleId, QueryConstants.EQUAL));
			// The trigger row is deleted before its account links; the answer echoes the requested
			// id.
			dobj.deleteRows("RuleDefinition", null);
			DataAccessUtil.getInstance().update(dobj);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Rule_ActionsAccountMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL));
			return writeJSON(response, new JSONObject().put("deleted", ruleId));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** criteria: a criteria code; values: ids, comma-separated. The answer names them in the same order. */
	public ActionForward getAutoActionCritVals(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Code 6 (SITE_CRITERIA) is answered with site names from SDOrganization. Any other code
		// goes to getCriteriaValues, which in the base utility returns the ids unchanged.
		int criteria = Integer.parseInt(request.getParameter("criteria"));
		Vector values = new Vector(Arrays.asList(request.getParameter("values").split(",")));
		RequestActionExecutionUtil util = RequestActionExecutionUtil.getInstance();
		return writeJSON(response, new JSONArray(criteria == SITE_CRITERIA ? util.getSiteVector(values) : util.getCriteriaValues(values, criteria, "Request")));
	}

	/**
	 * Answers only the "actions" array of the trigger's editor object, so the same action_id rules
	 * as editAutoAction apply.
	 */
	public ActionForward getTriggerActionData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return writeJSON(response, RequestActionExecutionUtil.getInstance().getAutoActionEditObj(request).getJSONArray("actions"));
	}
}
