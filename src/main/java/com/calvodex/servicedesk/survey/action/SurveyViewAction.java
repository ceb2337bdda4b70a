/*
 * Each page handler parses its request parameters (often a JSON string), hands them to a public
 * method that reads or writes survey tables through DataAccessUtil, and then either writes a JSON
 * answer with writeJSON or forwards to a named page. Adding surveys and templates goes through one
 * row-insert helper, and loading and updating go through one row-lookup helper. The report chart
 * and the response view share one query builder, so both see the same set of responses. Rules are
 * delegated to the edition's CommonRuleUtil, and settings are written to the global configuration.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.CommonRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The survey pages (/SurveyView.do?method=..): add a survey (surveyData) or template (templateData), load a template,
 * update a survey (surveyId, surveyData, status: 1 starts it), the report chart and response view (reportData: techIDs,
 * surveyId, globalReport, account_data), the survey's rule (saveSurveyRule, getSurveyRule) and settings.
 */
public class SurveyViewAction extends Action {

	public SurveyViewAction() throws Exception {
	}

	public ActionForward addSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return writeJSON(response, new JSONObject().put("survey_id", addSurvey(new JSONObject(request.getParameter("surveyData")))));
	}

	/**
	 * A new survey always starts with STATUSID 0; a missing "name" is stored as an empty string,
	 * because optString falls back to "".
	 */
	public Long addSurvey(JSONObject surveyObj) throws Exception {
		return insert("SurveyDefinition", "SURVEYID", "SURVEYNAME", surveyObj.optString("name"), "STATUSID", 0L);
	}

	/**
	 * Builds a one-row DataObject with just the name and one other column, adds it, then reads the
	 * id column back from that same row, which is the value the add methods answer.
	 */
	private static Long insert(String table, String idColumn, String nameColumn, Object name, String column, Object value) throws Exception {
		DataObject dobj = new DataObject();
		Row row = new Row(table);
		row.set(nameColumn, name);
		row.set(column, value);
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row.getLong(idColumn);
	}

	public ActionForward addTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return writeJSON(response, new JSONObject().put("template_id", addTemplate(new JSONObject(request.getParameter("templateData")))));
	}

	public Long addTemplate(JSONObject templateObj) throws Exception {
		// Unlike the name, an absent group_id is stored as null, because of the explicit null
		// default.
		return insert("SurveyTemplate", "TEMPLATEID", "TEMPLATENAME", templateObj.optString("name"), "GROUP_ID", templateObj.optString("group_id", null));
	}

	public ActionForward loadTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return writeJSON(response, loadTemplate(Long.valueOf(request.getParameter("templateId"))));
	}

	/**
	 * A template id that matches no row raises IllegalArgumentException rather than answering an
	 * empty object.
	 */
	public JSONObject loadTemplate(Long tempID) throws Exception {
		Row template = row("SurveyTemplate", "TEMPLATEID", tempID).getRow("SurveyTemplate");
		if (template == null) {
			throw new IllegalArgumentException("No such survey template: " + tempID);
		}
		return new JSONObject().put("template_id", tempID).put("name", template.get("TEMPLATENAME")).put("group_id", template.get("GROUP_ID"));
	}

	/**
	 * Gives the DataObject holding the rows whose id column equals the id; the caller picks the
	 * row out with getRow, which answers null when nothing matched.
	 */
	private static DataObject row(String table, String idColumn, Long id) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
	}

	public ActionForward updateSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Long.valueOf throws NumberFormatException when surveyId or status is missing or not a
		// number, so nothing is written in that case.
		Long surveyId = Long.valueOf(request.getParameter("surveyId"));
		Long status = Long.valueOf(request.getParameter("status"));
		updateHistoryAndStartSurvey(surveyId, new JSONObject(request.getParameter("surveyData")), status, "Survey updated");
		return writeJSON(response, new JSONObject().put("survey_id", surveyId).put("status", status));
	}

	/** Sets the survey's status and writes its history. */
	void updateHistoryAndStartSurvey(Long sID, JSONObject surveyObj, Long status_id, String updateString) throws Exception {
		// The status change and the history row are put into the same DataObject, so the single
		// update at the end writes both together.
		DataObject dobj = row("SurveyDefinition", "SURVEYID", sID);
		Row survey = dobj.getRow("SurveyDefinition");
		survey.set("STATUSID", status_id);
		dobj.updateRow(survey);
		Row history = new Row("SurveyHistory");
		history.set("SURVEYID", sID);
		history.set("STATUSID", status_id);
		history.set("DESCRIPTION", updateString);
		dobj.addRow(history);
		DataAccessUtil.getInstance().update(dobj);
	}

	/** The responses (of the survey surveyId, of requests of the technicians techIDs: a comma string). */
	public SelectQuery getSelectQueryForReportChart(JSONObject reportObj) throws Exception {
		// The chart and the response view both use responses(), so any filter change there affects
		// both.
		return responses(reportObj);
	}

	private static SelectQuery responses(JSONObject reportObj) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
		// The left join keeps responses that have no linked request, so a survey-only filter still
		// counts them.
		query.addJoin(new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
		query.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "*"));
		// When neither surveyId nor techIDs is given, criteria stays null and every response is
		// selected.
		Criteria criteria = reportObj.has("surveyId") ? new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), reportObj.getLong("surveyId"), QueryConstants.EQUAL) : null;
		String technicians = reportObj.optString("techIDs");
		if (!technicians.isBlank()) {
			// WorkOrder is joined only for the technician filter; the IN on OWNERID then drops
			// responses with no linked request. For example, "3, 7" is trimmed to the ids 3 and 7.
			query.addJoin(new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
			Criteria byTechnician = new Criteria(Column.getColumn("WorkOrder", "OWNERID"), Arrays.stream(technicians.split(",")).map(t -> Long.valueOf(t.trim())).toArray(), QueryConstants.IN);
			criteria = criteria == null ? byTechnician : criteria.and(byTechnician);
		}
		query.setCriteria(criteria);
		return query;
	}

	public SelectQuery getSelectQueryForResponseView(JSONObject reportObj) throws Exception {
		return responses(reportObj);
	}

	/** The report: the number of responses and their ids, on the "report" page. */
	public ActionForward reportChart(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<Long> ids = new ArrayList<>();
		// The count is the number of Survey_Response_Main rows that the shared query returns.
		DataAccessUtil.getInstance().get(getSelectQueryForReportChart(new JSONObject(request.getParameter("reportData"))))
				.getRows("Survey_Response_Main").forEachRemaining(row -> ids.add(row.getLong("RESPONSEID")));
		request.setAttribute("report", new JSONObject().put("responses", ids.size()).put("response_ids", ids));
		return mapping.findForward("report");
	}

	/** The responses, each with its request and the request's account (read with createSelectQuery()). */
	public ActionForward responseView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		DataObject responses = DataAccessUtil.getInstance().get(getSelectQueryForResponseView(new JSONObject(request.getParameter("reportData"))));
		List<Object> requests = new ArrayList<>();
		// The linked request ids come from the mapping rows, so responses with no request add
		// nothing here.
		responses.getRows("SurveyResponseRequestMapping").forEachRemaining(row -> requests.add(row.get("WORKORDERID")));
		Map<Object, Object> accounts = new HashMap<>();
		// The account lookup runs only when some request was found, which avoids an IN criterion
		// with no values.
		if (!requests.isEmpty()) {
			SelectQueryImpl query = createSelectQuery();
			// Selects every column of each table in createSelectQuery(), so any table joined by an
			// overriding version also comes back in the result.
			for (Object table : query.getTableList()) {
				query.addSelectColumn(Column.getColumn(((Table) table).getTableName(), "*"));
			}
			query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requests.toArray(), QueryConstants.IN));
			DataObject found = DataAccessUtil.getInstance().get(query);
			// Maps each request id to its account; with the base query, which has only WorkOrder,
			// this map stays empty and account_id is left out.
			found.getRows("WorkOrderAccountMapping").forEachRemaining(row -> accounts.put(row.get("WORKORDERID"), row.get("ACCOUNTID")));
		}
		JSONArray list = new JSONArray();
		for (Iterator<Row> rows = responses.getRows("Survey_Response_Main"); rows.hasNext();) {
			Row row = rows.next();
			// Follows the response's own mapping row; when there is none, request_id is null and
			// the null lookup in the accounts map gives no account.
			Row link = responses.getRow("SurveyResponseRequestMapping", row);
			Object requestId = link == null ? null : link.get("WORKORDERID");
			list.put(new JSONObject().put("response_id", row.get("RESPONSEID")).put("user_id", row.get("USERID")).put("request_id", requestId)
					.put("account_id", accounts.get(requestId)));
		}
		return writeJSON(response, list);
	}

	/** The requests (WorkOrder) that surveys are sent on. */
	protected SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		return query;
	}

	/** ruleData: [{property, values}]; an unknown property is refused (400). */
	public ActionForward saveSurveyRule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// NumberFormatException is an IllegalArgumentException, so a non-numeric surveyId is
			// answered with 400, just like an unknown property code.
			CommonRuleUtil.getInstance().saveRule(Long.valueOf(request.getParameter("surveyId")), new JSONArray(request.getParameter("ruleData")));
		} catch (IllegalArgumentException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return writeJSON(response, new JSONObject().put("status", "failed").put("message", e.getMessage()));
		}
		// On success the answer is the rule as read back from storage, not an echo of the input.
		return getSurveyRule(mapping, form, request, response);
	}

	public ActionForward getSurveyRule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return writeJSON(response, CommonRuleUtil.getInstance().getRule(Long.valueOf(request.getParameter("surveyId"))));
	}

	/** requiresLogin: whether a survey is filled in only by its signed-in requester. */
	public ActionForward saveSurveySettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// parseBoolean gives false for anything other than "true" in any case, including a missing
		// parameter, so an empty call turns the login requirement off.
		boolean requiresLogin = Boolean.parseBoolean(request.getParameter("requiresLogin"));
		ServiceDeskUtil.addOrUpdateGlobalConfig("Survey", "RequiresLogin", String.valueOf(requiresLogin));
		return writeJSON(response, new JSONObject().put("requiresLogin", requiresLogin));
	}
}
