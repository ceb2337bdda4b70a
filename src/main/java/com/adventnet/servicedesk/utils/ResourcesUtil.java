package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.Scheduler;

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

	/** Deletes the rows that meet the criteria from the table its columns name. */
	public int delete(Criteria criteria) throws Exception {
		return RelationalAPI.getInstance().delete(criteria);
	}
}
