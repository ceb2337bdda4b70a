/*
 * Narrows project queries and project history listings by account. Scoping first applies the
 * inherited project rules and then lets MSPDeskUtil rewrite the project scope of the same query.
 * History filtering takes an "account" condition out of the request's search criteria before the
 * inherited history criteria are built, and then adds its own subquery condition for those
 * accounts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectHandler extends ProjectHandler {

    public MSPProjectHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The inherited scoping runs first, so the account rewrite is applied to a query that
        // already carries the parent's rules.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        MSPDeskUtil.getInstance().modifyProjectScopeSQL(query, "0");
    }

    //Filters history by the accounts given in the search criteria
    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        ArrayList filterAccounts = new ArrayList();
        if(input.getSearchRule()!=null) {
            JSONArray searchCritArr = input.getListInfo().getJSONArray("search_criteria");
            long criLength = searchCritArr.length();
            for (int index = 0; index < criLength; index++) {
                JSONObject searchCriteria = searchCritArr.getJSONObject(index);
                if ("account".equals(searchCriteria.getString("field"))) {
                    // All values of the first "account" criterion are collected. The break means
                    // any later "account" entries are left in place.
                    searchCriteria.getJSONArray("values").forEach(filterAccounts::add);
                    // The entry is removed before the parent is called, so the inherited history
                    // criteria are built without it. This changes the request's search criteria
                    // array in place.
                    searchCritArr.remove(index);
                    break;
                }
            }
        }
        Criteria criteria=  super.getHistoryFilterCriteria(input,entityId,navigationInfo);
        // With no account criterion, or one with an empty values list, the parent criteria are
        // returned unchanged.
        if(filterAccounts.size()>0) {
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
            subQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "PROJECTID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), filterAccounts.toArray(), QueryConstants.IN));
            // With accounts [5, 9], history rows are limited to PROJECTID IN (SELECT PROJECTID
            // FROM ProjectAccMapping WHERE ACCOUNTID IN (5, 9)), merged with the parent criteria.
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), new DerivedColumn("PROJECTID", subQuery), QueryConstants.IN));
        }
        return criteria;
    }


}
