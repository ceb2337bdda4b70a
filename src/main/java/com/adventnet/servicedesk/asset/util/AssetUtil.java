/*
 * Finds a resource type's id from its TYPE name through one shared instance; the lookup asks
 * DBUtilities for a single column of the ResourceType row that matches.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** Asset lookups. */
public class AssetUtil {
	private static final AssetUtil INSTANCE = new AssetUtil();

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	/** The resource type of that name (ResourceType.TYPE), or null. */
	public Long getResourceTypeId(String typeName) throws Exception {
		// The name must match TYPE exactly (EQUAL), and the cast expects RESOURCETYPEID to come
		// back as a Long.
		return (Long) DBUtilities.getInstance().getResultObject("ResourceType",
				new Criteria(Column.getColumn("ResourceType", "TYPE"), typeName, QueryConstants.EQUAL), "RESOURCETYPEID");
	}
}
