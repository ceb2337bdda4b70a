/*
 * Lists archived requests associated with a problem, limited by account. The select query
 * left-joins archived work orders to their account mapping. The navigation criteria are then
 * passed to a shared account-restriction helper together with that mapping's account column.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class MSPProblemArcRequestAssociationHandler extends MtoNRelationshipHandlerImpl
{
	public MSPProblemArcRequestAssociationHandler(ManyToManyRelationship relationship) 
	{
		super(relationship);
	}

	@Override
	protected SelectQuery getSelectQuery() throws Exception 
	{
		// The left join keeps archived requests that have no mapping row; restriction is left to
		// the criteria built below, which rely on this join for their column.
		SelectQuery sql = super.getSelectQuery();
		sql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		return sql;
	}

	@Override
	protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception 
	{
		return MSPProblemAndChangeUtil.getInstance().appendAccountRestrictionCriteria(super.appendCriteriaForNavInfo(input, navInfo, orig), navInfo, Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"));
	}
}
