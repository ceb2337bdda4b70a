package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Projects (ProjectDetails, with their account in ProjectAccMapping). Gets and lists keep to the projects that
 * applyScopingRulesForSelectQuery leaves; an add stores the account on the thread (put there by the validator) as the
 * project's mapping; each add and update writes a ProjectHistory entry. The project's user fields take their choices
 * from the v3 ProjectUtil.
 */
public class ProjectHandler extends DefaultEntityHandler {

	public ProjectHandler(Entity entity) {
		super(entity);
	}

	/** Narrows a query of projects to those the caller may see; the core applies no rule. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	private Criteria getScopeCriteria(APIRequest apiRequest) throws Exception {
		SelectQuery query = getSelectQuery();
		applyScopingRulesForSelectQuery(query, apiRequest);
		return query.getCriteria();
	}

	@Override
	protected Criteria getListCriteria(APIRequest apiRequest) throws Exception {
		return APIFrameworkUtil.mergeCriteria(super.getListCriteria(apiRequest), getScopeCriteria(apiRequest));
	}

	/** The stored project, if it is within the caller's scope; else not found. */
	@Override
	protected DataObject fetch(Long id) throws Exception {
		SelectQuery query = getSelectQuery();
		applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),
				new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL)));
		if (!DataAccessUtil.getInstance().get(query).containsTable(entity.getTableName())) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		return super.fetch(id);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		mapToThreadAccount(dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		mapToThreadAccount(dobj);
	}

	/** The project's mapping row takes the account on the thread, when there is one. */
	private static void mapToThreadAccount(DataObject dobj) {
		Row mapping = dobj.getRow("ProjectAccMapping");
		if (mapping != null && AccountThreadLocal.getAccountId() != null) {
			mapping.set("ACCOUNTID", AccountThreadLocal.getAccountId());
			dobj.updateRow(mapping);
		}
	}

	@Override
	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		EntityBeanObject project = super.add(apiRequest);
		addHistory(project.getId(), "CREATE", apiRequest);
		return project;
	}

	@Override
	protected EntityBeanObject update(APIRequest apiRequest) throws Exception {
		EntityBeanObject project = super.update(apiRequest);
		addHistory(project.getId(), "UPDATE", apiRequest);
		return project;
	}

	private static void addHistory(Long projectId, String operation, APIRequest apiRequest) throws Exception {
		Row history = new Row("ProjectHistory");
		history.set("PROJECTID", projectId);
		history.set("OPERATION", operation);
		history.set("OPERATOR", apiRequest.userId);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		DataObject dobj = new DataObject();
		dobj.addRow(history);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * The criteria of a project history list: the entries of the project (of every project when entityId is null) that
	 * meet the list_info's search_criteria as they stand when this is called.
	 */
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		Criteria ofProject = entityId == null ? null : new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), entityId, QueryConstants.EQUAL);
		ProjectHistoryHandler history = (ProjectHistoryHandler) Entity.getByName("project_history").getHandler();
		return APIFrameworkUtil.mergeCriteria(ofProject, history.getFieldSearchCriteria(input));
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return ProjectUtil.getInstance().getCriteriaForAllowedValues(super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id,
				referringField, referEntJSON, currentValueInDB, apiRequest), id, referringField, referEntJSON, apiRequest);
	}
}
