/*
 * Adjusts the problem summary counts of associated incidents and archived incidents. Users who
 * cannot view all accounts count only incidents from their own accounts. Other fields, and users
 * who can view everything, get the base behaviour unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MSPProblemSummaryHandler extends ProblemSummaryHandler
{
	 public MSPProblemSummaryHandler(Entity entity)
	{
		 super(entity);
	}
	
	@Override
    protected void addCountColumn(SelectQueryImpl sql, String field, Column incidentIdCol) throws Exception
    {
		// Visibility is checked on each call for the user taken from the API context.
		Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(!MSPAPIAdminUtil.getInstance().canUserViewAll(userID))
		{
			if("associated_incidents".equals(field))
			{
				// The account filter sits in the left join's condition rather than in the WHERE
				// clause, so the problem row stays. The mapping's WORKORDERID is null for
				// incidents outside the user's accounts, and that column is what the base
				// receives. E.g. three incidents, one of them in the user's accounts, leave one
				// non-null value.
				Criteria joinCrit = new Criteria(incidentIdCol, Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), QueryConstants.EQUAL);
				joinCrit = joinCrit.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(userID).toArray(), QueryConstants.IN));
				sql.addJoin(new Join(incidentIdCol.getTableAlias(), "WorkOrderAccountMapping", joinCrit, Join.LEFT_JOIN));
				super.addCountColumn(sql, field, Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));
				return;
			}
			else if("associated_arcincidents".equals(field))
			{
				// Same as above for archived incidents, through the archive mapping table.
				Criteria joinCrit = new Criteria(incidentIdCol, Column.getColumn("Arc_WorkOrderAccountMapping", "WORKORDERID"), QueryConstants.EQUAL);
				joinCrit = joinCrit.and(new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(userID).toArray(), QueryConstants.IN));
				sql.addJoin(new Join(incidentIdCol.getTableAlias(), "Arc_WorkOrderAccountMapping", joinCrit, Join.LEFT_JOIN));
				super.addCountColumn(sql, field, Column.getColumn("Arc_WorkOrderAccountMapping", "WORKORDERID"));
				return;
			}
		}
		
		super.addCountColumn(sql, field, incidentIdCol);
    }
}
