package com.calvodex.sdpod.v3api.workflow.event;

/** An event the program raises on an entity by itself (not a caller's add, update or delete). */
public interface EntityInternalEvent {
	/** The message key describing the operation. */
	String getI18NKeyForOperationDescription();

	/** The parameters of that message, or null. */
	Object getParamsForOperationDescription();

	/** The event's name. */
	String getEntityInternalEventAsString();
}
