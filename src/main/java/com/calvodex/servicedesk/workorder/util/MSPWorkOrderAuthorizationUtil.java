/*
 * Adds an account check to the inherited validation of request associations with projects,
 * problems and changes. After the parent's checks, the associated record's account is compared
 * with the work order's account, and a mismatch is rejected with an INVALID_VALUE error on ACCOUNT
 * unless an MSP-organization exception applies.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPWorkOrderAuthorizationUtil extends WorkOrderAuthorizationUtil {

	private static Logger logger= Logger.getLogger(MSPWorkOrderAuthorizationUtil.class.getName());
 	
    /**
     * The holder class creates the instance when getInstance first touches it; if construction
     * fails, the error is only logged and getInstance returns null.
     */
    private static class ObjectHolder {
    	public static MSPWorkOrderAuthorizationUtil instance;

    static {
    try {
            instance = new MSPWorkOrderAuthorizationUtil();
         } catch (Exception e) {
            logger.log(Level.SEVERE,"Unable to instantiate class for MSPWorkOrderAuthorizationUtil:",e);          
         }
      }
    }

    public static MSPWorkOrderAuthorizationUtil getInstance(){
         return ObjectHolder.instance;
    }
	
	@Override
    public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID, Boolean skipAuth) throws Exception {
    	super.validateAssociateInput(urlName, entityName, woID, assocID, skipAuth);
    	if(assocID != null) {
    		Long woAccountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
    		Long mspAccountId= AccountUtil.getInstance().getMSPOrganization();
    		boolean allowMSPRequestsForEntity = true;
    		boolean allowMSPEntityForRequests = true;
    		Long accountID =null;
			if("request_project_association".equals(entityName)){
    			accountID = MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{assocID}).get(assocID);
    		}
    		else if("request_problem_association".equals(entityName)) {
				allowMSPRequestsForEntity = MSPDeskUtil.getInstance().showMSPRequestsForProblemAssociation();
				allowMSPEntityForRequests = MSPDeskUtil.getInstance().showMSPProblems();
    			accountID =MSPProblemAndChangeUtil.getInstance().getProblemAccountID(assocID);
    		}
			else {
				allowMSPRequestsForEntity = MSPDeskUtil.getInstance().showMSPRequestsForChangeAssociation();
				allowMSPEntityForRequests = allowMSPRequestsForEntity;
				accountID =AccountUtil.getInstance().getAccountForChange(assocID);
			}
    		// The association passes if the accounts match, or the entity allows MSP requests and
    		// the work order is in the MSP organization, or MSP entities are allowed and the
    		// record is in it; e.g. work order account 5, project account 7 and MSP organization 1
    		// fail all three.
    		if(!(accountID != null && accountID.equals(woAccountID))&&(!allowMSPRequestsForEntity || !mspAccountId.equals(woAccountID))&&(!allowMSPEntityForRequests || !mspAccountId.equals(accountID))) {
    			throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), "ACCOUNT");
    		}
    	}
    }
 
}
