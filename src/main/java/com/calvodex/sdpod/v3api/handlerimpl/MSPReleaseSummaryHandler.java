/*
 * Counts changes and projects in a release summary only over rows the caller's accounts can see.
 * For changes, a user who is not a technician, or who cannot view all, gets a left join to
 * ChangeAccountMapping restricted to their accounts, and counting moves to the mapping's CHANGEID.
 * For projects, a user whose requester account is not the organization account gets the same
 * treatment through ProjectAccMapping. Other fields and callers fall through to the inherited
 * count on col.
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

public class MSPReleaseSummaryHandler extends ReleaseSummaryHandler {

    public MSPReleaseSummaryHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void addCountColumn(SelectQueryImpl sql, String field, Column col) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userID = sdUtil.getUserIdFromAPIContext();
        AccountUtil accUtil = AccountUtil.getInstance();
        if ("changes".equals(field) && (!sdUtil.isTechnicianCheck(userID) || !MSPAPIAdminUtil.getInstance().canUserViewAll(userID))) {
            // The account filter sits in the join condition rather than in WHERE, so the left join
            // keeps every counted row. Counting the mapping's CHANGEID instead of col then ties
            // the count to changes that match one of the user's accounts.
            Criteria joinCrit = new Criteria(col, Column.getColumn("ChangeAccountMapping", "CHANGEID"), QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("ChangeAccountMapping", "ACCOUNTID"), accUtil.getUserAccounts(userID).toArray(), QueryConstants.IN));
            sql.addJoin(new Join(col.getTableAlias(), "ChangeAccountMapping", joinCrit, Join.LEFT_JOIN));
            super.addCountColumn(sql, field, Column.getColumn("ChangeAccountMapping", "CHANGEID"));
            return;
        } else if ("projects".equals(field)) {
            Long userAccountId = accUtil.getRequesterAccount(userID);
            // A user whose account is the organization account uses the inherited count over all
            // projects.
            if(!accUtil.getMSPOrganization().equals(userAccountId)) {
                Criteria joinCrit = new Criteria(col, Column.getColumn("ProjectAccMapping", "PROJECTID"), QueryConstants.EQUAL);
                // Projects use the single requester account, while changes use the full list from
                // getUserAccounts.
                joinCrit = joinCrit.and(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), userAccountId, QueryConstants.EQUAL));
                sql.addJoin(new Join(col.getTableAlias(), "ProjectAccMapping", joinCrit, Join.LEFT_JOIN));
                super.addCountColumn(sql, field, Column.getColumn("ProjectAccMapping", "PROJECTID"));
                // Returning here keeps the fallthrough call from adding a second count column for
                // the same field.
                return;
            }
        }
        super.addCountColumn(sql, field, col);

    }


}
