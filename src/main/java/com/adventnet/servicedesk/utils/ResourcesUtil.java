package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.ThreadTransactionManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import javax.transaction.TransactionManager;

/** The program's shared resources. */
public class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** The task engine that runs scheduled and background tasks. */
	public Scheduler getTaskEngine() {
		return Scheduler.getInstance();
	}

	/** Deletes the rows that meet the criteria from the table its column names, in the call's transaction. */
	public void delete(Criteria criteria) throws Exception {
		RelationalAPI.getInstance().delete(criteria);
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	/** Inserts the DO's rows. */
	public void add(DataObject dobj) throws Exception {
		DataAccessUtil.getInstance().add(dobj);
	}

	/** The transactions of the calling thread. */
	public TransactionManager getUserTransaction() {
		return new ThreadTransactionManager();
	}
}
