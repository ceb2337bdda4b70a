/*
 * Serves a request's worklogs through the default handler, with three additions. First, time spent
 * is derived from the start and end times when the caller gives none. Second, each add, edit and
 * delete compares the stored rows before and after, and writes the changed columns as a WORKLOG_
 * entry in the parent request's history. Third, searches are checked field by field by a rule
 * validator before the default criteria are built.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.WorklogRuleValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The worklogs of a request (ChargesTable, under /requests/{id}/worklogs): their time spent is end - start unless given;
 * each add, update and delete is recorded in the request's history with the changed columns; the entity's own operations
 * (/worklogs[/{id}]/{operation}, input {"worklog": {...}}) are run by handleOperation.
 */
public class RequestWorklogHandler extends DefaultEntityHandler {

	public RequestWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Only plain entity operations reached under a parent request pass. A named operation, or
		// a worklog reached without /requests/{id}, is answered as not found.
		if (apiRequest.convenienceOperationName != null || apiRequest.navigationInfo == null) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	public JSONObject handleCustomOperation(APIRequest apiRequest, String operation) throws Exception {
		apiRequest.convenienceOperationName = operation;
		EntityBeanObject bean = entity.newBean();
		// Only the object under the entity's key ("worklog") is copied into a fresh bean. Without
		// it, the bean stays empty.
		JSONObject given = apiRequest.inputData.getInputJSON().optJSONObject(entity.getKey());
		if (given != null) {
			bean.copyFrom(given, true);
		}
		apiRequest.inputData.setBeans(bean, bean);
		EntityOrRelationshipResponse er = handleOperation(apiRequest).getResponse();
		// The response is returned as a single {response name: data} object.
		return new JSONObject().put(er.getResponseName(), er.getData());
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// Runs after the default conversion, so the row already holds the given start and end
		// times.
		setTimeSpent(apiRequest, dobj.getRow(entity.getTableName()));
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		Row row = dobj.getRow(entity.getTableName());
		// The row is marked updated only when time spent was recomputed.
		if (setTimeSpent(apiRequest, row)) {
			dobj.updateRow(row);
		}
	}

	/** Time spent = end - start when both are set and the caller gave no time spent. */
	private static boolean setTimeSpent(APIRequest apiRequest, Row row) {
		Object start = row.get("TS_STARTTIME");
		Object end = row.get("TS_ENDTIME");
		// Example: start 1000 and end 4600, with no time_spent in the input, give TIMESPENT 3600.
		// Only the presence of the time_spent key is checked, so any given time_spent is kept.
		if (start == null || end == null || apiRequest.inputData.getBeanObjectInInput().has("time_spent")) {
			return false;
		}
		// Both times are read as numbers. An end earlier than the start gives a negative value.
		row.set("TIMESPENT", ((Number) end).longValue() - ((Number) start).longValue());
		return true;
	}

	@Override
	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = super.add(apiRequest);
		// An add has no before state, so every non-null column of the stored rows is reported as
		// changed.
		recordHistory(apiRequest, "add", null, fetch(apiRequest.entityId));
		return bean;
	}

	@Override
	protected EntityBeanObject update(APIRequest apiRequest) throws Exception {
		// The rows are read before the update runs, because afterwards only the new values remain.
		DataObject before = fetch(apiRequest.entityId);
		EntityBeanObject bean = super.update(apiRequest);
		recordHistory(apiRequest, "edit", before, fetch(apiRequest.entityId));
		return bean;
	}

	@Override
	protected void delete(APIRequest apiRequest) throws Exception {
		DataObject before = fetch(apiRequest.entityId);
		super.delete(apiRequest);
		// After a delete the new side is empty, so each stored non-null column is reported with
		// its old value and null.
		recordHistory(apiRequest, "delete", before, new DataObject());
	}

	private void recordHistory(APIRequest apiRequest, String operation, DataObject before, DataObject after) throws Exception {
		propagateHistoryToParent(apiRequest.entityId, operation, null, after, apiRequest.navigationInfo, getDiff(before, after), null,
				APIFrameworkUtil.getEntityIDMap(apiRequest), null);
	}

	/** The columns whose values differ between the old rows (null on add) and the new ones, each table's first row compared. */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		// Tables from both sides are compared, with those of the new side first. A table present
		// on only one side still yields diffs.
		Set<String> tables = new LinkedHashSet<>(newdo.getTableNames());
		if (olddo != null) {
			tables.addAll(olddo.getTableNames());
		}
		for (String table : tables) {
			// Only each table's first row is compared. Other rows of the same table are not looked
			// at.
			Row oldRow = olddo == null ? null : olddo.getRow(table);
			Row newRow = newdo.getRow(table);
			Set<String> columns = new LinkedHashSet<>(newRow == null ? List.of() : newRow.getColumns());
			columns.addAll(oldRow == null ? List.of() : oldRow.getColumns());
			for (String column : columns) {
				Object oldValue = oldRow == null ? null : oldRow.get(column);
				Object newValue = newRow == null ? null : newRow.get(column);
				// Objects.equals treats two nulls as equal, so a column absent or null on both
				// sides is skipped. For example, TIMESPENT going from 3600 to 1800 gives one
				// FieldDiff(TIMESPENT, 3600, 1800).
				if (!Objects.equals(oldValue, newValue)) {
					diffs.add(new FieldDiff(column, oldValue, newValue));
				}
			}
		}
		return diffs;
	}

	/** Records the worklog's add, edit or delete, with its changed columns, in the parent's history when the parent keeps one for sub-entities. */
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Writes only when the parent entity keeps history and also keeps history for its
		// sub-entities. The operation is stored upper-cased, for example WORKLOG_EDIT.
		if (info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
			// recordHistory passes a null description, so worklog entries carry only the operation
			// and the diff rows.
			RequestHistoryHandler.addHistory(info.getParentId(), "WORKLOG_" + operation.toUpperCase(), desc, historyDiffValues);
		}
	}

	/** Search conditions are checked by the entity's rule validator ("rule_validator") in the search_criteria context; a refused field: 4001. */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// The rule_validator meta value names the validator class, with WorklogRuleValidator as
		// the default. The class needs a public (Entity, EntityBeanObject, String) constructor and
		// must be a WorklogRuleValidator, or the cast fails.
		String validatorClass = entity.getMetaValue("rule_validator") != null ? entity.getMetaValue("rule_validator") : WorklogRuleValidator.class.getName();
		WorklogRuleValidator validator = (WorklogRuleValidator) Class.forName(validatorClass)
				.getConstructor(Entity.class, EntityBeanObject.class, String.class).newInstance(entity, null, "search_criteria");
		Object search = input.getListInfo().opt("search_criteria");
		// search_criteria may be one condition or an array of them. A single condition is wrapped
		// in an array, and a missing one becomes one empty condition that checks nothing.
		JSONArray conditions = search instanceof JSONArray ? (JSONArray) search : new JSONArray().put(search == null ? new JSONObject() : search);
		for (int i = 0; i < conditions.length(); i++) {
			// Entries that are not objects, or that have no field, are skipped.
			String field = conditions.optJSONObject(i) == null ? null : conditions.getJSONObject(i).optString("field", null);
			if (field != null && !validator.isVariableValid(new Variable(field))) {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "search_criteria");
			}
		}
		// Once every field passes, the conditions go to the default criteria building unchanged.
		return super.getSearchCriteria(input, sq);
	}
}
