/*
 * Adds account handling to project template create, edit, read, search and authorization. On
 * create and edit, a template flagged "checkall" loses its ProjectTempAccountMapping rows. On
 * read, the same flag is reported from whether that table is in the data object, so "all accounts"
 * is stored as having no mapping. Searches on associated_accounts also match templates with no
 * mapping, and every search is merged with a scope criteria from MSPProjectTemplateUtil. GET
 * requests are refused for templates the user may not view, before the inherited role check runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectTemplateHandler extends ProjectTemplateHandler {
    
    /**
     * The same key is read from the input and written to the output JSON; true stands for a
     * template that applies to all accounts.
     */
    private static final String IS_ALL_ACCOUNTS = "checkall";
    /**
     * The field name whose search criteria are widened to include templates that have no account
     * mapping.
     */
    private static final String ASSOCIATED_ACCOUNTS = "associated_accounts";

    public MSPProjectTemplateHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        // This runs after the parent builds the data object, so any mapping rows the parent placed
        // there can be removed.
        handleProjectTempAccMapping(apiRequest, dobj);
        return dobj;
    }  
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        handleProjectTempAccMapping(apiRequest, dobj);
    }
    
    /**
     * Acts only when the input has a "project_template" object with checkall true. optBoolean
     * gives false for a missing key, so a request without the flag, or with it set to false,
     * leaves the mappings as the parent built them.
     */
    private void handleProjectTempAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception{
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(inputData != null && inputData.has("project_template")) {
            JSONObject projectTempData = inputData.getJSONObject("project_template");
            Boolean isAllAccounts = projectTempData.optBoolean(IS_ALL_ACCOUNTS);
            if(isAllAccounts) {
                if(dobj.containsTable("ProjectTempAccountMapping")) {
                    // Rows are dropped only when the table is present in the data object, leaving
                    // the template with no account mapping, which convertToJSON reads back as
                    // checkall true.
                    dobj.deleteRows("ProjectTempAccountMapping", null);
                }
            }
        }
    }

    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // This mirrors handleProjectTempAccMapping: having any mapping table means specific
        // accounts, and having none means all accounts.
        if(dobj.containsTable("ProjectTempAccountMapping")) {
            bean.put(IS_ALL_ACCOUNTS, false);
        } else {
            bean.put(IS_ALL_ACCOUNTS, true);
        }
        return bean;
    }
    
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria crit = super.getCriteriaForField(field, val, comparator);
        if(ASSOCIATED_ACCOUNTS.equals(field.getName())) {
            //Also include templates that have no account mapping
            Criteria nullaccountCriteria = new Criteria(Column.getColumn("ProjectTempAccountMapping","ACCOUNTID"), null, QueryConstants.EQUAL);
            // The merge is called with isAnd set to false, matching the comment above. Templates
            // matching the requested accounts are joined by those whose left join to
            // ProjectTempAccountMapping yields a null ACCOUNTID.
            crit = getDerivedColumnCriteria(crit, nullaccountCriteria, false);
        }
        return crit;
    }
    
    /**
     * derivedColCriteria is wrapped in a subquery over ProjectTemplate, left-joined to
     * ProjectTempAccountMapping. The left join keeps templates that have no mapping rows, with
     * null mapping columns, so null checks on ACCOUNTID can select them. The result is
     * PROJECTTEMPLATEID IN (subquery), merged with origCri.
     */
    protected Criteria getDerivedColumnCriteria(Criteria origCri, Criteria derivedColCriteria, boolean isAnd) {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ProjectTemplate"));
        subQuery.addJoin(new Join("ProjectTemplate","ProjectTempAccountMapping",new String[] {"PROJECTTEMPLATEID"},
                    new String[] {"PROJECTTEMPLATEID"},Join.LEFT_JOIN));
        subQuery.addSelectColumn(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"));
        subQuery.setCriteria(derivedColCriteria);
        DerivedColumn derivedCol = new DerivedColumn("PROJECTTEMPLATEID", subQuery);
        Criteria derivedColCrit = new Criteria(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"), derivedCol, QueryConstants.IN);
        return APIFrameworkUtil.mergeCriteria(origCri, derivedColCrit, isAnd);
    }
    
    
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria ret = super.getSearchCriteria(input, sq);
        // The scope criteria are merged into every search, so list results are limited whatever
        // the search input holds.
        Criteria scopingCrit = MSPProjectTemplateUtil.getInstance().getProjectTemplateScopeCriteria();
        return APIFrameworkUtil.mergeCriteria(ret, scopingCrit);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only GET requests get the extra view check; other operations go straight to the
        // inherited check.
        if(EntityOperation.GET.equals(info.originalEntityOperation)) {
            Long projectTemplateId = eob!=null ? eob.getId() : null;
            // When no bean is given and the original entity is project_template, the id comes from
            // convenienceOperationParam. For example, "42" gives 42, while a non-numeric value
            // makes Long.valueOf throw NumberFormatException.
            if(projectTemplateId == null && info.originalEntity.getName().equals("project_template")) {
                String projTempStr = apiRequest.convenienceOperationParam;
                projectTemplateId = projTempStr==null? null : Long.valueOf(projTempStr);
            }
            // If no id can be found, the view check is skipped and only the inherited
            // authorization applies.
            if (projectTemplateId != null && !MSPProjectTemplateUtil.getInstance().isUserAuthorizedToViewProjTemplate(projectTemplateId)) {
                return false;
            }
            
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
}
