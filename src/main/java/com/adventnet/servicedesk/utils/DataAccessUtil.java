package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
		return update(dobj);
	}

	/** Writes the DO's added, changed and deleted rows, and drops the cached values that depend on their tables. */
	public DataObject update(DataObject dobj) throws Exception {
		Set<String> tables = new HashSet<>();
		for (List<Row> rows : List.of(dobj.getAddedRows(), dobj.getUpdatedRows(), dobj.getDeletedRows())) {
			rows.forEach(row -> tables.add(row.getTableName()));
		}
		RelationalAPI.getInstance().write(dobj);
		CacheManager.getCacheRepository().removeCachedData(new ArrayList<>(tables));
		return dobj;
	}
}
