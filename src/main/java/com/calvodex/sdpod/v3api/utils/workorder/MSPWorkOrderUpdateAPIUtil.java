/*
 * Adds account, site, billing and requester handling to the work order update flow for MSP beans.
 * Before the write, a missing account is derived from the site. When the new bean is reset against
 * the old one, the old account is kept if none was sent, and technicians' site names are
 * validated. An account-only change falls back to the account's default site. Reopening a Closed
 * request removes consumed billing units. After the write, the requester's department and account,
 * worklog billing meta, status operations, billability, and either the account-change or the
 * contract-change handling are updated in turn.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderUpdateAPIUtil extends WorkOrderUpdateAPIUtil {
	private static Logger logger = Logger.getLogger(MSPWorkOrderUpdateAPIUtil.class.getName());
	
	public MSPWorkOrderUpdateAPIUtil() throws Exception {
		super();
	}
	
	private static class ObjectHolder {
        public static MSPWorkOrderUpdateAPIUtil instance = null;
        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPWorkOrderUpdateAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERUPDATEAPI_UTIL", null); // No I18N
                if (instance == null) {
                    instance = new MSPWorkOrderUpdateAPIUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderUpdateAPIUtil:", e);
            }
        }
    }

    public static MSPWorkOrderUpdateAPIUtil getInstance() {
        return ObjectHolder.instance;
    }

    @Override
	public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
		super.resetToOldValuesInBean(woNewBean, woOldBean);
		MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
		MSPWorkOrder mspWoOldBean = (MSPWorkOrder) woOldBean;
		resetAccountToOldValueInBean(mspWoNewBean, mspWoOldBean);
		Long loggedInUserID = APIContext.getLoggedInUserId();
        // The check uses the logged-in user, not the requester on the ticket.
        Boolean isRequester = !HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID);
		
		if (mspWoNewBean.getSiteName() != null && !isRequester) {
			validateSiteName(woNewBean, woOldBean);
		}
		// SCP Changes start
		if (!ServiceDeskUtil.isSCPLicense() && mspWoNewBean.getAccountName() != null && mspWoNewBean.getSiteName() == null && mspWoOldBean.getSiteName() == null) {
            // On a non-SCP license, when an account name was sent and neither bean has a site
            // name, the site becomes the account's default site.
            Long accountDefaultSite = AccountUtil.getInstance().getDefaultSiteForAccount(mspWoNewBean.getAccountID());
            mspWoNewBean.setSiteID(accountDefaultSite);
        }
		// SCP Changes end
	}

    /**
     * Checks run in this order: a site ID already in the account is kept, then a deleted site that
     * belonged to the same account is kept, then the first case-insensitive name match is used. If
     * nothing matches, error 20001 is thrown on field "site". The account comes from the new bean,
     * which resetAccountToOldValueInBean has already filled from the old bean when missing.
     */
    public void validateSiteName(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
		MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
            Long accId = mspWoNewBean.getAccountID();
            Map<Long, String> siteMap = AccountUtil.getInstance().getSitesForAccount(accId);
            String siteName = mspWoNewBean.getSiteName();
            Long siteId = null;
            if(siteMap.containsKey(woNewBean.getSiteID())) {
            	return;
            }
            // a site that was deleted from the request's account is accepted as is
            Map siteAccountMap = AccountUtil.getInstance().getDeletedSiteAccountMap();
            if (siteAccountMap.containsKey(woNewBean.getSiteID())) {
                Object deletedSiteAccount = siteAccountMap.get(woNewBean.getSiteID());
                // Both IDs are compared as text, so the map's value type does not matter. A null
                // account skips this acceptance.
                if (accId != null && deletedSiteAccount != null && String.valueOf(accId).equals(String.valueOf(deletedSiteAccount))) {
                    return;
                }
            }
			for (Map.Entry<Long, String> entry : siteMap.entrySet()) {
				// The caller only invokes this with a non-null site name. If several sites share a
				// name, the first in iteration order wins.
				if(siteName.equalsIgnoreCase(entry.getValue())){
					siteId=entry.getKey();
					break;
				}
			}
            if (siteId != null) {
			woNewBean.setSiteID(siteId);
            } else {
            throw new SDPAPIException("Site with given name does not exist in given account", 20001, "site");
        }
    }

	@Override
	protected void handleStatusChangeForUpdate(Long woID, DataObject woDO, Long newStatusID, Long statusInDB, String statusChangeComments, APIRequest apiRequest, WorkOrderTransientObject woTransObj) throws Exception {
		super.handleStatusChangeForUpdate(woID, woDO, newStatusID, statusInDB, statusChangeComments, apiRequest, woTransObj);
		// Fires only when the status actually changes to a pending status from Closed. For
		// example, Closed to a pending Open status removes units with the REOPEN action.
		if (newStatusID != null && !newStatusID.equals(statusInDB) && (HdServiceDeskUtil.getInstance().getIsPending(newStatusID)) &&
				statusInDB.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
			MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID, MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
		}
	}
	
	@Override
    public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event) throws Exception {
    	super.invokePostDBHandlingForUpdate(woNewBean, woDO, event);
		// The pre-update bean is taken from the transient object carried by the event.
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
    	MSPWorkOrder woOldBeanMSP = (MSPWorkOrder) woTransObj.getOldWOBean();
    	MSPWorkOrder woNewBeanMSP = (MSPWorkOrder) woNewBean;
		handleRequesterUponSiteChange(woOldBeanMSP, woNewBean);
    	handleWorkLogMeta(woOldBeanMSP, woNewBeanMSP);
    	MSPWorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation(woNewBean, event);
		MSPBillingUtil.getInstance().handleBillabilityChange(woOldBeanMSP, woNewBeanMSP);
		// Accounts are compared as text, so null against null counts as unchanged while null
		// against 5 counts as a change. Contract handling runs only when the account is unchanged.
		if(!String.valueOf(woOldBeanMSP.getAccountID()).equals(String.valueOf(woNewBeanMSP.getAccountID()))){
			handleWorkOrderAccountChange(woOldBeanMSP, woNewBeanMSP, woDO, event);
		}else{
			Long newContractId = woNewBeanMSP.getAccountcontractID();
    		Long oldContractId = woOldBeanMSP.getAccountcontractID();
    		// A contract cleared to null does not trigger contract handling.
    		if(newContractId!=null && !newContractId.equals(oldContractId)) {
				MSPBillingUtil.getInstance().handleContractForV3API(woNewBeanMSP, woOldBeanMSP);
		}
	}
	}

    private void handleWorkLogMeta(MSPWorkOrder oldWoBean, MSPWorkOrder newWoBean) throws Exception {
    	// Null service category IDs become 0, so a missing category compares as 0.
    	Long oldServiceId = 0L;
    	Long newServiceId = 0L;
    	if(oldWoBean.getServiceCategoryID() !=null){
    		oldServiceId = oldWoBean.getServiceCategoryID();
    	}
    	if(newWoBean.getServiceCategoryID()!=null){
    		newServiceId = newWoBean.getServiceCategoryID();
    	}
    	Boolean isServiceRequestBefore = MSPServiceCatalogUtil.getInstance().isCatalogTemplate(oldWoBean.getTemplateID());
    	Boolean isServiceRequestAfter = MSPServiceCatalogUtil.getInstance().isCatalogTemplate(newWoBean.getTemplateID());
    	Boolean isBillableBefore = oldWoBean.getIsBillableRequest();
    	Boolean isBillableAfter = newWoBean.getIsBillableRequest();
    	// Meta is rebuilt when the service category changes or the request switches between
    	// catalog template and not. Old entries are removed and new ones added, both using the old
    	// bean's account ID and pre-update billable flag.
    	if((oldServiceId != null && !oldServiceId.equals(newServiceId)) || !isServiceRequestBefore.equals(isServiceRequestAfter)) { 
    		Long workOrderId = newWoBean.getId();
    		DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(workOrderId);
    		MSPBillingUtil.getInstance().removeWorklogsMeta(workOrderId, chargesDO,oldServiceId,oldWoBean.getAccountID(),isServiceRequestBefore,isBillableBefore);
    		MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, workOrderId, newServiceId,oldWoBean.getAccountID(),isServiceRequestAfter,isBillableBefore);
    	}
    }
    
    private void handleRequesterUponSiteChange(WorkOrder oldWoBean, WorkOrder newWoBean) throws Exception {
    	Long newSiteID = newWoBean.getSiteID(); 
    	// Acts only on the first site assignment, from none to a value. Requests whose requester
    	// is the system user are left alone.
    	if(oldWoBean.getSiteID() == null && newSiteID != null && !newSiteID.equals(oldWoBean.getSiteID())) {
    	    Long requesterId = newWoBean.getRequesterID();
    	    if (ServiceDeskUtil.getInstance().getSystemUser().equals(requesterId)) {
                return;
            }
			Long userDept = DBUtilities.getInstance().getDepartmentOfRequester(requesterId);
			// A requester without a department gets the site's department (when the site has one) and
			// account, updated through the user API as the system user.
			String siteDept = userDept == null ? MSPWorkOrderUtil.getInstance().getDepartmentId(String.valueOf(newSiteID)) : null;
			if(userDept == null && siteDept != null) {
				JSONObject jObj = new JSONObject();
				// The department ID text is parsed as a Long, so a non-numeric value throws
				// NumberFormatException.
				Long deptId = new Long(siteDept);
				jObj.put("department", new JSONObject().put("id", deptId));
				jObj.put("account", new JSONObject().put("id", AccountUtil.getInstance().getAccountForSite(newSiteID)));
				SDPAPIUtil.invokeAPICall("user", requesterId, EntityOperation.UPDATE, jObj, null, null, null, false, true, false, ServiceDeskUtil.getInstance().getSystemUser(), true, null, false); //No i18N
			}
		}
	}

	@Override
    public void invokePreDBHandlingForUpdate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
		MSPWorkOrder mspNewBean = (MSPWorkOrder) woNewBean;
		MSPWorkOrder mspOldBean = (MSPWorkOrder) woOldBean;
		// The account is derived before the base pre-write handling so that handling sees it.
		updateAccountBasedOnSite(mspOldBean,mspNewBean);
		super.invokePreDBHandlingForUpdate(request,woOldBean,woNewBean);
	}

	private void updateAccountBasedOnSite(MSPWorkOrder mspOldBean, MSPWorkOrder mspNewBean) throws Exception {
		// Only fills a missing account. A site without a mapped account leaves it null.
		if (mspNewBean.getAccountID() == null) {
			Long siteId = mspNewBean.getSiteID();
			if (siteId == null) {
				return;
			}
			Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
			if (accountId != null) {
				mspNewBean.setAccountID(accountId);
			}
		}
	}
	/**
	 * All steps share one try block, so a failure skips the remaining steps. The error is logged
	 * and not rethrown, so the completed update is not failed.
	 */
	private void handleWorkOrderAccountChange(MSPWorkOrder oldWOBean, MSPWorkOrder newWOBean, DataObject workOrderDO, EntityEvent event){
    	Long workOrderID = newWOBean.getWorkOrderID();
    	logger.log(Level.INFO,"Handling Account change for the work order ID {0}",workOrderID); // No I18N
    	try {
    		/*Handling Billing*/
			MSPBillingUtil.getInstance().handleRequestContractForAccountChange(workOrderID, oldWOBean.getAccountID(), newWOBean.getAccountID(), null);
    		// Clearing work order associations for the new site
    		MSPWorkOrderUtil.getInstance().clearWorkOrderAssociations(workOrderID,newWOBean.getSiteID());
    		//Setting account for associated tasks
    		MSPWorkOrderUtil.getInstance().updateWorkOrderAssociatedTaskAccount(workOrderID, newWOBean.getAccountID(), oldWOBean.getAccountID());
    		// Shared Request Related Operations
    		MSPWorkOrderUtil.getInstance().handleSharedRequestForAccountChange(workOrderID);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to handle associations of a Work Order",e); // No I18N
		}
    }

	protected void resetAccountToOldValueInBean(MSPWorkOrder newWOBean, MSPWorkOrder oldWOBean) { // keep the old account id when the new one is null
		// This runs first in resetToOldValuesInBean, so site validation and the default-site
		// lookup see the old account when none was sent.
		if (newWOBean.getAccountID() == null) {
			newWOBean.setAccountID(oldWOBean.getAccountID());
		}
	}
}
