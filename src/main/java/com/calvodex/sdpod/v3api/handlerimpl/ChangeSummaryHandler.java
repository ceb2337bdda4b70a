/*
 * Answers GET on a change's summary with a count per kind of linked record, each from its own
 * query on the change and one link table; any other operation fails with NOT_FOUND. Every count
 * LEFT joins ChangeDetails to the link table and counts the linked column, and the counts are
 * wrapped as the entity's response data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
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

/** The summary of a change (GET changes/{id}/summary): how many records of each kind are linked to it. */
public class ChangeSummaryHandler extends DefaultEntityHandler {
	/** Summary key, link table and the linked record's column in it. */
	private static final String[][] LINKS = {
		{"problems", "ProblemToChangeMapping", "PROBLEMID"},
		{"requests_caused", "IncidentCausedByChange", "WORKORDERID"},
		{"requests_initiated", "IncidentToChangeMapping", "WORKORDERID"},
		{"archived_requests_caused", "Arc_InciCausedByChange", "WORKORDERID"},
		{"archived_requests_initiated", "Arc_InciToChangeMapping", "WORKORDERID"},
		{"releases", "ReleaseToChanges", "RELEASEID"}};

	public ChangeSummaryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (apiRequest.operation != EntityOperation.GET) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		// The change id is the parent in the URL, as the summary is a sub-resource of a change.
		Long changeId = apiRequest.navigationInfo.getParentId();
		JSONObject summary = new JSONObject();
		for (String[] link : LINKS) {
			SelectQuery query = linkQuery(changeId, link[1]);
			// Release links are also LEFT joined to ReleaseDetails before counting; the count is
			// still of the link table's RELEASEID.
			if ("ReleaseToChanges".equals(link[1])) {
				query.addJoin(new Join("ReleaseToChanges", "ReleaseDetails", new String[] {"RELEASEID"}, new String[] {"RELEASEID"}, Join.LEFT_JOIN));
			}
			addCountColumn(query, link[1], link[2]);
			summary.put(link[0], DButilities.getInstance().executeAndGetCountFromDB(query, 1));
		}
		// Projects are counted apart from the table, through a count column aliased projects.
		SelectQuery projects = linkQuery(changeId, "ChangeToProjects");
		addProjectCountColumn(projects, Column.getColumn("ChangeToProjects", "PROJECTID"), "projects");
		summary.put("projects", DButilities.getInstance().executeAndGetCountFromDB(projects, 1));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(new JSONObject().put(entity.getName(), summary));
		return new APIResult(er);
	}

	/** The change's rows of the link table (none: one row of nulls), for one count. */
	private static SelectQuery linkQuery(Long changeId, String linkTable) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		// With the LEFT join a change with no links still gives one row, with the link table's
		// columns null.
		query.addJoin(new Join("ChangeDetails", linkTable, new String[] {"CHANGEID"}, new String[] {"CHANGEID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		return query;
	}

	/** Counts the table's column: the query's one select column. */
	protected void addCountColumn(SelectQuery sql, String tableName, String columnName) {
		// COUNT of a column skips nulls, so the lone null row of an unlinked change counts 0,
		// while three linked problems count 3.
		sql.addSelectColumn(Column.getColumn(tableName, columnName).count());
	}

	protected void addProjectCountColumn(SelectQuery sql, Column column, String columnAlias) {
		Column count = column.count();
		count.setColumnAlias(columnAlias);
		sql.addSelectColumn(count);
	}
}
