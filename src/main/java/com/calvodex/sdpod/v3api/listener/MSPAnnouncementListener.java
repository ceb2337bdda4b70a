/*
 * Keeps an announcement's association with all accounts in step with its lifecycle, then runs the
 * parent announcement handling. On add or update the association is set from the new bean's id and
 * its is_global flag; on delete it is removed using the id from the read-only old bean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

public class MSPAnnouncementListener extends AnnouncementListener {
	private static Logger logger = Logger.getLogger(MSPAnnouncementListener.class.getName());
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        Long moduleId = MSPDeskUtil.getInstance().getMSPModuleId("Announcement");
        if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)){

            EntityBeanObject AnnouncementObj = event.new_beanobj;
            // A bean without is_global counts as not global.
            boolean is_global = false;
            if(AnnouncementObj.has("is_global")){
                is_global = AnnouncementObj.getBoolean("is_global");
            }
	    Long announcementId =AnnouncementObj.getLong("id");
	    MSPDeskUtil.getInstance().associateToAllAcc(announcementId, moduleId, is_global);
        }else if(event.getType().equals(EventType.DELETE)){
            EntityBeanObject AnnouncementObj = event.old_ro_beanobj;
            Long announcementId =AnnouncementObj.getLong("id");
            MSPDeskUtil.getInstance().deleteAssociationToAllAcc(announcementId, moduleId);
        }

        // The parent handling runs after the account step for every event type.
        super.afterDBEvent(event);
    }


}
