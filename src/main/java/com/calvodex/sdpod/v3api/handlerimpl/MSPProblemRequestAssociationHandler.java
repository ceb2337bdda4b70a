/*
 * Handles request-to-problem associations with account limits. Adding a request under a problem is
 * refused when the account helper rejects the pair. Listing associated requests left-joins work
 * orders to their account mapping, so the shared helper can restrict the results by account.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;

public class MSPProblemRequestAssociationHandler extends ProblemRequestAssociationHandler
{
	public MSPProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		// Link-based checks bypass the account check entirely.
		if(info.isFromLinks())
		{
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		if(EntityOperation.ADD.equals(info.originalEntityOperation))
		{
			// Only adds whose navigation parent is a problem are checked; the helper receives the
			// problem id first and the payload's request id second, the reverse of the order in
			// the change-association handler.
			if("problem".equals(apiRequest.navigationInfo.getParentEntity().getName()))
			{
				if(!MSPFactory.getMSPDeskUtil().checkproblemincidentaccountrestriction(apiRequest.navigationInfo.getParentId(), eob.getEntityBeanObject("request").getId()))
				{
					return false;
				}
			}
		}
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	@Override
	protected SelectQuery getSelectQuery() throws Exception 
	{
		SelectQuery sql = super.getSelectQuery();
		// The left join keeps requests that have no mapping row; the account column used in
		// appendCriteriaForNavInfo comes from this join.
		sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		return sql;
	}

	@Override
	protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception 
	{
		return MSPProblemAndChangeUtil.getInstance().appendAccountRestrictionCriteria(super.appendCriteriaForNavInfo(input, navInfo, orig), navInfo, Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"));
	}
}
