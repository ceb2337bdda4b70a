package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

/** Reads DataObjects through the persistence layer and writes their added, changed and deleted rows back. */
public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery query) throws Exception {
		return RelationalAPI.getInstance().executeQuery(query);
	}

	/** The rows of the table that match the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	/** Inserts the DO's new rows; generated ids are set on the rows. */
	public DataObject add(DataObject dobj) throws Exception {
		RelationalAPI.getInstance().write(dobj);
		return dobj;
	}

	/** Writes the DO's added, changed and deleted rows. */
	public DataObject update(DataObject dobj) throws Exception {
		RelationalAPI.getInstance().write(dobj);
		return dobj;
	}
}
