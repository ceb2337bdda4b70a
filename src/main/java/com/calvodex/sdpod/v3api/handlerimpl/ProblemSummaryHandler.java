/*
 * Answers only GET, with a count for each link table. For each LINKS entry it builds a separate
 * query on Problem, left-joined to that link table, restricts it to the problem id from the
 * navigation info, and counts the link column. The counts are keyed by summary key and wrapped
 * under the entity's name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

/** The summary of a problem (GET problems/{id}/summary): how many requests, archived requests and changes are linked to it. */
public class ProblemSummaryHandler extends DefaultEntityHandler {
	/** Summary key, link table and the linked record's column in it. */
	private static final String[][] LINKS = {
		{"associated_incidents", "ProblemToIncidentMapping", "WORKORDERID"},
		{"associated_arcincidents", "Arc_ProblemToIncidentMapping", "WORKORDERID"},
		{"associated_changes", "ProblemToChangeMapping", "CHANGEID"}};

	public ProblemSummaryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Every operation other than GET fails with NOT_FOUND.
		if (apiRequest.operation != EntityOperation.GET) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		JSONObject summary = new JSONObject();
		for (String[] link : LINKS) {
			// A fresh query per link keeps each join and count separate from the others.
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Problem"));
			// The left join keeps the problem row even with no links, and COUNT of a column skips
			// nulls. Two linked incidents give two rows and a count of 2; no links give one row
			// with a null column and a count of 0.
			query.addJoin(new Join("Problem", link[1], new String[] {"PROBLEMID"}, new String[] {"PROBLEMID"}, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
			// The count of the link table's record column is the query's only select column.
			addCountColumn(query, link[0], Column.getColumn(link[1], link[2]));
			summary.put(link[0], DButilities.getInstance().executeAndGetCountFromDB(query, 1));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(new JSONObject().put(entity.getName(), summary));
		return new APIResult(er);
	}

	/** Counts the linked records of the summary field: the query's one select column. */
	protected void addCountColumn(SelectQueryImpl sql, String field, Column countColumn) throws Exception {
		// COUNT of the given column, so nulls from unmatched join rows are not counted.
		sql.addSelectColumn(countColumn.count());
	}
}
