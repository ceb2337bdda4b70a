// A small stand-in for the maker's task engine: runs scheduled tasks on a background thread of this process.
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final Scheduler INSTANCE = new Scheduler();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(work -> {
		Thread thread = new Thread(work, "task-engine");
		thread.setDaemon(true);
		return thread;
	});

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs a new instance of the task class with the DataObject in its context, in the background, once the
	 * caller's transaction has committed. The timing and pool arguments of the maker's engine are not used:
	 * every task runs once, at once, on the one background thread.
	 */
	public void executeAsynchronously(String taskClassName, long delay, Object schedule, Object userInfo, int retries,
			DataObject input, String pool) throws Exception {
		Task task = (Task) Class.forName(taskClassName).getConstructor().newInstance();
		RelationalAPI.getInstance().runAfterCommit(() -> executor.submit(() -> {
			try {
				task.executeTask(new TaskContext(input));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Task " + taskClassName + " failed", e);
			}
		}));
	}
}
