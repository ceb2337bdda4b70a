package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The files of attachments (Attachment rows; their PATH says where the file is kept), and the attachments of modules
 * (SDeskAttachment rows linked to a record by the module's table). getInstance() hands out the edition's class (ATTACHMENT_UTIL).
 */
public class AttachmentUtil {
	/** Each module's link table and the column holding the record's id. */
	private static final Map<String, String[]> MODULE_TABLES = Map.of("account", new String[] {"AccountAttachments", "ACCOUNTID"},
			"subaccount", new String[] {"AccountAttachments", "ACCOUNTID"}, "acccontdetail", new String[] {"AccContAttachment", "ACCCONTDETAILID"});

	public static AttachmentUtil getInstance() {
		try {
			return (AttachmentUtil) ServiceDeskUtil.getUtilClassInstance("ATTACHMENT_UTIL", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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

	/** The record's attachments of the module (id → name) that also meet the criteria (none: all). */
	public Hashtable getAttachments(String moduleName, Long entityId, Criteria criteria) throws Exception {
		Hashtable<Long, String> attachments = new Hashtable<>();
		String[] link = MODULE_TABLES.get(moduleName.toLowerCase());
		if (link == null) {
			return attachments;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
		query.addJoin(new Join("SDeskAttachment", link[0], new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		Criteria ofRecord = new Criteria(Column.getColumn(link[0], link[1]), entityId, QueryConstants.EQUAL);
		query.setCriteria(criteria == null ? ofRecord : ofRecord.and(criteria));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SDeskAttachment");
		while (rows.hasNext()) {
			Row row = rows.next();
			attachments.put(row.getLong("ATTACHMENTID"), String.valueOf(row.get("NAME")));
		}
		return attachments;
	}

	public Hashtable getAttachments(String moduleName, Long entityId, boolean fetchToBeDisplayedOnly) throws Exception {
		return getAttachments(moduleName, entityId, (Criteria) null);
	}

	/** Deletes the attachment with its module links; "success", or "failure" when there is no such attachment. */
	public String deleteAttachments(Long attachId, Boolean isCommonAttachment) throws Exception {
		boolean found = false;
		for (String table : new String[] {"SDeskAttachment", "AccountAttachments", "AccContAttachment"}) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			query.setCriteria(new Criteria(Column.getColumn(table, "ATTACHMENTID"), attachId, QueryConstants.EQUAL));
			DataObject rows = DataAccessUtil.getInstance().get(query);
			if (rows.containsTable(table)) {
				rows.deleteRows(table, (Criteria) null);
				DataAccessUtil.getInstance().update(rows);
				found = found || table.equals("SDeskAttachment");
			}
		}
		return found ? "success" : "failure";
	}

	/** Whether the module's attachments carry a visibility status: none here. */
	public boolean isVisibilityStatusAvailableModule(String module) throws Exception {
		return false;
	}

	/** Whether the user may see the module's restricted attachments: always here. */
	public boolean canUserViewRestrictedAttachments(String module, Long userId) throws Exception {
		return true;
	}

	public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
		return true;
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
