/*
 * Fills an attachment's PATH before it is stored, from the attachments folder setting (default
 * data/attachments) and the row's module, parent record and key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.nio.file.Path;

/** Attachments of a record: each is given the path its file is kept at, under the attachments folder (setting sdp.attachments.dir). */
public class AttachmentHandler extends DefaultEntityHandler {

	public AttachmentHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getRow(entity.getTableName());
		Path folder = Path.of(ServiceDeskUtil.getSetting("sdp.attachments.dir", "SDP_ATTACHMENTS_DIR", "data/attachments"));
		// Example: module "request", parent 5, key 9 and name "dir/a.txt" resolve to
		// data/attachments/request/5/9/a.txt, made absolute; getFileName keeps only the name's
		// last element.
		row.set("PATH", folder.resolve(String.valueOf(row.get("MODULE"))).resolve(String.valueOf(apiRequest.navigationInfo.getParentId()))
				.resolve(String.valueOf(row.get("ATTACHMENTKEY"))).resolve(Path.of(String.valueOf(row.get("NAME"))).getFileName()).toAbsolutePath().toString());
		return dobj;
	}
}
