package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of users follow their records: a user's "account" is its RequesterAccountMapping row, a technician's
 * "associated_accounts" its TechnicianAccountMapping rows. This is their only writer.
 */
public class MSPUserAPIUtil {
	private static final MSPUserAPIUtil INSTANCE = new MSPUserAPIUtil();

	public static MSPUserAPIUtil getInstance() {
		return INSTANCE;
	}

	/** After an add or update, the given accounts' rows are added and the dropped ones' deleted; after a delete, all go. */
	public void handleAfterDBOperations(EntityEvent event) throws Exception {
		Field field = event.getEntity().getFieldByName("user".equals(event.getEntity().getName()) ? "account" : "associated_accounts");
		DataAccessUtil data = DataAccessUtil.getInstance();
		if (event.getType() == EventType.DELETE) {
			for (String[] mapping : new String[][] {{"RequesterAccountMapping", "USERID"}, {"TechnicianAccountMapping", "TECHNICIANID"}}) {
				DataObject rows = data.get(mapping[0], new Criteria(Column.getColumn(mapping[0], mapping[1]), event.old_ro_beanobj.getId(), QueryConstants.EQUAL));
				rows.deleteRows(mapping[0], (Criteria) null);
				data.update(rows);
			}
			return;
		}
		EntityBeanObject given = event.request.inputData.getCurrentBeanObject();
		if (field == null || !given.isUserGivenField(field.getName())) {
			return;
		}
		Long userId = event.new_beanobj.getId();
		List<Long> accounts = FieldTypes.idsOf(field, given);
		List<Long> stored = FieldTypes.idsOf(field, event.old_ro_beanobj);
		Criteria ofUser = new Criteria(Column.getColumn(field.getTableName(), field.getKeyColumn()), userId, QueryConstants.EQUAL);
		DataObject rows = data.get(field.getTableName(), ofUser);
		List<Long> dropped = new ArrayList<>(stored);
		dropped.removeAll(accounts);
		rows.deleteRows(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), dropped.toArray(), QueryConstants.IN));
		for (Long account : accounts) {
			if (!stored.contains(account)) {
				Row row = new Row(field.getTableName());
				row.set(field.getKeyColumn(), userId);
				row.set(field.getColumnName(), account);
				rows.addRow(row);
			}
		}
		data.update(rows);
		event.new_beanobj.put(field.getName(), given.get(field.getName()));
	}

	/** Whether organisation users count as contacts (GlobalConfig MSP/OrganizationUserAsContact; off when absent). */
	public boolean isOrganizationUserAsContact() throws Exception {
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("OrganizationUserAsContact", "MSP"));
	}

	/** The user type of that name (SDUserType), or null. */
	public Long getSDUserTypeID(String typeName) throws Exception {
		return (Long) DBUtilities.getInstance().getValue("SDUserType", "TYPENAME", typeName, "TYPEID");
	}

	/** The accounts the technician serves (TechnicianAccountMapping), as a new Vector of their ids. */
	public java.util.Vector getTechnicianAccountMappingCache(Long technicianId) throws Exception {
		return DBUtilities.getInstance().getResultVector("TechnicianAccountMapping",
				new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), technicianId, QueryConstants.EQUAL), "ACCOUNTID");
	}
}
