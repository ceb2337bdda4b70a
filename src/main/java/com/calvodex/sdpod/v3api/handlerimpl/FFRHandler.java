/*
 * Serves the get_rules custom operation and hands every other operation to the parent handler. The
 * operation reads its filters from the input JSON, authorizes the call, and passes the filters to
 * getRulesObjectFromWOTemplateUtil. That method queries RuleData, left-joined to
 * RuleAccountMapping, and narrows the result by module, template, applies_to and the rule account
 * on the thread. It returns each matching rule as an id, name and applies_to entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Field and form rules (RuleData, the account in RuleAccountMapping). GET /{rules}/get_rules with input
 * {"module", "template", "applies_to", "list_info": {"search_criteria"}} answers the rules of a module's template.
 */
public class FFRHandler extends DefaultEntityHandler {

	public FFRHandler(Entity entity) {
		super(entity);
	}

	@Override
	public JSONObject handleCustomOperation(APIRequest apiRequest, String operation) throws Exception {
		// Any operation other than get_rules goes to the generic custom-operation handling
		// unchanged.
		if (!"get_rules".equals(operation)) {
			return super.handleCustomOperation(apiRequest, operation);
		}
		// Authorization runs before the input is read or any query is built, and no record beans
		// are passed to it.
		authorize(apiRequest, null, null);
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject listInfo = input.optJSONObject("list_info");
		// A missing list_info, or one without a search_criteria array, gives an empty array, so
		// the callee never receives null here.
		JSONArray searchCriteria = listInfo == null || listInfo.optJSONArray("search_criteria") == null ? new JSONArray() : listInfo.getJSONArray("search_criteria");
		// The template is taken with toString, so {"template": 5} and {"template": "5"} both
		// arrive as "5". A missing key gives null, which leaves the template filter out.
		return getRulesObjectFromWOTemplateUtil(input.optString("module", null), input.has("template") ? input.get("template").toString() : null,
				input.optString("applies_to", null), searchCriteria);
	}

	/**
	 * {"rules": [..]}: the rules of the module, of the template and applying to applies_to when given; when the thread
	 * names a rule account (MSPCustomThreadLocal "ruleAccountID"), only the rules of no account or of that one.
	 */
	public JSONObject getRulesObjectFromWOTemplateUtil(String module, String req_temp, String applies_to, JSONArray search_criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RuleData"));
		query.addJoin(new Join("RuleData", "RuleAccountMapping", new String[] {"RULEID"}, new String[] {"RULEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("RuleData", "*"));
		// The module filter is always applied; the template, applies_to and account filters are
		// ANDed on only when present.
		Criteria criteria = new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL);
		if (req_temp != null) {
			// The text must parse as a long: "12" becomes 12L, while "abc" throws
			// NumberFormatException.
			criteria = criteria.and(new Criteria(Column.getColumn("RuleData", "TEMPLATE"), Long.valueOf(req_temp), QueryConstants.EQUAL));
		}
		if (applies_to != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("RuleData", "APPLIES_TO"), applies_to, QueryConstants.EQUAL));
		}
		// Without a rule account on the thread, no account filter applies and the rules of every
		// account are returned.
		String ruleAccount = MSPCustomThreadLocal.get("ruleAccountID");
		if (ruleAccount != null) {
			Column account = Column.getColumn("RuleAccountMapping", "ACCOUNTID");
			// The left join gives unmapped rules a null ACCOUNTID, so they pass the first branch.
			// With ruleAccountID "7", rules with no account or with account 7 are kept.
			criteria = criteria.and(new Criteria(account, null, QueryConstants.EQUAL).or(new Criteria(account, Long.valueOf(ruleAccount), QueryConstants.EQUAL)));
		}
		query.setCriteria(criteria);
		JSONArray rules = new JSONArray();
		DataObject found = DataAccessUtil.getInstance().get(query);
		Iterator<Row> rows = found.getRows("RuleData");
		while (rows.hasNext()) {
			Row rule = rows.next();
			// Each RuleData row becomes one entry with only its id, name and applies_to.
			rules.put(new JSONObject().put("id", rule.getLong("RULEID")).put("name", rule.get("NAME")).put("applies_to", rule.get("APPLIES_TO")));
		}
		return new JSONObject().put("rules", rules);
	}
}
