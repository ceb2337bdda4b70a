package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Queries about request (service) templates. */
public class MSPRequestTemplateCacheUtil {
	private static final MSPRequestTemplateCacheUtil INSTANCE = new MSPRequestTemplateCacheUtil();

	public static MSPRequestTemplateCacheUtil getInstance() {
		return INSTANCE;
	}

	/** A new query of the templates' SLA associations with the accounts they are kept to (none: every account). */
	public SelectQuery getServiceTemplateSLAAssociationsSQL() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		query.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssociationAcc_Mapping", new String[] {"ID"}, new String[] {"ASSOCIATIONID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
		query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "*"));
		return query;
	}
}
