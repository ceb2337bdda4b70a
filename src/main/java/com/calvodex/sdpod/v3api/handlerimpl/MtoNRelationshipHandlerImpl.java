/*
 * Handles the links of a many-to-many relationship as records of its child entity. handleOperation
 * authorizes against the parent entity and shapes the request into a bean whose child entry holds
 * the linked id, from the body on add or from the URL on delete. An add writes one mapping row
 * pairing the parent id with a child id that must exist. A delete removes the mapping rows of that
 * pair. A GET lists child records inner-joined to the mapping table and filtered to the parent.
 * The relationship field supplies the mapping table, both columns and the response key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The links of a many-to-many relationship under the parent record in the URL: GET lists the linked records,
 * POST {"<child entity>": {"id": ..}} links one (an existing record, read before the authorization), DELETE .../{id} unlinks it.
 */
public class MtoNRelationshipHandlerImpl extends DefaultEntityHandler {
	/**
	 * Supplies the mapping table, its parent and child columns, and the name used as both the
	 * operation name and the response key.
	 */
	protected final ManyToManyRelationship relationship;

	public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship) {
		// The handler's entity is the child, so entity's name, table and id column all refer to
		// the linked records.
		super(relationship.getChildEntity());
		this.relationship = relationship;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Authorization is against the parent entity, carrying the parent's navigation info and
		// the relationship name as the operation name.
		AuthInfo info = new AuthInfo(relationship.getParentEntity(), apiRequest.operation);
		info.parentInfo = apiRequest.navigationInfo;
		info.operationName = relationship.getName();
		apiRequest.authInfo = info;
		EntityBeanObject link = new EntityBeanObject();
		JSONObject input = apiRequest.inputData.getInputJSON();
		if (input != null) {
			link.copyFrom(input, true);
		}
		if (apiRequest.operation == EntityOperation.DELETE) {
			// For a delete the URL id is placed under the child's name, giving the bean the same
			// shape as an add body.
			link.put(entity.getName(), new JSONObject().put("id", apiRequest.entityId));
		}
		// The child id is validated before isAuthorized, so an unknown or missing id fails with
		// INVALID_VALUE even for a caller who would be refused.
		Long childId = apiRequest.operation == EntityOperation.ADD ? linkedId(link) : null;
		if (!isAuthorized(info, entity.getRoles(), link, apiRequest)) {
			throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
		}
		JSONObject data = new JSONObject();
		switch (apiRequest.operation) {
			case ADD:
				DataObject added = new DataObject();
				Row row = new Row(relationship.getMappingTable());
				// The parent id comes from the URL path; the child id is the one already checked
				// to exist.
				row.set(relationship.getParentColumn(), apiRequest.navigationInfo.getParentId());
				row.set(relationship.getChildColumn(), childId);
				added.addRow(row);
				DataAccessUtil.getInstance().add(added);
				data.put(entity.getName(), new JSONObject().put("id", childId));
				break;
			case DELETE:
				SelectQuery mapping = new SelectQueryImpl(Table.getTable(relationship.getMappingTable()));
				mapping.addSelectColumn(Column.getColumn(relationship.getMappingTable(), "*"));
				// The rows are selected for exactly this parent and child pair, so deleteRows with
				// no criteria marks only that pair's rows, and update writes the deletions.
				mapping.setCriteria(new Criteria(Column.getColumn(relationship.getMappingTable(), relationship.getParentColumn()),
						apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(relationship.getMappingTable(), relationship.getChildColumn()), apiRequest.entityId, QueryConstants.EQUAL)));
				DataObject removed = DataAccessUtil.getInstance().get(mapping);
				removed.deleteRows(relationship.getMappingTable(), null);
				DataAccessUtil.getInstance().update(removed);
				break;
			case GET:
				// Without list_info, a ListInfo built from null is used.
				ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
				SelectQuery query = getSelectQuery();
				// The list's own search criteria come first, and the parent filter is ANDed on
				// afterwards.
				query.setCriteria(appendCriteriaForNavInfo(listInfo, apiRequest.navigationInfo, getSearchCriteria(listInfo, query)));
				data.put(relationship.getName(), linkedRecords(DataAccessUtil.getInstance().get(query)));
				break;
			// Operations other than add, delete and GET fail with NOT_FOUND.
			default:
				throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(relationship.getName());
		er.setData(data);
		return new APIResult(er);
	}

	private Long linkedId(EntityBeanObject link) throws Exception {
		EntityBeanObject child = link.getEntityBeanObject(entity.getName());
		// The id counts as valid only when the child bean exists, has an id, and the child table
		// returns a value for that id.
		if (child == null || child.getId() == null
				|| DBUtilities.getInstance().getValue(entity.getTableName(), entity.getIdColumn(), child.getId(), entity.getIdColumn()) == null) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), entity.getName());
		}
		return child.getId();
	}

	/** The linked records, each with its id and the fields of its own table. */
	private JSONArray linkedRecords(DataObject dobj) throws Exception {
		JSONArray records = new JSONArray();
		Iterator<Row> rows = dobj.getRows(entity.getTableName());
		while (rows.hasNext()) {
			Row row = rows.next();
			JSONObject record = new JSONObject().put("id", row.get(entity.getIdColumn()));
			for (Field field : entity.getFields()) {
				// Only fields stored in the child's own table that are neither dynamic nor
				// multi-valued are copied. A null column is written as JSONObject.NULL, because
				// org.json drops a key put with null.
				if (field.getTableName().equalsIgnoreCase(entity.getTableName()) && !field.isDynamicField() && !field.isMultiValued()) {
					record.put(field.getName(), row.get(field.getColumnName()) == null ? JSONObject.NULL : row.get(field.getColumnName()));
				}
			}
			records.put(record);
		}
		return records;
	}

	/** The linked entity's records joined to the mapping table. */
	@Override
	protected SelectQuery getSelectQuery() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		// The inner join keeps only child records that have a mapping row.
		query.addJoin(new Join(entity.getTableName(), relationship.getMappingTable(), new String[] {entity.getIdColumn()},
				new String[] {relationship.getChildColumn()}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		return query;
	}

	/** The criteria laid on the list: the links of the parent record, ANDed to the given ones. */
	protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception {
		// The filter is on the mapping table's parent column, which is available because
		// getSelectQuery joins that table.
		return APIFrameworkUtil.mergeCriteria(orig, new Criteria(Column.getColumn(relationship.getMappingTable(), relationship.getParentColumn()),
				navInfo.getParentId(), QueryConstants.EQUAL));
	}
}
