/*
 * Ties each attachment added under an account to that account and its help desk, lists only that
 * account's attachments, and deletes one only after the caller is authorized on its stored form.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Attachments of an account (SDeskAttachment linked by AccountAttachments): added for the account's own help desk
 * (HELPDESKID = the account); deleted through AttachmentUtil, as common ones when HELPDESKID is empty.
 */
public class AccountAttachmentHandler extends DefaultEntityHandler {

	public AccountAttachmentHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// The account comes from the URL's parent record, so the same id fills the link row's
		// ACCOUNTID and HELPDESKID and the attachment row's HELPDESKID.
		Long accountId = apiRequest.navigationInfo.getParentId();
		dobj.getRow("AccountAttachments").set("ACCOUNTID", accountId);
		dobj.getRow("AccountAttachments").set("HELPDESKID", accountId);
		dobj.getRow(entity.getTableName()).set("HELPDESKID", accountId);
		return dobj;
	}

	@Override
	protected Criteria getListCriteria(APIRequest apiRequest) throws Exception {
		return new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
	}

	@Override
	protected void delete(APIRequest apiRequest) throws Exception {
		DataObject dobj = fetch(apiRequest.entityId);
		authorize(apiRequest, convertToJSON(apiRequest, dobj), null);
		// A null HELPDESKID on the stored row makes AttachmentUtil treat the attachment as a
		// common one.
		AttachmentUtil.getInstance().deleteAttachments(apiRequest.entityId, dobj.getRow(entity.getTableName()).get("HELPDESKID") == null);
	}
}
