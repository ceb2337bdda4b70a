/*
 * Adjusts asset replenishment access and history for MSP accounts: SDAccountManager users are
 * refused before the parent's authorization runs, and the history query is limited to the account
 * held in MSPThreadLocal.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;

import org.json.JSONArray;

public class MSPAssetReplenishmentHandler extends AssetReplenishmentHandler {

	public MSPAssetReplenishmentHandler(Entity ent) {
		super(ent);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The role check comes first, so the parent's rules cannot grant access to these users.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception{
		SelectQuery histDiffQuery = super.buildHistorySelectQuery(tableList, navigationInfo);
		Long accountId = MSPThreadLocal.getAccountId();
		// Account id 0 (or none) leaves history unfiltered. Any other id joins the account mapping, and the
		// query criteria then keep only rows for that account.
		if (accountId != null && accountId != 0) {
			// Although this is a left join, the equality criteria drop replenishments with no
			// mapping row, since their ACCOUNTID is null.
			histDiffQuery.addJoin(new Join("AssetReplenishments", "AccountAssetReplenishmentMapping", new String[] {"ASSETREPLENISHMENTID"}, new String[] {"ASSETREPLENISHMENTID"}, Join.LEFT_JOIN));  
			histDiffQuery.addSelectColumn(Column.getColumn("AccountAssetReplenishmentMapping", "ACCOUNTID"));
			// setCriteria is called here rather than combining with criteria the parent query may
			// already carry.
			histDiffQuery.setCriteria(new Criteria(Column.getColumn("AccountAssetReplenishmentMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		}
		return histDiffQuery;
	}
}
