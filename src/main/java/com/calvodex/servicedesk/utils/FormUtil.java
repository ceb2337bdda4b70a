/*
 * Builds and reads DCSoftwareInfo rows. getSWPackageDO turns a software-id-to-name table into
 * unsaved rows, getSoftwareListDOFromDB fetches the stored rows, and getSoftwareListFromDO
 * flattens either kind of DataObject into an ordered id-to-name map.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The software packages of the integration, as the deployment forms list them (DCSoftwareInfo). */
public class FormUtil {

	public static FormUtil getInstance() throws Exception {
		// The object returned is whatever the utility registry holds under FORM_UTIL, cast to this
		// type.
		return (FormUtil) ServiceDeskUtil.getUtilClassInstance("FORM_UTIL", null);
	}

	/** The packages given (software id to name) as new DCSoftwareInfo rows. */
	public DataObject getSWPackageDO(Hashtable softwareDetails) throws Exception {
		DataObject dobj = new DataObject();
		for (Object entry : softwareDetails.entrySet()) {
			Row row = new Row("DCSoftwareInfo");
			// The key is read through toString, so a key of "12" or 12 both give SOFTWAREID 12; a
			// non-numeric key throws NumberFormatException.
			row.set("SOFTWAREID", Long.valueOf(((Map.Entry) entry).getKey().toString()));
			row.set("SOFTWARENAME", String.valueOf(((Map.Entry) entry).getValue()));
			dobj.addRow(row);
		}
		return dobj;
	}

	/** The stored packages (SOFTWAREID != 0), by id. */
	public DataObject getSoftwareListDOFromDB() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DCSoftwareInfo"));
		query.addSelectColumn(Column.getColumn("DCSoftwareInfo", "*"));
		// Rows whose SOFTWAREID is 0 are left out.
		query.setCriteria(new Criteria(Column.getColumn("DCSoftwareInfo", "SOFTWAREID"), 0L, QueryConstants.NOT_EQUAL));
		// Ascending id order; getSoftwareListFromDO keeps whatever order its DataObject yields.
		query.addSortColumn(new SortColumn(Column.getColumn("DCSoftwareInfo", "SOFTWAREID"), true));
		return ResourcesUtil.getInstance().get(query);
	}

	/** The packages of the DO: software id to name. */
	public LinkedHashMap getSoftwareListFromDO(DataObject softwareDO) throws Exception {
		// A repeated SOFTWAREID keeps its first position but takes the last name read.
		LinkedHashMap<Long, String> list = new LinkedHashMap<>();
		Iterator<Row> rows = softwareDO.getRows("DCSoftwareInfo");
		while (rows.hasNext()) {
			Row row = rows.next();
			list.put(row.getLong("SOFTWAREID"), row.getString("SOFTWARENAME"));
		}
		return list;
	}
}
