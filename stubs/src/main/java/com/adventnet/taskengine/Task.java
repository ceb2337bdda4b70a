// A small stand-in for the maker's task engine: a task the Scheduler runs.
package com.adventnet.taskengine;

public interface Task {
	void executeTask(TaskContext context) throws Exception;

	void stopTask();
}
