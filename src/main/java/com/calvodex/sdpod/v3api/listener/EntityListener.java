package com.calvodex.sdpod.v3api.listener;

/** Hears of each database event of the entities it is registered for in the metadata. */
public interface EntityListener {
	void afterDBEvent(EntityEvent event) throws Exception;
}
