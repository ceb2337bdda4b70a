/*
 * Removes the links in WorkOrderToCI between one request and a chosen set of assets.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;
import java.util.logging.Logger;

public class MSPWorkOrderToCIUtil extends WorkOrderToCIUtil{

		private static Logger logger = Logger.getLogger(MSPWorkOrderToCIUtil.class.getName());

		private static MSPWorkOrderToCIUtil instance = null;
		
		public static MSPWorkOrderToCIUtil getInstance(){
			if(instance == null){
				instance = new MSPWorkOrderToCIUtil();
			}
			return instance;
		}
		
		public void removeAssetsForWorkOrder (Long requestId, List<Long> assetIds) throws Exception {
			// A null or empty list deletes nothing and avoids building an IN criterion with no
			// values.
			if(assetIds != null && !assetIds.isEmpty()){
				Criteria crit = new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"),requestId,QueryConstants.EQUAL);
				// Only rows matching both the request and one of the listed asset IDs are deleted;
				// the request's links to other assets stay.
				crit = crit.and(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"),assetIds.toArray(),QueryConstants.IN));
				ResourcesUtil.getInstance().delete(crit);
			}
		}
}
