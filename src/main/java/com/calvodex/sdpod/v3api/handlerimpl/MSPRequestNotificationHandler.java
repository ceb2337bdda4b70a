/*
 * Adjusts request notifications for account-based setups. When it builds the data object, it can
 * copy the managers of the request's account into CC. It moves CC into TO for conversation
 * notifications that have no TO, and filters blocked addresses from TO, CC and BCC. It refuses the
 * notification when no TO address remains, unless the transient object allows skipping that check.
 * For the "recipient" field's allowed values, it rewrites the criteria tree so that a Contact type
 * condition also admits OrganizationUser, under an SCP license where organization users are not
 * treated as contacts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestNotificationHandler extends RequestNotificationHandler {

    public MSPRequestNotificationHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest)throws Exception {
        Criteria returnCri  = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB,apiRequest);
        // Only recipient lookups are rewritten; every other field keeps the inherited criteria.
        if("recipient".equals(referringField.getName())) {
            returnCri = processCriteria(returnCri);
        }
        return returnCri;
    }
    private static Logger logger = Logger.getLogger(MSPRequestNotificationHandler.class.getName());

     @Override
    protected DataObject convertToDO(APIRequest apiRequest)  throws Exception {
        NotificationBean notifyBean = (NotificationBean)apiRequest.inputData.getCurrentBeanObject();
        //Add the account managers of the request's account to CC when requested
        if(ServiceDeskUtil.isMSPLicense() && notifyBean.has("sendAccManagersEnabled") && notifyBean.getBoolean("sendAccManagersEnabled") && notifyBean.has("request")) {
            Long woID = notifyBean.getJSONObject("request").getLong("id");
            // The request id leads to its work order's account, whose managers come back keyed by
            // technician id.
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
            Hashtable accManagers = AccountUtil.getInstance().getAccManagersForAccount(new Long(accountID));
            if(!accManagers.isEmpty()) {
                // Existing CC entries are kept and managers are appended; when there is no CC, a
                // new array is started.
                JSONArray ccArray = (notifyBean.getEmailCC() != null)?  notifyBean.getEmailCC():new JSONArray();
                Iterator accmgrs = accManagers.keySet().iterator();
                while (accmgrs.hasNext()) {
                    Long techId = (Long)accmgrs.next();
                    ArrayList userDetails = (ArrayList)accManagers.get(techId);
                    // Index 2 of each manager's detail list is read as the email, and managers
                    // with a null email are skipped. Two managers, one with a null email, add one
                    // CC entry.
                    String emailId = (String) userDetails.get(2);
                    if(emailId != null) {
                        JSONObject accManagerEmail = new JSONObject();
                        accManagerEmail.put("email_id", emailId);
                        ccArray.put(accManagerEmail);
                    }
                }
                notifyBean.setEmailCC(ccArray);
            }
        }
         // With the notify-CC setting on and no "to" supplied, a conversation notification sends
         // to its CC list as TO and then clears CC, so the same addresses are not listed in both.
         if(ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED && !notifyBean.has("to")){
             if(notifyBean.getNotificationType()!=null && "conversation".equals(notifyBean.getNotificationType())){
                 JSONArray ccArray = notifyBean.getEmailCC();
                 if(ccArray !=null && !ccArray.equals("")){
                     notifyBean.setEmailTO(ccArray);
                     notifyBean.setEmailCC(new JSONArray());
                 }
             }
         }
        //Filter out blocked email addresses
        HashMap<String, Object> allMailIdMap = new HashMap<>();
        // Nothing is copied back from the map after the call, so the TO check below sees the
        // filtering only through these same array objects. Missing CC and BCC get fresh empty
        // arrays.
        allMailIdMap.put("TO", notifyBean.getEmailTO());
        allMailIdMap.put("CC",notifyBean.getEmailCC()!=null ?notifyBean.getEmailCC():new JSONArray());
        allMailIdMap.put("BCC",notifyBean.getEmailBCC() !=null? notifyBean.getEmailBCC():new JSONArray());
        MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(allMailIdMap);
        // && binds tighter than ||. The notification proceeds when TO has at least one address, or
        // when the transient object allows skipping base validation. Otherwise it throws
        // INVALID_VALUE on "to".
        if(notifyBean.getEmailTO()!= null && notifyBean.getEmailTO().length() >= 1 || NotificationV3APIUtil.getNotificationTransientObject(apiRequest).getCanSkipNotifyBaseValidation()) {
            return super.convertToDO(apiRequest);
        }
        else{
            throw new SDPAPIException("TO Address is blocked",APICodes.CodeEnum.INVALID_VALUE.getCode(),"to");
        }
    }
    /**
     * Rebuilds a criteria tree recursively, but only under an SCP license when organization users
     * are not treated as contacts; otherwise the input is returned unchanged, and null gives null.
     * For example, (TYPEID = Contact AND X) becomes ((TYPEID = Contact OR TYPEID =
     * OrganizationUser) AND X). Other leaves are returned as they are.
     */
    private Criteria processCriteria(Criteria cri) throws Exception {
        if(ServiceDeskUtil.isSCPLicense() && !MSPUserAPIUtil.getInstance().isOrganizationUserAsContact()){
            if(cri != null){
                if(cri.getOperator() != null){
                    String operator = cri.getOperator().trim();
                    Criteria left_criteria = processCriteria(cri.getLeftCriteria());
                    Criteria right_criteria = processCriteria(cri.getRightCriteria());
                    // A node whose children both come back null disappears, and a node with one
                    // null child is replaced by the other child.
                    if(left_criteria == null && right_criteria == null)
                        cri = null;
                    else if(left_criteria == null)
                        cri = right_criteria;
                    else if(right_criteria == null)
                        cri = left_criteria;
                    else if(operator.equalsIgnoreCase("or"))
                        cri = left_criteria.or(right_criteria);
                    else
                        cri = left_criteria.and(right_criteria);
                }
                else if(cri.getColumn()!=null && cri.getColumn().getColumnAlias().equals("TYPEID") && cri.getValue() !=null){
                    Long contactSDUserTypeID = MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact");
                    // Long.equals is true only for another Long of equal value, so a value held as
                    // an Integer does not match and the leaf stays unchanged.
                    if(contactSDUserTypeID.equals(cri.getValue())){
                        Criteria contactCrit = new Criteria(Column.getColumn("SDUser","TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact"),QueryConstants.EQUAL);
                        Criteria orgUserCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), QueryConstants.EQUAL);
                        cri =  contactCrit.or(orgUserCrit);
                    }
                }
            }
            return cri;
        }
        return cri;
    }
}
