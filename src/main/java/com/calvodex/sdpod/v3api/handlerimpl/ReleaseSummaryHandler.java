/*
 * Answers GET releases/{id}/summary with link counts. For each row of LINKS, it builds a query on
 * that link table, filtered to the release id from the URL. It selects a single COUNT column,
 * named after the summary field, and stores the count read from the database under that field. The
 * result is returned as {entity name: {"changes": n, "projects": m}}. Every other operation is
 * answered as not found.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONObject;

/** The summary of a release (GET releases/{id}/summary): how many changes and projects are linked to it. */
public class ReleaseSummaryHandler extends DefaultEntityHandler {
	/** Summary field, link table and the linked record's column in it. */
	private static final String[][] LINKS = {{"changes", "ReleaseToChanges", "CHANGEID"}, {"projects", "ReleaseToProjects", "PROJECTID"}};

	public ReleaseSummaryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Summaries are read-only, so add, update and delete get "not found" rather than a
		// permission error.
		if (apiRequest.operation != EntityOperation.GET) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		JSONObject summary = new JSONObject();
		for (String[] link : LINKS) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(link[1]));
			// The release id is the URL's parent id. navigationInfo must therefore be set, or this
			// line throws a NullPointerException.
			query.setCriteria(new Criteria(Column.getColumn(link[1], "RELEASEID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
			// The count column is the query's only select column, so the count read below is the
			// value of that one column.
			addCountColumn(query, link[0], Column.getColumn(link[1], link[2]));
			summary.put(link[0], DButilities.getInstance().executeAndGetCountFromDB(query, 1));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(new JSONObject().put(entity.getName(), summary));
		return new APIResult(er);
	}

	/** Counts the column's values as the summary field: the query's one select column. */
	protected void addCountColumn(SelectQueryImpl sql, String field, Column col) throws Exception {
		// Counts the linked record column. The alias makes the result column carry the summary
		// field's name.
		Column count = col.count();
		count.setColumnAlias(field);
		sql.addSelectColumn(count);
	}
}
