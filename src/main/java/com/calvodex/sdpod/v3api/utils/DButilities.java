package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;

/** Values read straight from the database. */
public class DButilities {
	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/** The value of the query's n-th select column in its first row, as a count (0 when there is no row). */
	public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = relationalAPI.getConnection();
		try (DataSet dataSet = relationalAPI.executeQueryForDataSet(query, connection)) {
			Object value = dataSet.next() ? dataSet.getValue(query.getSelectColumns().get(columnIndex - 1).getColumnAlias()) : null;
			return value == null ? 0 : ((Number) value).longValue();
		} finally {
			relationalAPI.release(connection);
		}
	}
}
