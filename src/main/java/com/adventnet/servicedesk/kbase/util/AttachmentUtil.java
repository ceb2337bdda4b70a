package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** The files of attachments (Attachment rows; their PATH says where the file is kept). */
public class AttachmentUtil {
	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	public static AttachmentUtil getInstance() {
		return INSTANCE;
	}

	/** A new key for an attachment being uploaded. */
	public String getAttachmentKey() {
		return UUID.randomUUID().toString();
	}

	/** Moves the file to the path of the stored attachment; false when there is no such attachment or the file cannot be put there. */
	public boolean moveAttachments(File source, String path, Long attachmentId, Object extra) throws Exception {
		if (DBUtilities.getInstance().getResultObject("Attachment", new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL), "PATH") == null) {
			return false;
		}
		try {
			Files.createDirectories(Path.of(path).getParent());
			Files.move(source.toPath(), Path.of(path), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Keeps a copy of the file as an attachment (Attachment, under the attachments folder) of the record's attachments field, linked
	 * in the field's table. A missing file is not attached: the answer's status is then FAILED.
	 */
	public EntityOrRelationshipResponse handleAttachments(File file, Object p2, Object p3, Entity entity, Long entityId, Field field, Long userId,
			Object p8) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment");
		if (!file.isFile()) {
			er.setFinalStatus(MessageType.FAILED);
			return er;
		}
		String key = getAttachmentKey();
		Path path = Path.of(ServiceDeskUtil.getSetting("sdp.attachments.dir", "SDP_ATTACHMENTS_DIR", "data/attachments"), entity.getName(),
				String.valueOf(entityId), key, file.getName()).toAbsolutePath();
		Files.createDirectories(path.getParent());
		Files.copy(file.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
		DataObject attachment = new DataObject();
		Row row = new Row("Attachment");
		row.set("NAME", file.getName());
		row.set("ATTACHMENTSIZE", file.length());
		row.set("MODULE", entity.getName());
		row.set("ATTACHMENTKEY", key);
		row.set("PATH", path.toString());
		attachment.addRow(row);
		DataAccessUtil.getInstance().add(attachment);
		DataObject link = new DataObject();
		Row linkRow = new Row(field.getTableName());
		linkRow.set(field.getKeyColumn(), entityId);
		linkRow.set(field.getColumnName(), row.get("ATTACHMENTID"));
		link.addRow(linkRow);
		DataAccessUtil.getInstance().add(link);
		er.setData(new org.json.JSONObject().put("id", row.get("ATTACHMENTID")));
		return er;
	}
}
