package com.calvodex.sdpod.v3api.listener;

/** The announcement entity's listener. The core keeps no data derived from announcements, so it has nothing to follow up. */
public class AnnouncementListener implements EntityListener {
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}
}
