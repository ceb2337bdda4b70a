package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Service (catalog) request templates: their form, their approvers and the org roles; the edition's class keeps them by account. */
public abstract class ServiceTemplateUtil {

	/** The edition's utility (SERVICETEMPLATE_UTIL). */
	public static ServiceTemplateUtil getInstance() throws Exception {
		return (ServiceTemplateUtil) ServiceDeskUtil.getUtilClassInstance("SERVICETEMPLATE_UTIL", null);
	}

	/** The fields of the request form: the request's own columns (WorkOrder), the subject mandatory. */
	public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode,
			DataObject woPersonality, boolean isArchiveMode) throws Exception {
		ArrayList<FieldDetail> fields = new ArrayList<>();
		for (Field field : Entity.getByName("request").getFields()) {
			if ("WorkOrder".equals(field.getTableName()) && field.getColumnName() != null) {
				fields.add(new FieldDetail(field.getColumnName(), field.getName(), "TITLE".equals(field.getColumnName())));
			}
		}
		return fields;
	}

	/** The users who may be chosen as approvers (all but the system user): USER_ID, FIRST_NAME, EMAILID, DEPTNAME. */
	public SelectQuery getServiceApproverSQL() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDUser", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ID", "EMAILID"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		return query;
	}

	/** The approvers of the template's stage in its default workflow (the set-up without an account); null when none. */
	public List<String> getApproversForService(Long serviceID, int stageId) throws Exception {
		return MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), "0").get((long) stageId);
	}

	/** Every org role (OrgRoles). */
	public DataObject getOrgRoles() throws Exception {
		return DataAccessUtil.getInstance().get("OrgRoles", null);
	}

	/** Copies the template's approval set-up (SLA, flags, stage approvers, level names) to its copy; from an incident template, the level names only. */
	public abstract void copyApprovalDetails(Long templateId, Long copyTemplateId, boolean isIncidentToService) throws Exception;

	/** The approvers the caller may choose, by id: users, and org roles as "<id>_orgRoleId". */
	public abstract LinkedHashMap<String, Map<String, String>> getServiceApproverDetails() throws Exception;

	/** Whether the SLA association may serve a request of that requester and site. */
	public abstract boolean validateRequestSLAAssociation(Long associationId, Long templateId, Long requesterId, Long siteId) throws Exception;

	/** The user groups of the association that the requester may be served by. */
	public abstract List<Long> filterReqAccUgs(Long userId, List<Long> assnUserGroups) throws Exception;

	/** The criteria of the SLA associations offered on the template's form, narrowed to those the user may have. */
	public abstract Criteria modifySLAAllowedValueCriteriaForServiceRequestTemplate(Criteria cri, Long userId, Long templateId) throws Exception;
}
