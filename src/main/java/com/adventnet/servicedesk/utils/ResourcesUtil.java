package com.adventnet.servicedesk.utils;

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
}
