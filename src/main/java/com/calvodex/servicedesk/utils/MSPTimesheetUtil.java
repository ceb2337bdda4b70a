/*
 * Sums the logged-in technician's billable time within a start-time range, and widens the
 * inherited technician timesheet query with account columns. getTotalBillableTimeSpent builds a
 * summed query over ChargesTable joined to NoBillRequestCharges and passes it to getTimespent.
 * getTimespent runs the query through SDQueryExecutor and turns a missing sum into 0.
 * getSQLForTimesheetTechnicianView takes the parent's query and left-joins one account mapping
 * table each for tasks, requests, problems and changes.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPTimesheetUtil extends TimesheetUtil{
	
	private static Logger logger = Logger.getLogger(MSPTimesheetUtil.class.getName());
	
	private static MSPTimesheetUtil instance = null;
	
	public static MSPTimesheetUtil getInstance()
	{
		if(instance == null)
		{
			instance = new MSPTimesheetUtil();
		}
	
		return instance;
	}
	
	
	/**
	 * Runs a query that is expected to select one column aliased Timespent and returns its value,
	 * or 0 when the result is empty or the value is null.
	 */
	public Long getTimespent(SelectQuery query) throws Exception {
		Map timeSpentData = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
			@Override
			public Map transform(DataSet rs) throws SQLException {
				Map data = new HashMap();
				// Each row overwrites the same key, so only the last row's value survives; a
				// summed query without grouping yields a single row.
				while(rs.next())
				{
					data.put("Timespent", (Long) rs.getValue("Timespent"));
				}
				return data;
			}
		
		});
		Long timespent = (Long) timeSpentData.get("Timespent");
		if(timespent == null) {
			return 0l;
		}
		return timespent;
	}
	
	public Long getTotalBillableTimeSpent(Long startTime, Long endTime) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		sq.addJoin(new Join("ChargesTable", "NoBillRequestCharges",new String[] {"CHARGEID"},new String[] {"REQUESTCHARGEID"},Join.INNER_JOIN));
		// Both bounds are inclusive: with startTime 1000 and endTime 2000, charges starting at
		// 1000 or at 2000 are counted, and one starting at 2001 is not.
		Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startTime, QueryConstants.GREATER_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endTime, QueryConstants.LESS_EQUAL));
		Long logonUserID = ServiceDeskUtil.getInstance().getUserId();
		crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), logonUserID, QueryConstants.EQUAL));
		// Only charges whose NoBillRequestCharges row marks the work log as billable are counted;
		// the inner join drops charges that have no such row.
		crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, QueryConstants.EQUAL));
		// The alias must match the name getTimespent reads from each row.
		Column timeSpent = new Column("ChargesTable","TIMESPENT","Timespent").summation();
		timeSpent.setColumnAlias("Timespent");
		sq.addSelectColumn(timeSpent);
		sq.setCriteria(crit);
		// Called after the criteria are set on the query, so it sees the complete filter.
		MDHSettings.getInstance().updateHelpdeskCriteria(sq);
		Long totalTime = null;
		try{
			totalTime = getTimespent(sq);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred", e);
		}	
		// getTimespent never returns null, so totalTime is null only when it threw; the error is
		// then logged and 0 is returned instead of the exception propagating.
		if(totalTime == null){
			return 0l;
		}
		return totalTime;
	}

	@Override
	public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
		SelectQueryImpl sq = super.getSQLForTimesheetTechnicianView(startDate,endDate);
		
		ArrayList<Column> grpByColumns=new ArrayList<>();
		
		// Left joins keep timesheet rows that have no account mapping and leave their account
		// columns null; each join hangs off a table of the parent query, such as TaskDetails here.
		sq.addJoin(new Join("TaskDetails", "TaskAccountMapping",new String[] {"TASKID"},new String[] {"TASKID"},Join.LEFT_JOIN));
		Column taskAccId=Column.getColumn("TaskAccountMapping", "TASKID","Task AccountMappingId");
		sq.addSelectColumn(taskAccId);
		Column taskAccountId=Column.getColumn("TaskAccountMapping", "ACCOUNTID","Task AccountId");
		sq.addSelectColumn(taskAccountId);
		grpByColumns.add(taskAccId);
		grpByColumns.add(taskAccountId);
		
		sq.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},Join.LEFT_JOIN));
		Column workorderAccId=Column.getColumn("WorkOrderAccountMapping", "WORKORDERID","WorkOrder AccountMappingId");
		sq.addSelectColumn(workorderAccId);
		Column workorderAccountId=Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID","WorkOrder AccountId");
		sq.addSelectColumn(workorderAccountId);
		grpByColumns.add(workorderAccId);
		grpByColumns.add(workorderAccountId);
		
		sq.addJoin(new Join("Problem", "ProblemAccountMapping",new String[] {"PROBLEMID"},new String[] {"PROBLEMID"},Join.LEFT_JOIN));
		Column problemAccId=Column.getColumn("ProblemAccountMapping", "PROBLEMID","Problem AccountMappingId");
		sq.addSelectColumn(problemAccId);
		Column problemAccountId=Column.getColumn("ProblemAccountMapping", "ACCOUNTID","Problem AccountId");
		sq.addSelectColumn(problemAccountId);
		grpByColumns.add(problemAccId);
		grpByColumns.add(problemAccountId);
		
		sq.addJoin(new Join("ChangeDetails", "ChangeAccountMapping",new String[] {"CHANGEID"},new String[] {"CHANGEID"},Join.LEFT_JOIN));
		Column changerAccId=Column.getColumn("ChangeAccountMapping", "CHANGEID","Change AccountMappingId");
		sq.addSelectColumn(changerAccId);
		Column changeAccountId=Column.getColumn("ChangeAccountMapping", "ACCOUNTID","Change AccountId");
		sq.addSelectColumn(changeAccountId);
		grpByColumns.add(changerAccId);
		grpByColumns.add(changeAccountId);
		
		// Each added column is grouped on as well, since a grouped SQL query may only select
		// columns it groups by or aggregates.
		sq.addGroupByColumns(grpByColumns);
		
		
		
		return sq;
	}
	
	
}
