package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.ThreadTransactionManager;
import com.adventnet.ds.query.UpdateQueryImpl;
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

	/** Runs the update query; the number of rows it changed. */
	public int update(UpdateQueryImpl query) throws Exception {
		return RelationalAPI.getInstance().update(query);
	}

	/** The transactions of the current thread. */
	public TransactionManager getUserTransaction() {
		return new ThreadTransactionManager();
	}
}
