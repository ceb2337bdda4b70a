package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;

/** Runs a select and hands its rows (a DataSet) to a transformer; the connection is given back afterwards. */
public class SDQueryExecutor {

	/** Turns the rows of a query into the caller's result. */
	public interface SDDataSetTransformer<T> {
		T transform(DataSet ds) throws SQLException;
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (DataSet ds = RelationalAPI.getInstance().executeQueryForDataSet(query, connection)) {
			return transformer.transform(ds);
		} finally {
			RelationalAPI.getInstance().release(connection);
		}
	}
}
