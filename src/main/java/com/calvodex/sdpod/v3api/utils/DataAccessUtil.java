package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;

/** The v3 API's writes of DataObjects, through the persistence layer. */
public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/** Inserts the DO's new rows. */
	public DataObject add(DataObject dobj) throws Exception {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dobj);
	}
}
