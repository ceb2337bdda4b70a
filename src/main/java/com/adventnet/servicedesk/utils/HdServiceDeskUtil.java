package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

/** The help desk's request answers: statuses, the current user, and the utility registry. */
public class HdServiceDeskUtil {
	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The utility registered under the key, from the same registry as ServiceDeskUtil's. */
	public static Object getUtilClassInstance(String key, Object arg) throws Exception {
		return ServiceDeskUtil.getUtilClassInstance(key, arg);
	}

	/** The request status of that name (StatusDefinition), or null. */
	public Long getStatusID(String statusName) throws Exception {
		Row status = status(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName);
		return status == null ? null : status.getLong("STATUSID");
	}

	/** Whether the status keeps a request pending (open). */
	public boolean getIsPending(Long statusId) throws Exception {
		Row status = status(Column.getColumn("StatusDefinition", "STATUSID"), statusId);
		return status != null && status.getBoolean("ISPENDING");
	}

	private static Row status(Column column, Object value) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("StatusDefinition"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		query.setCriteria(new Criteria(column, value, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query).getFirstRow("StatusDefinition");
	}

	/** The user of the current call. */
	public Long getUserId() {
		return ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
	}

	public boolean isTechnicianCheck(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}

	/** The on/off setting (GlobalConfig "DefaultConfig"), false unless set to true. */
	public Object getDefaultConfigValue(String key) throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("DefaultConfig", key);
	}

	/** "Technician" or "Requester": the kind of the current user. */
	public String getUserType() throws Exception {
		return ServiceDeskUtil.getInstance().getUserType();
	}
}
