/*
 * Reads and writes a request's history. Reading turns each WorkOrderHistory entry into a bean with
 * a "diff" array built from its WorkOrderHistoryDiff rows. addHistory writes the entry row first,
 * then one diff row per changed field, each tied to the entry by its HISTORYID. Through the API
 * only GET passes authorization, so entries come from code that calls addHistory, such as the
 * worklog handler's history propagation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/** The history of a request (WorkOrderHistory, under /requests/{id}/history), written by the program and only read; each entry with its "diff". */
public class RequestHistoryHandler extends DefaultEntityHandler {

	public RequestHistoryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Any non-GET operation is refused before the default role check runs.
		return EntityOperation.GET.equals(apiRequest.operation) && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		JSONArray diff = new JSONArray();
		// Diff rows are looked up by the entry's id, with one query each time an entry is
		// converted.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("WorkOrderHistoryDiff",
				new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), bean.getId(), QueryConstants.EQUAL)).getRows("WorkOrderHistoryDiff");
		while (rows.hasNext()) {
			Row row = rows.next();
			// A missing old or new value is written as JSON null so the key stays in the object.
			// For example, a field set for the first time gives {"field": ..., "old": null, "new":
			// "x"}.
			diff.put(new JSONObject().put("field", row.get("COLUMNNAME")).put("old", row.get("PREV_VALUE") == null ? JSONObject.NULL : row.get("PREV_VALUE"))
					.put("new", row.get("CURRENT_VALUE") == null ? JSONObject.NULL : row.get("CURRENT_VALUE")));
		}
		return (EntityBeanObject) bean.put("diff", diff);
	}

	/** Adds an entry to the request's history, by the current user, with a row per changed column (null: none). */
	public static void addHistory(Long workOrderId, String operation, String description, List<FieldDiff> diffs) throws Exception {
		DataObject entry = new DataObject();
		Row history = new Row("WorkOrderHistory");
		history.set("WORKORDERID", workOrderId);
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", description);
		history.set("OPERATOR", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		entry.addRow(history);
		// The entry is stored before the diff rows are built, because each diff row reads
		// HISTORYID from the stored entry row.
		DataAccessUtil.getInstance().add(entry);
		DataObject rows = new DataObject();
		// A null diff list still adds the entry, just with no diff rows.
		for (FieldDiff diff : diffs == null ? List.<FieldDiff>of() : diffs) {
			Row row = new Row("WorkOrderHistoryDiff");
			row.set("HISTORYID", history.get("HISTORYID"));
			row.set("COLUMNNAME", diff.getFieldOrColName());
			// Old and new values are stored as their toString text, and nulls stay null.
			row.set("PREV_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			row.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			rows.addRow(row);
		}
		// All diff rows are added in one call. When there are none, an empty DataObject is passed.
		DataAccessUtil.getInstance().add(rows);
	}
}
