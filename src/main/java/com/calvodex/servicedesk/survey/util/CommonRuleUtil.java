package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A survey's rule: conditions on the request, each a property code (getRuleCrit gives its column and type) with values,
 * kept as column and values (SurveyRuleCriteria). A request meets the rule when the request query (createSelectQuery)
 * with every condition finds it.
 */
public class CommonRuleUtil {
	/** The property codes the rule editor offers. */
	private static final int[] PROPERTIES = {32, 200, 202, 600, 601, 602, 603, 605, 606};

	public CommonRuleUtil() {
	}

	/** The edition's rule utility (key COMMON_RULE_UTIL). */
	public static CommonRuleUtil getInstance() throws Exception {
		return (CommonRuleUtil) ServiceDeskUtil.getUtilClassInstance("COMMON_RULE_UTIL", null);
	}

	/** The requests with their products and their requester's address. */
	public SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrder_Product", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrder", "AaaPostalAddress", new String[] {"REQUESTERID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		return query;
	}

	/** {column, type} of a property code; null for a code the edition does not know. */
	public Object[] getRuleCrit(int prop) throws Exception {
		return null;
	}

	/** The property code of a condition's column (the first code with that column), or null. */
	public String getSelectValue(Criteria crit) throws Exception {
		for (int prop : PROPERTIES) {
			Object[] rule = getRuleCrit(prop);
			Column column = rule == null ? null : (Column) rule[0];
			if (column != null && column.getTableName().equals(crit.getColumn().getTableName()) && column.getColumnName().equals(crit.getColumn().getColumnName())) {
				return String.valueOf(prop);
			}
		}
		return null;
	}

	/** The condition of a yes/no property. */
	public Criteria getCritForPOC(String criteriaValues, Column column) throws Exception {
		return new Criteria(column, Boolean.valueOf(criteriaValues), QueryConstants.EQUAL);
	}

	/** Shows a condition's values the edition names; others are shown by getCritValJSON. */
	public void getCritValueJSONForMSP(int criteria, ArrayList arrVal, JSONArray valueJson) throws Exception {
	}

	/** Values as shown: {id, text}, both the values comma-joined. */
	protected JSONObject getCritValJSON(ArrayList values) {
		String joined = String.join(",", values);
		return new JSONObject().put("id", joined).put("text", joined);
	}

	/** Keeps the survey's rule from [{property, values}] (values an array or comma-separated); an unknown code is refused. */
	public void saveRule(Long surveyId, JSONArray ruleData) throws Exception {
		DataObject rules = new DataObject();
		for (int i = 0; i < ruleData.length(); i++) {
			JSONObject condition = ruleData.getJSONObject(i);
			Object[] rule = getRuleCrit(condition.getInt("property"));
			if (rule == null) {
				throw new IllegalArgumentException("Unknown rule property: " + condition.get("property"));
			}
			Object values = condition.get("values");
			Row row = new Row("SurveyRuleCriteria");
			row.set("SURVEYID", surveyId);
			row.set("TABLENAME", ((Column) rule[0]).getTableName());
			row.set("COLUMNNAME", ((Column) rule[0]).getColumnName());
			row.set("CRITVALUES", values instanceof JSONArray ? String.join(",", ((JSONArray) values).toList().stream().map(String::valueOf).toList()) : values.toString());
			rules.addRow(row);
		}
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SurveyRuleCriteria", "SURVEYID"), surveyId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().add(rules);
	}

	private static Iterator<Row> rules(Long surveyId) throws Exception {
		return DataAccessUtil.getInstance().get("SurveyRuleCriteria", new Criteria(Column.getColumn("SurveyRuleCriteria", "SURVEYID"), surveyId, QueryConstants.EQUAL))
				.getRows("SurveyRuleCriteria");
	}

	/** The survey's rule as the editor shows it: [{property, values: [{id, text}]}]. */
	public JSONArray getRule(Long surveyId) throws Exception {
		JSONArray shown = new JSONArray();
		for (Iterator<Row> rows = rules(surveyId); rows.hasNext();) {
			Row row = rows.next();
			ArrayList<String> values = new ArrayList<>(Arrays.asList(row.getString("CRITVALUES").split(",")));
			String prop = getSelectValue(new Criteria(Column.getColumn(row.getString("TABLENAME"), row.getString("COLUMNNAME")), values.toArray(), QueryConstants.IN));
			JSONArray valueJson = new JSONArray();
			getCritValueJSONForMSP(Integer.parseInt(prop), values, valueJson);
			if (valueJson.isEmpty()) {
				valueJson.put(getCritValJSON(values));
			}
			shown.put(new JSONObject().put("property", prop).put("values", valueJson));
		}
		return shown;
	}

	/** Whether the request meets every condition of the survey's rule. */
	public boolean isRequestOfRule(Long surveyId, Long woId) throws Exception {
		SelectQueryImpl query = createSelectQuery();
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
		for (Iterator<Row> rows = rules(surveyId); rows.hasNext();) {
			Row row = rows.next();
			Column column = Column.getColumn(row.getString("TABLENAME"), row.getString("COLUMNNAME"));
			int prop = Integer.parseInt(getSelectValue(new Criteria(column, null, QueryConstants.EQUAL)));
			String type = (String) getRuleCrit(prop)[1];
			String[] values = row.getString("CRITVALUES").split(",");
			criteria = criteria.and("Boolean".equals(type) ? getCritForPOC(row.getString("CRITVALUES"), column)
					: new Criteria(column, "int".equals(type) ? Arrays.stream(values).map(v -> Long.valueOf(v.trim())).toArray() : values, QueryConstants.IN));
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query).containsTable("WorkOrder");
	}
}
