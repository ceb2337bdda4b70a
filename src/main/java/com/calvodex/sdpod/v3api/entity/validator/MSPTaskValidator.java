/*
 * Adds account rules for tasks in an MSP setup on top of the base task validator. validate runs
 * the base checks first; for a task whose associated entity is "general", it rejects an add, or an
 * update that changes the account, if the account is empty while the general-task account setting
 * is mandatory. preProcess adjusts the bean before handing it to the base preProcess. It drops an
 * account the caller explicitly set to null on a general task, and copies the account from the
 * linked record when a non-general task arrives without a diff. It also checks a given owner or
 * marked owner against the technicians of the task's account.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

import org.json.JSONObject;

public class MSPTaskValidator extends TaskValidator
{
    public MSPTaskValidator(Entity entity)
    {
        super(entity);
    }

    public static final String ASSOCIATED_ENTITY = "associated_entity";

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception
    {
        if(super.validate(diff,currentBean,request)) {
            // The account check applies only to general tasks, and only while the mandatory
            // setting is on; tasks tied to any other entity skip it.
            if(GENERAL.equals(currentBean.getString(ASSOCIATED_ENTITY)) && MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory()) { //No I18N
                EntityOperation oper = request.operation;
                // On ADD an empty account is rejected. On UPDATE it is rejected only when the
                // request itself touched account, so an update that leaves account alone still
                // passes even if the stored value is empty.
                if ((oper.equals(EntityOperation.ADD) || (oper.equals(EntityOperation.UPDATE) && diff.containsKey("account")) ) && (currentBean.isNull("account"))) {
                    throw new SDPAPIException(4012, "account");
                }
            }
            return true;
        }
        return false;
    }

    public static final String MARKED_OWNER = "marked_owner";
    public static final String OWNER = "owner";
    public static final String GENERAL = "general";

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        String associatedEntity = currentBean.getString(ASSOCIATED_ENTITY);
        // equals is called on the value, so preProcess needs associated_entity to be set on the
        // bean.
        boolean isGeneralTask = associatedEntity.equals(GENERAL);
        boolean isAccountUserGiven = currentBean.isUserGivenField("account");
        JSONObject accountJSON = currentBean.optJSONObject("account");
        boolean isAccountNull = accountJSON==null;
        // The id is captured before any removal below, so the owner check further down uses the
        // account as it stood on entry.
        Long accountID = !isAccountNull ? accountJSON.getLong("id") : null;
        // This branch covers a general task where the caller supplied account explicitly as null,
        // which unlinks the account.
        if(isGeneralTask && isAccountUserGiven && isAccountNull)
        {
            // The stored TaskAccountMapping row is deleted only when the diff contains account;
            // the delete runs in a transaction begun on the current API request.
            if (diff != null && diff.containsKey("account")) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                apiRequest.beginTxn();
                apiRequest.beginNewTxn = false;
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), currentBean.getLong("id"), QueryConstants.EQUAL));
            }
            removeAccountFromBean(currentBean);
        }
        else if(diff == null && !isGeneralTask && !Entity.getByName(associatedEntity).isDynamicEntity()){
            Long entityID = currentBean.getJSONObject(associatedEntity).getLong("id");
            Long entityAccountID = null;
            if(associatedEntity.equals("request")){
                entityAccountID = MSPDeskUtil.getInstance().getWOAccountId(entityID);
            }
            else if(associatedEntity.equals("project")){
                entityAccountID = MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{entityID}).get(entityID);
            }
            else if(associatedEntity.equals("milestone")){
                // A milestone's account is taken from its parent project's account.
                Long parentProjectID = MileStoneUtil.getInstance().getParentProjectID(entityID);
                entityAccountID = MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{parentProjectID}).get(parentProjectID);
            }
            else{
                entityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(associatedEntity, entityID);
            }
            // If the linked record has no account, the bean is left unchanged.
            if(entityAccountID!=null){
                currentBean.put("account", EntityBeanUtil.getTempObject("account", entityAccountID));
            }
        }
        // The owner check runs only under an MSP license, only for general tasks with an account
        // id on entry, and only when account, owner or marked_owner was user-given.
        if(ServiceDeskUtil.isMSPLicense() &&  isGeneralTask && accountID!=null) {
            boolean isMarkedOwnerUserGiven = currentBean.isUserGivenField(MARKED_OWNER);
            boolean isOwnerUserGiven = currentBean.isUserGivenField(OWNER);
            if (isAccountUserGiven || isMarkedOwnerUserGiven || isOwnerUserGiven) {
                Long ownerID = null;
                String ownerValidationField = null;
                // owner takes precedence over marked_owner. The chosen field name is kept so the
                // error names it; for example, if both are set and the owner id is not an account
                // technician, the error points at owner.
                JSONObject ownerJSON = currentBean.optJSONObject(OWNER);
                if(ownerJSON!=null){
                    ownerID = ownerJSON.getLong("id");
                    ownerValidationField = OWNER;
                }
                else{
                    ownerJSON = currentBean.optJSONObject(MARKED_OWNER);
                    if (ownerJSON!=null) {
                        ownerID = ownerJSON.getLong("id");
                        ownerValidationField = MARKED_OWNER;
                    }
                }
                if(ownerID!=null){
                    // The technician map is built for this one account and the current user id;
                    // membership is tested by owner id.
                    Map techMap = AccountUtil.getInstance().getAccountTechs(new Long[]{accountID}, ServiceDeskUtil.getInstance().getUserId());
                    if (!techMap.containsKey(ownerID)) {
                        throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), ownerValidationField);
                    }
                }
            }
        }
        // The base preProcess runs last, so it sees the account as adjusted above.
        super.preProcess(diff, currentBean);
    }

    /**
     * Kept protected so subclasses can change how the account is dropped.
     */
    protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
        newBean.remove("account");
    }
}
