/*
 * Runs a select query on a connection borrowed from RelationalAPI and returns whatever the
 * caller's transformer builds from the resulting rows.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;

/** Runs a select and hands its rows, as a DataSet, to a transformer. */
public class SDQueryExecutor {

	public interface SDDataSetTransformer<T> {
		T transform(DataSet rs) throws SQLException;
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		// The DataSet closes before the connection is released, so the transformer must copy out
		// what it needs before returning.
		try (DataSet rows = RelationalAPI.getInstance().executeQueryForDataSet(query, connection)) {
			return transformer.transform(rows);
		} finally {
			// Runs on every path, including a throwing query or transformer, so the connection
			// always goes back.
			RelationalAPI.getInstance().release(connection);
		}
	}
}
