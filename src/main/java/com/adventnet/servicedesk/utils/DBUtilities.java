package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/** Single values and columns read from the database. */
public class DBUtilities {
	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/** The column's values in the table's rows that meet the criteria (all rows for null). */
	public Vector getResultVector(String table, Criteria criteria, String column) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		Vector<Object> values = new Vector<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(table);
		while (rows.hasNext()) {
			values.add(rows.next().get(column));
		}
		return values;
	}

	/** The site the department is on, or null. */
	public Long getSiteOfDepartment(Long deptId) throws Exception {
		return (Long) getValue("DepartmentDefinition", "DEPTID", deptId, "SITEID");
	}

	/** The first column of the first row the SQL finds, as text, or null. */
	public String getOneValue(String sql) throws Exception {
		Object value = RelationalAPI.getInstance().getOneValue(sql);
		return value == null ? null : value.toString();
	}

	/** The column's value in the first row of the table that meets the criteria, or null. */
	public Object getResultObject(String table, Criteria criteria, String column) throws Exception {
		Vector values = getResultVector(table, criteria, column);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The column's value in the first row of the table whose key column holds the key, or null. */
	public Object getValue(String table, String keyColumn, Object key, String column) throws Exception {
		return getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL), column);
	}

	/** The requester's department (SDUser.DEPTID), or null. */
	public Long getDepartmentOfRequester(Long userId) throws Exception {
		return (Long) getValue("SDUser", "USERID", userId, "DEPTID");
	}

	/** The column's value in the first row of the table whose key column holds the key and whose other column the other value, or null. */
	public Object getValue(String table, String keyColumn, Object key, String column, String otherColumn, Object otherValue) throws Exception {
		return getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, otherColumn), otherValue, QueryConstants.EQUAL)), column);
	}

	/** The valueColumn of the table's rows whose keyColumn holds each key, in the order of the keys (unknown keys left out). */
	public Vector getResultVector(String table, Criteria criteria, String keyColumn, String valueColumn, Vector keys) throws Exception {
		Criteria byKey = new Criteria(Column.getColumn(table, keyColumn), keys.toArray(), QueryConstants.IN);
		java.util.Map<String, Object> values = new java.util.HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria == null ? byKey : criteria.and(byKey));
		DataAccessUtil.getInstance().get(query).getRows(table).forEachRemaining(row -> values.put(String.valueOf(row.get(keyColumn)), row.get(valueColumn)));
		Vector<Object> result = new Vector<>();
		for (Object key : keys) {
			if (values.containsKey(String.valueOf(key))) {
				result.add(values.get(String.valueOf(key)));
			}
		}
		return result;
	}
}
