/*
 * Scopes the count columns of the change summary to the accounts the current API user may see.
 * Users who can view everything get the parent's counts unchanged. For the others, each linked
 * table (problems, live or archived incidents, releases, projects) is joined to its own account
 * table, and the count is taken from that joined table instead. The helpers handleAccountScope and
 * addAccountJoin build those joins from table and column names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

public class MSPChangeSummaryHandler extends ChangeSummaryHandler {
	
	public MSPChangeSummaryHandler(Entity entity){
        super(entity);
    }
	
	@Override
	protected void addCountColumn(SelectQuery sql, String tableName, String columnName) {
		// The overridden signatures declare no checked exceptions, so failures from the user and
		// account lookups are rethrown wrapped in a RuntimeException.
		try {
    		Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        	if(!MSPAPIAdminUtil.getInstance().canUserViewAll(userID)) { // restrict counts to the user's accounts
        		// Each branch returns after counting through the account table, so the unscoped
        		// parent call at the end runs only for view-all users or for tables not listed
        		// here.
        		if("ProblemToChangeMapping".equals(tableName)) {
        			handleAccountScope(sql, tableName, columnName, "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", userID);
    				return;
    			}
        		else if("IncidentCausedByChange".equals(tableName) || "IncidentToChangeMapping".equals(tableName)) {
        			handleAccountScope(sql, tableName, columnName, "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", userID);
    				return;
    			}
        		else if("Arc_InciCausedByChange".equals(tableName) || "Arc_InciToChangeMapping".equals(tableName) ) {
        			handleAccountScope(sql, tableName, columnName, "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", userID);
    				return;
    			}
        		else if("ReleaseToChanges".equals(tableName)) {
        			// Releases are scoped differently from the other tables. The account filter is
        			// merged into the query's WHERE criteria on ReleaseDetails.ACCOUNTID, not put
        			// in a join, and the count column becomes ReleaseDetails.RELEASEID whatever
        			// column was passed in.
        			sql.setCriteria(
        					APIFrameworkUtil.mergeCriteria(sql.getCriteria(), 
        						new Criteria(
        								Column.getColumn("ReleaseDetails", "ACCOUNTID"), 
        								AccountUtil.getInstance().getUserAccounts(userID).toArray() 
        								, QueryConstants.IN)));
        			super.addCountColumn(sql, "ReleaseDetails", "RELEASEID");
    				return;
    			}
        	}
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		super.addCountColumn(sql, tableName, columnName);
	}
	
	@Override
	protected void addProjectCountColumn(SelectQuery sql, Column column, String columnAlias) {
		try {
    		Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			// This branch depends on AccountUtil.isMSPUser, not on the view-all check used for the
			// count columns, and it counts ProjectAccMapping.PROJECTID in place of the given
			// column.
			if(!AccountUtil.getInstance().isMSPUser(userID)) {
				addAccountJoin(sql, column.getTableAlias(), column.getColumnName(), "ProjectAccMapping", "PROJECTID", "ACCOUNTID", userID);
				super.addProjectCountColumn(sql, Column.getColumn("ProjectAccMapping", "PROJECTID"), columnAlias);
				return;
			}
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		super.addProjectCountColumn(sql, column, columnAlias);
	}
	
	/**
	 * Order matters here: the join must already be on the query so that the parent can count the
	 * account table's identifier column, which takes the place of the original column.
	 */
	protected void handleAccountScope(SelectQuery sql, String tableName, String columnName, String accountTableName,  String accountTableIdentifier, String accountIDColumn, Long userID) throws Exception {
		addAccountJoin(sql, tableName, columnName, accountTableName, accountTableIdentifier, accountIDColumn, userID);
		super.addCountColumn(sql, accountTableName, accountTableIdentifier);
	}
	
	protected void addAccountJoin(SelectQuery sql, String tableName, String columnName, String accountTableName,  String accountTableIdentifier, String accountIDColumn, Long userID) throws Exception {
		// The account filter sits in the LEFT JOIN condition, not in WHERE. Source rows are kept,
		// but the account-table columns are null where no mapping in the user's accounts matches,
		// which is why callers count the account-table column.
		Criteria joinCrit = new Criteria(Column.getColumn(tableName,columnName),Column.getColumn(accountTableName , accountTableIdentifier), QueryConstants.EQUAL);
		joinCrit = joinCrit.and(
				new Criteria(
						Column.getColumn(accountTableName , accountIDColumn ),
						AccountUtil.getInstance().getUserAccounts(userID).toArray() , QueryConstants.IN
						)
				);
		
		sql.addJoin(new Join( tableName , accountTableName,  joinCrit, Join.LEFT_JOIN )  );
	}
}
