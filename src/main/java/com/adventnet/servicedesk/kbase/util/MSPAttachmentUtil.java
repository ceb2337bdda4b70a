/*
 * Extends AttachmentUtil for account, sub-account and account-contract attachments: filtering on
 * TODISPLAY, visibility status per attachment, role checks, and clearing the cache when an account
 * attachment is deleted. saveAttachments brings an entity's attachment list in line with what was
 * submitted. It reads the current ids from the entity's temp bean, builds update entries from the
 * request parameters and from the optional id-to-visibility map, sends one bulk UPDATE, and sends
 * a bulk DELETE for current ids that were not submitted.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAttachmentUtil extends AttachmentUtil {

    private static Logger logger = Logger.getLogger(MSPAttachmentUtil.class.getName());

    private static class ObjectHolder {

        /**
         * Stays null if the constructor threw; getInstance then returns null.
         */
        public static MSPAttachmentUtil instance;

        static {
            try {
                instance = new MSPAttachmentUtil();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPAttachmentUtil:", e); //NO I18N  
            }
        }
    }

    public static MSPAttachmentUtil getInstance() {
        return ObjectHolder.instance;
    }
    /**
     * Maps a module name to the link table that holds its TODISPLAY column. Only these two modules
     * can be filtered to displayed attachments.
     */
    private static HashMap<String, String> restrictedBaseTableForModules = new HashMap<String, String>();
    /**
     * Lower-case entity names that support a visibility status; the lookup is case-sensitive.
     */
    private static ArrayList<String> visibilityStatusAllowedEntities = new ArrayList<String>();

    static {
        restrictedBaseTableForModules.put("Account", "AccountAttachments"); // NO I18N
        restrictedBaseTableForModules.put("AccContDetail", "AccContAttachment"); // NO I18N

        visibilityStatusAllowedEntities.add("account");
        visibilityStatusAllowedEntities.add("accountcontract");
        visibilityStatusAllowedEntities.add("subaccount");
    }

    /**
     * Get attachments of a particular module
     */
    public Hashtable getAttachments(String moduleName, Long entityId, boolean fetchToBeDisplayedOnly) throws Exception {
        Criteria toDisplayCrit = null;
        // If the flag is false or the module has no mapped table, the criteria stays null and all
        // attachments are fetched.
        if (fetchToBeDisplayedOnly == true) {
            String baseTableName = restrictedBaseTableForModules.get(moduleName);
            if (baseTableName != null) {
                toDisplayCrit = new Criteria(Column.getColumn(baseTableName, "TODISPLAY"), Boolean.TRUE, QueryConstants.EQUAL);
            }
        }
        return getAttachments(moduleName, entityId, toDisplayCrit);
    }

    public void saveAttachments(String entityPluralName, Long entityId, HttpServletRequest request) throws Exception {
        saveAttachments(entityPluralName, entityId, request, null, new HashMap());
    }

    public void saveAttachments(String entityPluralName, Long entityId, HttpServletRequest request, HashMap<Long, Boolean> attIdVsVisibilityStatusMap, HashMap transientObj) throws Exception {
        // The path is built only to resolve the parent entity, the parent id and the attachments
        // reference field.
        NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/" + entityPluralName + "/" + entityId + "/attachments");

        EntityBeanObject beanObject = EntityBeanUtil.getTempObject((navigationInfo.getParentEntity()), navigationInfo.getParentId());
        ArrayList<Long> existingIds = new ArrayList<Long>();
        JSONArray attArray = new JSONArray();
        // A missing or null reference field leaves attArray empty, so there are no current ids and
        // nothing gets deleted.
        if (beanObject.has(navigationInfo.getRefField()) && !beanObject.isNull(navigationInfo.getRefField())) {
            attArray = beanObject.getJSONArray(navigationInfo.getRefField());
        }
        if (!attArray.isEmpty()) {
            for (Object attObj : attArray) {
                // Each id is read through toString, so both numeric and string JSON ids parse.
                existingIds.add(Long.valueOf(((JSONObject) attObj).get("id").toString()));
            }
        }
        JSONArray attachArray = new JSONArray();
        if (request != null) {
            String[] attIDs = request.getParameterValues("attId"); //NO I18N

            if (attIDs != null) {
                // visibility_status is paired with attId by index. A missing entry, or any value
                // other than "false", means visible. For example, attId=[5,7] with
                // visibility_status=["false"] gives 5 hidden and 7 visible.
                String[] visibility_status = request.getParameterValues("visibility_status"); //NO I18N

                for (int i = 0; i < attIDs.length; i++) {
                    JSONObject attach = new JSONObject();

                    // A non-numeric attId throws NumberFormatException and ends the whole save
                    // before any bulk call is made.
                    Long attID = Long.valueOf(attIDs[i]);
                    Boolean status = true;

                    if (visibility_status != null && i < visibility_status.length && "false".equalsIgnoreCase(visibility_status[i])) {
                        status = false;
                    }

                    attach.put("id", attID);
                    attach.put("visibility_status", status);

                    attachArray.put(attach);

                    // Removes one equal Long, so this id is kept rather than deleted.
                    existingIds.remove(attID);
                }
            }
        }
        if (attIdVsVisibilityStatusMap != null && !attIdVsVisibilityStatusMap.isEmpty()) {
            for (Map.Entry<Long, Boolean> entry : attIdVsVisibilityStatusMap.entrySet()) {
                Long attId = entry.getKey();
                // Unboxing a null map value throws NullPointerException.
                boolean visibility_status = entry.getValue();
                JSONObject attach = new JSONObject();

                attach.put("id", attId);
                attach.put("visibility_status", visibility_status);

                attachArray.put(attach);

                // An id that appears both in the request and in the map is sent twice in the
                // update list.
                existingIds.remove(attId);
            }
        }
        if (!attachArray.isEmpty()) {
            beanObject.put(navigationInfo.getRefField(), attArray);
            if (transientObj == null) {
                transientObj = new HashMap();
            }
            // The bean is passed both through transientObj and through navigationInfo for the bulk
            // update.
            transientObj.put("parentBean", beanObject); //NO I18N
            navigationInfo.setParentBean(beanObject);
            SDPAPIUtil.invokeBulkOperation("attachment", null, EntityOperation.UPDATE, attachArray,
                    navigationInfo, null, null, false, false, null, null, null, false, false, transientObj, false, Boolean.FALSE);
        }
        // Resubmitted ids were taken out of existingIds above, so only the attachments no longer listed are deleted.
        if (!existingIds.isEmpty()) {
            Long[] idsArray = new Long[existingIds.size()];
            idsArray = existingIds.toArray(idsArray);
            SDPAPIUtil.invokeBulkOperation("attachment", idsArray, EntityOperation.DELETE, null,
                    navigationInfo, null, null, false, false, null, null, null, false, false, null, false, Boolean.FALSE);
        }
    }

    @Override  
    public String deleteAttachments(Long attachId, Boolean isCommonAttachment) throws Exception {
        // The lookup runs before super.deleteAttachments. Because && short-circuits,
        // isCommonAttachment is unboxed only when the attachment is in AccountAttachments, and a
        // null there would throw.
        Boolean isAccGlobalAtt = (isAccountAttachment(attachId.toString()) && isCommonAttachment) ;
        String returnValue = super.deleteAttachments(attachId, isCommonAttachment);
        // The account attachment cache is cleared only for common attachments that are linked to
        // accounts.
        if(isAccGlobalAtt){
            MSPAssetAttachmentUtil.getInstance().deleteAccountAttachmentCache();
        }
        return returnValue;
    }
 
    public Boolean isAccountAttachment(String id) throws Exception {
        Boolean toReturnBoolean = false;
        // Returns true when any AccountAttachments row has this ATTACHMENTID.
        Object attId = DBUtilities.getInstance().getResultObject("AccountAttachments",
                new Criteria(Column.getColumn("AccountAttachments", "ATTACHMENTID"), id, QueryConstants.EQUAL), "ATTACHMENTID");//NO I18N
        if (attId != null) {
            toReturnBoolean = true;
        }
        return toReturnBoolean;
    }

    public boolean isVisibilityStatusAvailableModule(String module) throws Exception {
        return visibilityStatusAllowedEntities.contains(module);
    }

    public boolean canUserViewRestrictedAttachments(String module, Long userId) throws Exception {
        // Account and subaccount need the ViewAccounts role and accountcontract needs
        // AddBillingContract. Any other module is always allowed.
        if ("account".equalsIgnoreCase(module) || "subaccount".equalsIgnoreCase(module)) {
            return ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", userId);
        } else if ("accountcontract".equalsIgnoreCase(module)) {
            return ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract", userId);
        }

        return true;
    }

    public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.navigationInfo.getParentEntity().getName();
        boolean returnValue = canUserViewRestrictedAttachments(entityName, apiRequest.userId);
        if (returnValue && "account".equalsIgnoreCase(entityName)) {
            // For account, the get_conffields and info convenience operations return false even
            // when the user holds the role.
            if (APIContext.getURIContext() != null && ("get_conffields".equals(APIContext.getURIContext().convenienceOperationName) || ("info".equals(APIContext.getURIContext().convenienceOperationName)))) {
                returnValue = false;
            }
        }

        return returnValue;
    }
}
