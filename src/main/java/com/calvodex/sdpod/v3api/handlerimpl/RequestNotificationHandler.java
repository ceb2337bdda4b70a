/*
 * Stores and reads a request's notifications together with their addresses. On add, the notify-CC
 * setting is first read into a static flag. convertToDO then appends one NotificationToAddr row
 * per address to the notification's rows and writes a notification entry to the parent request's
 * history. On read, convertToJSON loads the notification's address rows and groups them back into
 * "to", "cc" and "bcc" arrays by their ADDRTYPE.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Notifications sent on a request (under /requests/{id}/notifications): the notification row, one NotificationToAddr
 * row per TO, CC and BCC address, and a history entry of the request.
 */
public class RequestNotificationHandler extends DefaultEntityHandler {
	/**
	 * Kept in the same order as the three arrays convertToDO reads from the bean. Each value is
	 * both the ADDRTYPE stored and the JSON key read back.
	 */
	private static final String[] ADDRESS_TYPES = {"to", "cc", "bcc"};

	public RequestNotificationHandler(Entity entity) {
		super(entity);
	}

	/** Each notification reads the notify-CC setting as it stands (GlobalConfig Notification/IS_NOTIFY_CC_USERS_ENABLED). */
	@Override
	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		// The flag is static, so it holds the value from the most recent notification add. Any
		// value other than "true" (ignoring case), including a missing one, turns it off.
		ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED = "true".equalsIgnoreCase(
				GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_NOTIFY_CC_USERS_ENABLED", "Notification"));
		return super.add(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NotificationBean bean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		JSONArray[] addresses = {bean.getEmailTO(), bean.getEmailCC(), bean.getEmailBCC()};
		// Index i pairs ADDRESS_TYPES[i] with addresses[i]. A null array adds no rows for that
		// type.
		for (int i = 0; i < ADDRESS_TYPES.length; i++) {
			for (int j = 0; addresses[i] != null && j < addresses[i].length(); j++) {
				Row address = new Row("NotificationToAddr");
				// Each address object must carry email_id. getString throws when it is missing,
				// and the add fails.
				address.set("EMAILID", addresses[i].getJSONObject(j).getString("email_id"));
				address.set("ADDRTYPE", ADDRESS_TYPES[i]);
				dobj.addRow(address);
			}
		}
		// The history entry is written here, while the rows are being converted, not after the
		// notification is stored.
		WorkOrderAPIUtil.getInstance().addNotificationHistory(apiRequest.navigationInfo.getParentId());
		return dobj;
	}

	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationToAddr"));
		query.addSelectColumn(Column.getColumn("NotificationToAddr", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotificationToAddr", "NOTIFICATIONID"), bean.getId(), QueryConstants.EQUAL));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("NotificationToAddr");
		// All three keys are set first, so a type with no addresses still returns an empty array.
		for (String type : ADDRESS_TYPES) {
			bean.put(type, new JSONArray());
		}
		while (rows.hasNext()) {
			Row row = rows.next();
			// ADDRTYPE picks the array. Only to, cc and bcc exist as keys, so any other stored
			// type makes getJSONArray throw.
			bean.getJSONArray(row.getString("ADDRTYPE")).put(new JSONObject().put("email_id", row.getString("EMAILID")));
		}
		return bean;
	}
}
