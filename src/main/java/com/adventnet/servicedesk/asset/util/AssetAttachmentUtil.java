package com.adventnet.servicedesk.asset.util;

/** Attachments of assets and accounts; getInstance() hands out the edition's class. */
public class AssetAttachmentUtil {

	public AssetAttachmentUtil() throws Exception {
	}

	public static AssetAttachmentUtil getInstance() throws Exception {
		return MSPAssetAttachmentUtil.getInstance();
	}
}
