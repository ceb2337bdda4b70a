/*
 * Writes a history row after each add or update of an asset replenishment, recording the operation
 * and the calling user, and answers GET {id}/history with those rows. The history row is written
 * only after the base handler has stored the record, since it needs the stored id; any other
 * custom operation, or one without an id, goes to the base handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/** Asset replenishments, with a history entry (AssetReplenishmentHistory) for each add and update: GET {id}/history. */
public class AssetReplenishmentHandler extends DefaultEntityHandler {
	private static final String HISTORY = "AssetReplenishmentHistory";

	public AssetReplenishmentHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		// If the base add throws, no history row is written.
		return addHistory(super.add(apiRequest), "ADD", apiRequest);
	}

	@Override
	protected EntityBeanObject update(APIRequest apiRequest) throws Exception {
		return addHistory(super.update(apiRequest), "UPDATE", apiRequest);
	}

	private EntityBeanObject addHistory(EntityBeanObject stored, String operation, APIRequest apiRequest) throws Exception {
		// One row per call: OPERATION is "ADD" or "UPDATE" and OPERATOR the caller's user id.
		Row row = new Row(HISTORY);
		row.set("ASSETREPLENISHMENTID", stored.getId());
		row.set("OPERATION", operation);
		row.set("OPERATOR", apiRequest.userId);
		DataObject dobj = new DataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return stored;
	}

	/** The history entries of the record in the navigation: the replenishment joined to each history table. */
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
		for (String table : tableList) {
			// An inner join on the entity's id column, so a replenishment without rows in a table
			// yields no rows at all rather than one row of nulls.
			query.addJoin(new Join(entity.getTableName(), table, new String[] {entity.getIdColumn()}, new String[] {entity.getIdColumn()}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		return query;
	}

	@Override
	public JSONObject handleCustomOperation(APIRequest apiRequest, String operation) throws Exception {
		if (!"history".equals(operation) || apiRequest.entityId == null) {
			return super.handleCustomOperation(apiRequest, operation);
		}
		// Authorization runs before the query and with no bean, so it rests on the caller alone.
		authorize(apiRequest, null, null);
		SelectQuery query = buildHistorySelectQuery(List.of(HISTORY), new NavigationInfo(entity, apiRequest.entityId, operation));
		// The id criterion limits the rows to the one replenishment named in the URL.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),
				new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), apiRequest.entityId, QueryConstants.EQUAL)));
		JSONArray history = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(HISTORY);
		while (rows.hasNext()) {
			Row row = rows.next();
			// Each history row becomes {id, operation, operator}; for a record with no history the
			// answer is {"history": []}.
			history.put(new JSONObject().put("id", row.get("HISTORYID")).put("operation", row.get("OPERATION")).put("operator", row.get("OPERATOR")));
		}
		return new JSONObject().put("history", history);
	}
}
