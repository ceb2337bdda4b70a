/*
 * Adds site and account handling to the work order add flow for MSP beans. Before defaults are
 * applied, a site name from a non-requester caller is resolved against the requester's account.
 * The account is then filled in from the site when no account was sent. After the database write,
 * the shared status-change operations run. The history data object gains a diff row holding the
 * account reason stored on the current API request, and getInstance returns a lazily built
 * singleton that prefers a class registered under the add-API key.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderAddAPIUtil extends WorkOrderAddAPIUtil {
	private static Logger logger = Logger.getLogger(MSPWorkOrderAddAPIUtil.class.getName());

	public MSPWorkOrderAddAPIUtil() throws Exception {
		super();
	}

	/**
	 * The nested class's static block runs once, on the first getInstance call. If both the lookup
	 * and the constructor throw, instance stays null and getInstance returns null.
	 */
	private static class ObjectHolder {
		public static MSPWorkOrderAddAPIUtil instance = null;

		static {
			try {
				// If the registered class is not an MSPWorkOrderAddAPIUtil, the cast throws, the
				// catch logs it and instance stays null.
				instance = (MSPWorkOrderAddAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);
				if (instance == null)
					instance = new MSPWorkOrderAddAPIUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAddAPIUtil:", e);
			}

		}
	}

	public static MSPWorkOrderAddAPIUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	public void setAddRequestPreDefaultValues(WorkOrder woBean,boolean isRequestFromMobile) throws Exception {
		super.setAddRequestPreDefaultValues(woBean,isRequestFromMobile);
		MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;
		// The site name check is skipped only when the current user type is exactly "Requester".
		if(!ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
			validateSiteName(woBean);
		}
		// An explicit "account" key always wins. The account is derived from the site only when
		// the caller omitted it.
		if ((mspWoBean.has("site") || mspWoBean.getSiteID() != null) && !mspWoBean.has("account")) {
			mspWoBean.setAccountID(AccountUtil.getInstance().getAccountForSite(mspWoBean.getSiteID()));
		}
	}
	
	/**
	 * Runs only when a site name is set and the requester is not a technician. For example, with
	 * account sites {10:"HQ", 11:"Branch"}, name "hq" and no site ID, the site ID becomes 10. A
	 * name with no match throws error 20004.
	 */
	public void validateSiteName(WorkOrder woBean) throws Exception{
		MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;
		if(mspWoBean.getSiteName() != null){
			HdServiceDeskUtil hdSdUtil=HdServiceDeskUtil.getInstance();
			if(woBean.getRequesterID() != null && !hdSdUtil.isTechnicianCheck(woBean.getRequesterID())){
				Long accId = AccountUtil.getInstance().getRequesterAccount(woBean.getRequesterID());
				Map<Long,String> siteMap=AccountUtil.getInstance().getSitesForAccount(accId);
				String siteName=mspWoBean.getSiteName();
				Long siteId = null;
				// A site ID that already belongs to the account is kept as is, even if the name
				// points elsewhere.
				if(	siteMap.containsKey(woBean.getSiteID())){return;}
				for (Map.Entry<Long, String> entry : siteMap.entrySet()) {
					if(siteName.equalsIgnoreCase(entry.getValue())){
						siteId=entry.getKey();
						break;
					}
				}
				if(siteId!=null){
					woBean.setSiteID(siteId);
				}else{
					throw new SDPAPIException("sdp.api.v3.validation.account.site.name.invalid", 20004);
				}
			}
		}
	}

	@Override
	public void invokePostDBHandlingForAdd(WorkOrder woBean, EntityEvent event) throws Exception {
		// Base post-write handling runs before the MSP status-change operations.
		super.invokePostDBHandlingForAdd(woBean,event);
		MSPWorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation(woBean, event);
	}
	
	@Override
	protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester) throws Exception {
		MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
		Long accountID = mspWOBean.getAccountID();
		Long requesterID = mspWOBean.getRequesterID();		
		
		// This path applies only to technician requesters with an account on a non-SCP license.
		// They get the account's default site if they may use it, else the first site in the map's
		// iteration order. An empty map leaves the site unset and does not fall back to the base
		// method.
		if (accountID != null && !ServiceDeskUtil.isSCPLicense() && (ServiceDeskUtil.getInstance().isTechnicianCheck(requesterID))) {
		    Long accountDefaultSite = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
		    Map userSites = AccountUtil.getInstance().getSitesForAccount(accountID, requesterID);
		    if (userSites.containsKey(accountDefaultSite)) {
                mspWOBean.setSiteID(accountDefaultSite);
                return;
            }
		    Iterator iterator = userSites.keySet().iterator();
		    if (iterator.hasNext()) {
		        Object key = iterator.next();
		        mspWOBean.setSiteID((Long) key);
                return;
            }
		} else {
		    super.assignRequesterSite(woBean,isRequester);
        }
	}

	public boolean getIsAccMngr() throws Exception {
		// True when the current user holds the "SDAccountManager" role.
		return (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"));
	}
	
	@Override
	public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
		DataObject historyDO = super.handleHistoryForAdd(woDO, woTransObj);
		Row historyRow = historyDO.getRow("WorkOrderHistory");
		// The reason is read from the current API request's transient values. It is recorded as a
		// diff from an empty string to the JSON text, keyed to the base history row's HISTORYID.
		JSONObject accountReasonObj = (JSONObject) APIContext.getAPIRequest().getTransientValue("MSP_REQUEST_ACCOUNT_REASON");
        if (accountReasonObj != null && !accountReasonObj.isEmpty()) {
            historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"),
                "REQUEST_ACCOUNT_REASON", "", accountReasonObj.toString()));
        }
        return historyDO;
	}
}
