package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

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
}
