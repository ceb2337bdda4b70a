package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;

/** Timesheets: the time technicians logged (ChargesTable) on tasks, requests, problems and changes. The edition's class is handed out. */
public class TimesheetUtil {

	public static TimesheetUtil getInstance() throws Exception {
		return (TimesheetUtil) ServiceDeskUtil.getUtilClassInstance("TIMESHEET_UTIL", null);
	}

	/** The technician view: time spent ("Timespent") per technician and task, request, problem or change, of worklogs started in the period. */
	public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		List<Column> groupBy = List.of(Column.getColumn("ChargesTable", "TECHNICIANID"), Column.getColumn("TaskDetails", "TASKID"),
				Column.getColumn("WorkOrder", "WORKORDERID"), Column.getColumn("Problem", "PROBLEMID"), Column.getColumn("ChangeDetails", "CHANGEID"));
		for (Column column : groupBy) {
			if (!column.getTableName().equals("ChargesTable")) {
				sq.addJoin(new Join("ChargesTable", column.getTableName(), new String[] {column.getColumnName()}, new String[] {column.getColumnName()}, Join.LEFT_JOIN));
			}
			sq.addSelectColumn(column);
		}
		sq.addSelectColumn(new Column("ChargesTable", "TIMESPENT", "Timespent").summation());
		sq.setCriteria(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startDate, QueryConstants.GREATER_EQUAL)
				.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endDate, QueryConstants.LESS_EQUAL)));
		sq.addGroupByColumns(groupBy);
		return sq;
	}
}
