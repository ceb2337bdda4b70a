package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/** The MSP edition's account helpers: which modules' items are associated with which accounts. */
public class MSPDeskUtil {
	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the MSP module of that name (MSPModules), or null. */
	public Long getMSPModuleId(String moduleName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("MSPModules"));
		query.addSelectColumn(Column.getColumn("MSPModules", "*"));
		query.setCriteria(new Criteria(Column.getColumn("MSPModules", "MODULENAME"), moduleName, QueryConstants.EQUAL));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("MSPModules", "MODULEID");
	}

	/** The account of the request (WorkOrderAccountMapping), or null. */
	public Long getWOAccountId(Long woId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderAccountMapping"));
		query.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
	}

	/** A global item is associated with every account; an item that is not global, with none. */
	public void associateToAllAcc(Long itemId, Long moduleId, boolean isGlobal) throws Exception {
		deleteAssociationToAllAcc(itemId, moduleId);
		if (!isGlobal) {
			return;
		}
		SelectQuery accounts = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		accounts.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(accounts).getRows("AccountDefinition");
		DataObject mappings = new DataObject();
		while (rows.hasNext()) {
			Row mapping = new Row("AccountItemMapping");
			mapping.set("ACCOUNTID", rows.next().get("ORG_ID"));
			mapping.set("MODULEID", moduleId);
			mapping.set("ITEMID", itemId);
			mappings.addRow(mapping);
		}
		DataAccessUtil.getInstance().add(mappings);
	}

	/** Removes the item's associations with accounts. */
	public void deleteAssociationToAllAcc(Long itemId, Long moduleId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountItemMapping"));
		query.addSelectColumn(Column.getColumn("AccountItemMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountItemMapping", "ITEMID"), itemId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountItemMapping", "MODULEID"), moduleId, QueryConstants.EQUAL)));
		DataObject mappings = DataAccessUtil.getInstance().get(query);
		mappings.deleteRows("AccountItemMapping", (Criteria) null);
		DataAccessUtil.getInstance().update(mappings);
	}
}
