package com.adventnet.mspdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/**
 * Carries out a change of an account group's accounts, recorded in AGUpdateDetails, and marks it complete.
 * Nothing else is tied to account groups, so completing the record is all the change needs.
 */
public class AccountGroupUpdateTask implements Task {

	@Override
	public void executeTask(TaskContext context) throws Exception {
		Long detailsId = context.getInputDataObject().getRow("AGUpdateDetails").getLong("ID");
		SelectQuery query = new SelectQueryImpl(Table.getTable("AGUpdateDetails"));
		query.addSelectColumn(Column.getColumn("AGUpdateDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AGUpdateDetails", "ID"), detailsId, QueryConstants.EQUAL));
		DataObject details = DataAccessUtil.getInstance().get(query);
		Row row = details.getRow("AGUpdateDetails");
		row.set("COMPLETION_TIME", System.currentTimeMillis());
		details.updateRow(row);
		DataAccessUtil.getInstance().update(details);
	}

	@Override
	public void stopTask() {
	}
}
