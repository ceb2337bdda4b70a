package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;
import java.util.Iterator;

/** Multi-level approvals of requests: levels (ApprovalLevel) numbered from 1, each with its approvers (Approval). */
public abstract class RequestMLAUtil {

	protected RequestMLAUtil() {
	}

	/** The edition's utility (REQUESTMLA_UTIL). */
	public static RequestMLAUtil getInstance() throws Exception {
		return (RequestMLAUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTMLA_UTIL", null);
	}

	protected RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception {
		return new RequestDetailsBean((Long) DBUtilities.getInstance().getValue("WorkOrder", "WORKORDERID", requestId, "TEMPLATEID"));
	}

	/** The number of the request's last approval level; 0 when it has none. */
	protected int getLastApprovalLevelValue(Long requestId) throws Exception {
		int last = 0;
		for (Object level : DBUtilities.getInstance().getResultVector("ApprovalLevel",
				new Criteria(Column.getColumn("ApprovalLevel", "WORKORDERID"), requestId, QueryConstants.EQUAL), "LEVELNO")) {
			last = Math.max(last, ((Number) level).intValue());
		}
		return last;
	}

	/** The approval stages the request's template has for the request, with their approvers (EscalateToN). */
	protected abstract DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception;

	/** The table of those stages, and its stage number column. */
	protected abstract String getServiceApproverMappingTable();

	protected abstract String getStageIdColumnName();

	/** The name of the request's next approval level. */
	public abstract String getNextApprovalLevelName(Long requestId) throws Exception;

	/** A request added from a template: the first approval stage its template has for it becomes its next level. */
	public void addTemplateApprovalLevel(WorkOrder woBean) throws Exception {
		DataObject stages = getTemplateConfiguredApproversDO(woBean.getTemplateID(), woBean.getId());
		Row first = null;
		for (Iterator<Row> rows = stages.getRows(getServiceApproverMappingTable()); rows.hasNext();) {
			Row stage = rows.next();
			first = first == null || ((Number) stage.get(getStageIdColumnName())).intValue() < ((Number) first.get(getStageIdColumnName())).intValue() ? stage : first;
		}
		if (first == null) {
			return;
		}
		ArrayList<Long> users = new ArrayList<>(), orgRoles = new ArrayList<>();
		for (Iterator<Row> rows = stages.getRows("EscalateToN"); rows.hasNext();) {
			Row approver = rows.next();
			if (first.get("ESCALATETOID").equals(approver.get("ESCALATETOID"))) {
				if (approver.get("USERID") != null) {
					users.add(approver.getLong("USERID"));
				} else {
					orgRoles.add(approver.getLong("ORGROLEID"));
				}
			}
		}
		addServiceApproval(woBean, users, orgRoles);
	}

	/** Adds the request's next approval level, in the account of the call, with the users and org roles as its approvers. */
	public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {
		DataObject approval = new DataObject();
		Row level = new Row("ApprovalLevel");
		level.set("WORKORDERID", woBean.getId());
		level.set("LEVELNO", getLastApprovalLevelValue(woBean.getId()) + 1);
		level.set("LEVELNAME", getNextApprovalLevelName(woBean.getId()));
		level.set("ACCOUNTID", MSPThreadLocal.getAccountId());
		approval.addRow(level);
		DataAccessUtil.getInstance().add(approval);
		for (String column : new String[] {"USERID", "ORGROLEID"}) {
			for (Long approver : "USERID".equals(column) ? servApproversList : orgRolesList) {
				Row row = new Row("Approval");
				row.set("APPROVALLEVELID", level.get("APPROVALLEVELID"));
				row.set(column, approver);
				approval.addRow(row);
			}
		}
		DataAccessUtil.getInstance().update(approval);
	}
}
