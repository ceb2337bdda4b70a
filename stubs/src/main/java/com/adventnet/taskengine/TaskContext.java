// A small stand-in for the maker's task engine: what a task is run with.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {
	private final DataObject input;

	public TaskContext(DataObject input) {
		this.input = input;
	}

	/** The DataObject the task was scheduled with. */
	public DataObject getInputDataObject() {
		return input;
	}
}
