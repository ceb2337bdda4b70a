package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.JoinedTable;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The generic add, get, list, update and delete of an entity. Each operation asks isAuthorized first; add
 * and update run the entity's validator; every database event is handed to the entity's listeners.
 * Subclasses change a step through the protected hooks.
 */
public class DefaultEntityHandler {
	private static final int DEFAULT_ROW_COUNT = 100;
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean;
		switch (apiRequest.operation) {
			case ADD:
				bean = add(apiRequest);
				break;
			case UPDATE:
				bean = update(apiRequest);
				break;
			case DELETE:
				delete(apiRequest);
				return result(new JSONObject());
			default:
				if (apiRequest.entityId == null) {
					return result(list(apiRequest));
				}
				bean = get(apiRequest);
		}
		return result(new JSONObject().put(entity.getKey(), bean));
	}

	private APIResult result(JSONObject data) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(data);
		return new APIResult(er);
	}

	/** Whether the caller may run the operation: by default, whether the caller has one of the roles the metadata names. */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (definedRoles == null || definedRoles.isEmpty()) {
			return true;
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), apiRequest.userId)) {
				return true;
			}
		}
		return false;
	}

	protected void authorize(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject bean) throws Exception {
		apiRequest.authInfo = new AuthInfo(entity, apiRequest.operation);
		apiRequest.authInfo.oldBean = oldBean;
		apiRequest.authInfo.parentInfo = apiRequest.navigationInfo;
		if (!isAuthorized(apiRequest.authInfo, entity.getRoles(), bean, apiRequest)) {
			throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
		}
	}

	/** Refuses a call on a sub-resource of a record unless the record exists and this handler authorizes the call on it. */
	public void authorizeSubResource(APIRequest apiRequest) throws Exception {
		NavigationInfo navigation = apiRequest.navigationInfo;
		EntityBeanObject parent = convertToJSON(apiRequest, fetch(navigation.getParentId()));
		AuthInfo info = new AuthInfo(entity, apiRequest.operation);
		info.oldBean = parent;
		info.operationName = navigation.getRefField();
		info.parentInfo = navigation;
		info.referringField = entity.getFieldByName(navigation.getRefField());
		if (!isAuthorized(info, entity.getRoles(), parent, apiRequest)) {
			throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
		}
	}

	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = inputBean(apiRequest, null);
		authorize(apiRequest, null, bean);
		validate(apiRequest, null, bean);
		apiRequest.entityId = persistNew(convertToDO(apiRequest));
		EntityBeanObject stored = convertToJSON(apiRequest, fetch(apiRequest.entityId));
		fireEvent(EventType.ADD, apiRequest, new LinkedHashMap<>(), stored, null);
		return convertToJSON(apiRequest, fetch(apiRequest.entityId));
	}

	protected EntityBeanObject get(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = convertToJSON(apiRequest, fetch(apiRequest.entityId));
		authorize(apiRequest, bean, bean);
		return bean;
	}

	protected EntityBeanObject update(APIRequest apiRequest) throws Exception {
		DataObject dobj = fetch(apiRequest.entityId);
		EntityBeanObject oldBean = convertToJSON(apiRequest, dobj);
		EntityBeanObject bean = inputBean(apiRequest, oldBean);
		authorize(apiRequest, oldBean, bean);
		Map<String, FieldDiff> diff = validate(apiRequest, oldBean, bean);
		updateDOForEdit(apiRequest, dobj);
		DataAccessUtil.getInstance().update(dobj);
		EntityBeanObject stored = convertToJSON(apiRequest, fetch(apiRequest.entityId));
		fireEvent(EventType.UPDATE, apiRequest, diff, stored, oldBean);
		return convertToJSON(apiRequest, fetch(apiRequest.entityId));
	}

	protected void delete(APIRequest apiRequest) throws Exception {
		DataObject dobj = fetch(apiRequest.entityId);
		EntityBeanObject oldBean = convertToJSON(apiRequest, dobj);
		authorize(apiRequest, oldBean, oldBean);
		for (String table : dobj.getTableNames()) {
			JoinedTable joined = entity.getJoinedTables().get(table);
			if (joined == null || !joined.isReadOnly()) {
				dobj.deleteRows(table, null);
			}
		}
		DataAccessUtil.getInstance().update(dobj);
		fireEvent(EventType.DELETE, apiRequest, new LinkedHashMap<>(), null, oldBean);
	}

	protected JSONObject list(APIRequest apiRequest) throws Exception {
		authorize(apiRequest, null, null);
		ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
		JSONObject info = listInfo.getListInfo();
		SelectQuery sq = getSelectQuery();
		sq.setCriteria(APIFrameworkUtil.mergeCriteria(getListCriteria(apiRequest), getSearchCriteria(listInfo, sq)));
		applyEntityScope(sq);
		Field sortField = entity.getFieldByName(info.optString("sort_field", ""));
		Column sortColumn = sortField != null ? Column.getColumn(sortField.getTableName(), sortField.getColumnName())
				: Column.getColumn(entity.getTableName(), entity.getIdColumn());
		sq.addSortColumn(new SortColumn(sortColumn, !"desc".equalsIgnoreCase(info.optString("sort_order", "asc"))));
		int startIndex = Math.max(1, info.optInt("start_index", 1));
		int rowCount = Math.max(1, info.optInt("row_count", DEFAULT_ROW_COUNT));
		sq.setRange(startIndex, rowCount + 1);
		Iterator<Row> rows = DataAccessUtil.getInstance().get(sq).getRows(entity.getTableName());
		JSONArray beans = new JSONArray();
		while (rows.hasNext() && beans.length() < rowCount) {
			beans.put(convertToJSON(apiRequest, fetch(rows.next().getLong(entity.getIdColumn()))));
		}
		JSONObject outInfo = new JSONObject().put("start_index", startIndex).put("row_count", beans.length())
				.put("has_more_rows", rows.hasNext());
		return new JSONObject().put(entity.getPlural(), beans).put("list_info", outInfo);
	}

	/** The fields of the entity that its metainfo lists. */
	public JSONObject getMetaInfo(APIRequest apiRequest) throws Exception {
		authorize(apiRequest, null, null);
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields()) {
			if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				fields.put(field.getName(), new JSONObject().put("type", field.getType()).put("is_udf", field.isDynamicField()));
			}
		}
		return new JSONObject().put("metainfo", new JSONObject().put("name", entity.getName()).put("fields", fields));
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}

	/** Whether the entity's beans carry the values of its custom fields under "udf_fields". */
	protected boolean isNewUDFFlow() {
		return false;
	}

	/** The records a reference field of this entity may point to, each with its id and the referred entity's getFieldsForAllowedValues(). */
	public JSONObject getAllowedValues(APIRequest apiRequest, Field field) throws Exception {
		apiRequest.authInfo = new AuthInfo(entity, apiRequest.operation);
		apiRequest.authInfo.parentInfo = apiRequest.navigationInfo;
		apiRequest.authInfo.referringField = field;
		if (!isAuthorized(apiRequest.authInfo, entity.getRoles(), null, apiRequest)) {
			throw new SDPAPIException(APICodes.CodeEnum.UNAUTHORIZED.getCode());
		}
		Entity referred = field.getReferredEntity();
		if (referred == null) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), field.getName());
		}
		DefaultEntityHandler referredHandler = referred.getHandler();
		JSONArray values = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(allowedValuesQuery(apiRequest, field, null)).getRows(referred.getTableName());
		while (rows.hasNext()) {
			Row row = rows.next();
			JSONObject value = new JSONObject().put("id", row.get(referred.getIdColumn()));
			for (String shown : referredHandler.getFieldsForAllowedValues()) {
				Field shownField = referred.getFieldByName(shown);
				if (shownField == null && value.has(shown)) {
					continue;
				}
				value.put(shown, shownField == null || row.get(shownField.getColumnName()) == null ? JSONObject.NULL : row.get(shownField.getColumnName()));
			}
			values.put(value);
		}
		return new JSONObject().put(field.getName(), values);
	}

	/** The fields of this entity shown for each of its rows among allowed values. */
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"name"};
	}

	/**
	 * The referred entity's allowed-values query: its base criteria, narrowed by this (the referring) handler, by the
	 * list_info search of the call, and by the extra criteria.
	 */
	private SelectQuery allowedValuesQuery(APIRequest apiRequest, Field field, Criteria extra) throws Exception {
		Entity referred = field.getReferredEntity();
		DefaultEntityHandler referredHandler = referred.getHandler();
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject data = input == null ? null : input.optJSONObject(entity.getKey());
		ArrayList<Long> current = FieldTypes.idsOf(field, apiRequest.entityId == null ? null : convertToJSON(apiRequest, fetch(apiRequest.entityId)));
		SelectQuery sq = referredHandler.getSelectQueryForAllowedValues(entity, field, apiRequest.entityId, data, apiRequest);
		ArrayList<Join> joins = new ArrayList<>();
		Criteria criteria = referredHandler.getBaseCriteriaForAllowedValues(null, entity, field, apiRequest.entityId, data, current, joins, apiRequest);
		criteria = modifyCriteriaForReferEntityAllowedValues(criteria, referred, apiRequest.entityId, field, data, current, joins, apiRequest);
		if (apiRequest.inputData.listInfoObj != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, referredHandler.getSearchCriteria(apiRequest.inputData.listInfoObj, sq));
		}
		joins.forEach(sq::addJoin);
		sq.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, extra));
		referredHandler.applyEntityScope(sq);
		return sq;
	}

	/** The scope every select of the entity's records carries; called once the query has its criteria. None by default. */
	public void applyEntityScope(SelectQuery query) {
	}

	/** The records of this entity that the referring record's field points to: their ids as stored in the field's column. */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		String key = referringField.isMultiValued() ? referringField.getKeyColumn() : referringEntity.getIdColumn();
		SelectQuery ids = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
		ids.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));
		ids.setCriteria(new Criteria(Column.getColumn(referringField.getTableName(), key), referringEntityId, QueryConstants.EQUAL));
		return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), new DerivedColumn(referringField.getColumnName(), ids), QueryConstants.IN);
	}

	/** GET /{entities}[/{id}]/{operation}: an operation of the entity's own; none by default. */
	public JSONObject handleCustomOperation(APIRequest apiRequest, String operation) throws Exception {
		authorize(apiRequest, null, null);
		throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
	}

	/** The query of this entity's records that another entity's reference field may point to. */
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params,
			APIRequest apiRequest) throws Exception {
		return getSelectQuery();
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return crit;
	}

	/** The restriction of this entity's records as allowed values of another entity's reference field; null: none. */
	@SuppressWarnings("unchecked")
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
			Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData,
				(ArrayList<Long>) currentValueInDB, apiRequest);
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/** Narrows the records a reference field may point to; joins added to the list are put in the query. */
	@SuppressWarnings("unchecked")
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, (JSONObject) referEntData,
				(ArrayList<Long>) currentValueInDB, apiRequest);
	}

	/** Each reference the caller gave, by id or name, must be among the field's allowed values or already stored; its id is set. */
	protected void resolveReferences(APIRequest apiRequest, EntityBeanObject bean, EntityBeanObject oldBean) throws Exception {
		for (Field field : entity.getFields()) {
			Object value = bean.opt(field.getName());
			if (field.getReferredEntity() == null || !bean.isUserGivenField(field.getName()) || value == null || JSONObject.NULL.equals(value)) {
				continue;
			}
			ArrayList<Long> stored = FieldTypes.idsOf(field, oldBean);
			for (Object item : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value)) {
				JSONObject reference = item instanceof JSONObject ? (JSONObject) item : new JSONObject().put("id", item);
				Object id = reference.opt("id");
				if (id == null || !stored.contains(Long.valueOf(id.toString()))) {
					reference.put("id", field.getReferredEntity().getHandler().checkAllowedValueAndGetID(entity, field, apiRequest.entityId, reference, null));
				}
			}
		}
	}

	/** The id of the record a reference ({"id"} or {"name"}) points to, if it is among the field's allowed values; else 4001 on the field. */
	public Long checkAllowedValueAndGetID(APIRequest apiRequest, Field field, JSONObject reference) throws Exception {
		Entity referred = field.getReferredEntity();
		Field nameField = referred.getFieldByName("name");
		Criteria wanted = reference.has("id")
				? new Criteria(Column.getColumn(referred.getTableName(), referred.getIdColumn()), Long.valueOf(reference.get("id").toString()), QueryConstants.EQUAL)
				: nameField != null && reference.has("name")
						? new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), reference.getString("name"), QueryConstants.EQUAL, false)
						: null;
		Object id = wanted == null ? null
				: DataAccessUtil.getInstance().get(allowedValuesQuery(apiRequest, field, wanted)).getFirstValue(referred.getTableName(), referred.getIdColumn());
		if (id == null) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), field.getName());
		}
		return (Long) id;
	}

	/** On the referred entity's handler: the id of a reference ({"id"} or {"name"}) of the referring entity's field, as checked above. */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			Long currentValueInDB) throws Exception {
		return referringEntity.getHandler().checkAllowedValueAndGetID(APIContext.getAPIRequest(), referringField, thisEntityJSON);
	}

	/** The query of the entity's records: its table with its further tables joined. */
	protected SelectQuery getSelectQuery() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		for (JoinedTable joined : entity.getJoinedTables().values()) {
			sq.addJoin(new Join(entity.getTableName(), joined.getTableName(), new String[] {joined.getBaseColumn()},
					new String[] {joined.getColumn()}, joined.isReadOnly() || joined.isOptional() ? Join.LEFT_JOIN : Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(joined.getTableName(), "*"));
		}
		return sq;
	}

	/** The restriction every list of the entity carries: a child entity's records of the parent in the URL. */
	protected Criteria getListCriteria(APIRequest apiRequest) throws Exception {
		return apiRequest.navigationInfo == null || entity.getParentColumn() == null ? null
				: new Criteria(Column.getColumn(entity.getTableName(), entity.getParentColumn()), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
	}

	/** The criteria of list_info's search_criteria: one condition, or an array joined by each one's logical_operator. */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Object search = input.getListInfo().opt("search_criteria");
		JSONArray conditions = search instanceof JSONArray ? (JSONArray) search
				: search instanceof JSONObject ? new JSONArray().put(search) : new JSONArray();
		Criteria criteria = null;
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			String name = condition.optString("field");
			Field field = entity.getFieldByName(name);
			int dot = name.indexOf('.');
			Field head = field == null && dot > 0 ? entity.getFieldByName(name.substring(0, dot)) : null;
			Entity referred = head == null ? null : head.getReferredEntity();
			Field subField = referred == null ? null : referred.getFieldByName(name.substring(dot + 1));
			if (field == null && referred != null && "id".equals(name.substring(dot + 1))) {
				field = head;
			}
			if (field == null && subField == null) {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "search_criteria");
			}
			Object value = condition.has("values") ? condition.getJSONArray("values").toList().toArray() : condition.opt("value");
			int comparator = comparatorOf(condition.optString("condition", "is"), value);
			Criteria next = field != null ? getCriteriaForField(field, value, comparator)
					: getCriteriaForField(head, referred.getHandler().getCriteriaForField(subField, value, comparator), QueryConstants.IN);
			criteria = APIFrameworkUtil.mergeCriteria(criteria, next, !"or".equalsIgnoreCase(condition.optString("logical_operator", "and")));
		}
		return criteria;
	}

	private int comparatorOf(String condition, Object value) throws SDPAPIException {
		boolean many = value instanceof Object[];
		switch (condition.toLowerCase()) {
			case "is":
				return many ? QueryConstants.IN : QueryConstants.EQUAL;
			case "is not":
				return many ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL;
			case "contains":
				return QueryConstants.LIKE;
			case "greater than":
				return QueryConstants.GREATER_THAN;
			case "less than":
				return QueryConstants.LESS_THAN;
			default:
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "search_criteria");
		}
	}

	/**
	 * One field condition as a Criteria on the field's table and column; for a multi-valued field, the records
	 * with a mapping row that meets it. The field may be another entity's. For a reference the value may be a Criteria
	 * on the referred entity (a sub-field condition).
	 */
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if (comparator == QueryConstants.LIKE && val != null) {
			val = "*" + val + "*";
		} else if (val instanceof JSONObject) {
			val = ((JSONObject) val).opt("id");
		} else if (val instanceof Object[]) {
			val = Arrays.stream((Object[]) val).map(item -> item instanceof JSONObject ? ((JSONObject) item).opt("id") : item).toArray();
		} else if (val instanceof Criteria && field.getReferredEntity() != null) {
			SelectQuery referred = new SelectQueryImpl(Table.getTable(field.getReferredEntity().getTableName()));
			referred.addSelectColumn(Column.getColumn(field.getReferredEntity().getTableName(), field.getReferredEntity().getIdColumn()));
			referred.setCriteria((Criteria) val);
			val = new DerivedColumn(field.getReferredEntity().getIdColumn(), referred);
			comparator = QueryConstants.IN;
		}
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator);
		if (!field.isMultiValued()) {
			return criteria;
		}
		SelectQuery mapped = new SelectQueryImpl(Table.getTable(field.getTableName()));
		mapped.addSelectColumn(Column.getColumn(field.getTableName(), field.getKeyColumn()));
		mapped.setCriteria(criteria);
		return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), new DerivedColumn(field.getKeyColumn(), mapped), QueryConstants.IN);
	}

	/** The stored record of the id, with its mapping and custom-field rows, or a not-found error. */
	protected DataObject fetch(Long id) throws Exception {
		SelectQuery sq = getSelectQuery();
		for (Map.Entry<String, String> table : valueTables().entrySet()) {
			sq.addJoin(new Join(entity.getTableName(), table.getKey(), new String[] {entity.getIdColumn()},
					new String[] {table.getValue()}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(table.getKey(), "*"));
		}
		APIRequest call = APIContext.getAPIRequest();
		sq.setCriteria(APIFrameworkUtil.mergeCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL),
				call != null && call.entity == entity && call.navigationInfo != null ? getListCriteria(call) : null));
		applyEntityScope(sq);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		if (!dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		return dobj;
	}

	/** The tables that hold several rows of a record (multi-valued references, custom field values), with their id column. */
	private Map<String, String> valueTables() throws Exception {
		Map<String, String> tables = new LinkedHashMap<>();
		for (Field field : entity.getFields()) {
			if (field.isMultiValued() || isStoredCustomField(field)) {
				tables.put(field.getTableName(), field.getKeyColumn());
			}
		}
		return tables;
	}

	/** Whether the beans carry the custom field's values: under isNewUDFFlow(), for a field kept in the entity's custom-field tables. */
	private boolean isStoredCustomField(Field field) {
		return field.isDynamicField() && isNewUDFFlow() && field.getTableName() != null
				&& (field.getTableName().equals(entity.getMetaValue("udf_table")) || field.getTableName().equals(entity.getMetaValue("udf_multi_table")));
	}

	/** The input bean laid over the stored bean (or an empty one on ADD); it becomes the request's current bean. */
	protected EntityBeanObject inputBean(APIRequest apiRequest, EntityBeanObject oldBean) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject given = input == null ? null : input.optJSONObject(entity.getKey());
		if (given == null) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), entity.getKey());
		}
		EntityBeanObject inInput = entity.newBean();
		inInput.copyFrom(given, true);
		EntityBeanObject current = entity.newBean();
		if (oldBean != null) {
			current.copyFrom(oldBean);
		}
		current.copyFrom(given, true);
		current.remove("id");
		if (oldBean != null) {
			current.setId(oldBean.getId());
		}
		apiRequest.inputData.setBeans(inInput, current);
		return current;
	}

	/**
	 * The validator's steps: validateAndPreProcess, then the references are resolved, then validate (false refuses the call)
	 * and preProcess get the changed fields (null on ADD), which are returned.
	 */
	private Map<String, FieldDiff> validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject bean) throws Exception {
		DefaultEntityValidator validator = entity.getValidator();
		if (validator != null) {
			validator.validateAndPreProcess(oldBean, bean);
		}
		resolveReferences(apiRequest, bean, oldBean);
		Map<String, FieldDiff> diff = oldBean == null ? null : getDiff(oldBean, bean);
		if (validator != null) {
			if (!validator.validate(diff, bean, apiRequest)) {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode());
			}
			validator.preProcess(diff, bean);
		}
		return diff;
	}

	/** The fields whose value differs between the two beans. */
	protected Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (Field field : entity.getFields()) {
			Object oldValue = oldBean.opt(field.getName());
			Object newValue = newBean.opt(field.getName());
			if (!Objects.equals(String.valueOf(oldValue), String.valueOf(newValue))) {
				diff.put(field.getName(), new FieldDiff(field.getName(), oldValue, newValue));
			}
		}
		return diff;
	}

	/** ADD: the current bean as rows, one per table of the entity; the ids are set when they are stored. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = new DataObject();
		dobj.addRow(new Row(entity.getTableName()));
		for (JoinedTable joined : entity.getJoinedTables().values()) {
			if (!joined.isReadOnly()) {
				dobj.addRow(new Row(joined.getTableName()));
			}
		}
		setFields(apiRequest.inputData.getCurrentBeanObject(), dobj, false);
		if (apiRequest.navigationInfo != null && entity.getParentColumn() != null) {
			dobj.getRow(entity.getTableName()).set(entity.getParentColumn(), apiRequest.navigationInfo.getParentId());
		}
		return dobj;
	}

	/** UPDATE: the fields the caller gave, set on the stored rows; a multi-valued field's rows are replaced. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		setFields(apiRequest.inputData.getCurrentBeanObject(), dobj, true);
	}

	private void setFields(EntityBeanObject bean, DataObject dobj, boolean onlyGiven) throws Exception {
		JSONObject udfValues = isNewUDFFlow() ? bean.optJSONObject("udf_fields") : null;
		for (Field field : entity.getFields()) {
			if (field.isDynamicField()) {
				if (udfValues != null && isStoredCustomField(field) && udfValues.has(field.getName()) && (!onlyGiven || bean.isUserGivenField("udf_fields"))) {
					setValueRows(dobj, field, bean.getId(), udfValues.get(field.getName()));
				}
				continue;
			}
			JoinedTable joined = entity.getJoinedTables().get(field.getTableName());
			if (field.getName().equals("id") || (joined != null && joined.isReadOnly()) || field.isReadOnly() || !field.isStored()
					|| (onlyGiven && !bean.isUserGivenField(field.getName())) || (!onlyGiven && !bean.has(field.getName()))) {
				continue;
			}
			if (field.isMultiValued()) {
				setValueRows(dobj, field, bean.getId(), FieldTypes.valueOf(field, bean));
				continue;
			}
			Row row = dobj.getRow(field.getTableName());
			if (row == null) {
				row = new Row(field.getTableName());
				row.set(joined.getColumn(), bean.getId());
				dobj.addRow(row);
			}
			row.set(field.getColumnName(), FieldTypes.valueOf(field, bean));
			if (onlyGiven) {
				dobj.updateRow(row);
			}
		}
	}

	/** Replaces the field's rows (mapping rows, or a custom field's values) in the DO by rows of the given values. */
	private static void setValueRows(DataObject dobj, Field field, Long id, Object values) {
		Criteria ofField = field.isDynamicField()
				? new Criteria(Column.getColumn(field.getTableName(), "FIELDID"), field.getFieldId(), QueryConstants.EQUAL) : null;
		dobj.deleteRows(field.getTableName(), ofField);
		Iterable<?> each = values instanceof Iterable ? (Iterable<?>) values
				: values == null || JSONObject.NULL.equals(values) ? List.of() : List.of(values);
		for (Object value : each) {
			Row row = new Row(field.getTableName());
			row.set(field.getKeyColumn(), id);
			if (field.isDynamicField()) {
				row.set("FIELDID", field.getFieldId());
			}
			row.set(field.getColumnName(), value);
			dobj.addRow(row);
		}
	}

	/** Stores a new record: the entity row first, then the other rows with the new id in their id column. */
	protected Long persistNew(DataObject dobj) throws Exception {
		Row mainRow = dobj.getRow(entity.getTableName());
		DataObject first = new DataObject();
		first.addRow(mainRow);
		DataAccessUtil.getInstance().add(first);
		Long id = mainRow.getLong(entity.getIdColumn());
		Map<String, String> idColumns = valueTables();
		entity.getJoinedTables().values().forEach(joined -> idColumns.put(joined.getTableName(), joined.getColumn()));
		DataObject rest = new DataObject();
		for (String table : dobj.getTableNames()) {
			if (table.equalsIgnoreCase(entity.getTableName())) {
				continue;
			}
			String idColumn = idColumns.getOrDefault(table, entity.getIdColumn());
			Iterator<Row> rows = dobj.getRows(table);
			while (rows.hasNext()) {
				Row row = rows.next();
				if (row.get(idColumn) == null) {
					row.set(idColumn, id);
				}
				rest.addRow(row);
			}
		}
		DataAccessUtil.getInstance().add(rest);
		return id;
	}

	/** DO to bean: each field from its table's row, the id under "id", references as {"id": ..}, custom fields under "udf_fields". */
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = entity.newBean();
		Row mainRow = dobj.getRow(entity.getTableName());
		bean.setId(mainRow.getLong(entity.getIdColumn()));
		JSONObject udfValues = new JSONObject();
		for (Field field : entity.getFields()) {
			if (!field.isStored()) {
				continue;
			}
			if (field.isMultiValued() || field.isDynamicField()) {
				if (field.isDynamicField() && !isStoredCustomField(field)) {
					continue;
				}
				JSONArray values = new JSONArray();
				Iterator<Row> rows = dobj.getRows(field.getTableName());
				while (rows.hasNext()) {
					Row row = rows.next();
					if (!field.isDynamicField()) {
						values.put(new JSONObject().put("id", row.get(field.getColumnName())));
					} else if (field.getFieldId().equals(row.getLong("FIELDID"))) {
						values.put(row.get(field.getColumnName()));
					}
				}
				if (!field.isDynamicField()) {
					bean.put(field.getName(), values);
				} else if (!values.isEmpty()) {
					udfValues.put(field.getName(), FieldTypes.MULTI_SELECT.equals(field.getType()) ? values : values.get(0));
				}
				continue;
			}
			Row row = dobj.getRow(field.getTableName());
			Object value = row == null ? null : row.get(field.getColumnName());
			if (value != null && FieldTypes.ENTITY.equals(field.getType())) {
				value = new JSONObject().put("id", value);
			} else if (value != null && FieldTypes.JSON.equals(field.getType())) {
				value = new JSONTokener(value.toString()).nextValue();
			}
			bean.put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		if (isNewUDFFlow()) {
			bean.put("udf_fields", udfValues);
		}
		return bean;
	}

	protected void fireEvent(EventType type, APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject newBean,
			EntityBeanObject oldBean) throws Exception {
		for (EntityListener listener : entity.getListeners()) {
			listener.afterDBEvent(new EntityEvent(type, apiRequest, diff, newBean, oldBean));
		}
	}
}
