/*
 * Limits the allowed values offered for project fields to the account held in the current thread.
 * getCriteriaForAllowedValues first builds the parent's criteria. It then picks a scoping mode
 * from the referring field's name and hands that criteria to
 * applyThreadLocalAccountBasedScopingForAllowedValues, which merges in an IN filter on
 * RequesterAccountMapping.ACCOUNTID.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

public class MSPProjectUtil extends ProjectUtil {
    private static MSPProjectUtil mspProjectUtil = null;

    public static MSPProjectUtil getInstance() {
        if (mspProjectUtil == null) {
            mspProjectUtil = new MSPProjectUtil();
        }
        return mspProjectUtil;
    }

    @Override
    public Criteria getCriteriaForAllowedValues(Criteria cri, Long referringEntityId, Field referringField, Object refEntData, APIRequest apiRequest) throws Exception {
        Criteria returnCri=super.getCriteriaForAllowedValues(cri,referringEntityId,referringField,refEntData,apiRequest);
        String referringFieldName = referringField.getName();
        // "owner" is tested before "requester", so a field name containing both gets owner
        // scoping, which also admits the MSP organisation's accounts.
        if (referringFieldName.contains("owner")) {
            returnCri = applyThreadLocalAccountBasedScopingForAllowedValues(returnCri,true);
        } else if (referringFieldName.contains("requester")) {
            returnCri = applyThreadLocalAccountBasedScopingForAllowedValues(returnCri,false);
        }
        return returnCri;
    }

    public Criteria applyThreadLocalAccountBasedScopingForAllowedValues(Criteria baseCriteria,boolean allowMSPUsers){
        Long threadLocalAccountID = AccountThreadLocal.getAccountId();
        // With no account in the thread, or account 0, the base criteria come back unchanged and
        // no account filter is added.
        if(threadLocalAccountID!=null && !threadLocalAccountID.equals(0L)) {
            Long[] allowedAccounts;
            if(allowMSPUsers){
                Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
                // Example: thread account 5 and MSP organisation 1 give {5, 1}. If the thread
                // account is the MSP organisation itself, the list is just {1}, so the id is not
                // listed twice.
                if(mspAccountId.equals(threadLocalAccountID)){
                    allowedAccounts = new Long[]{mspAccountId};
                }else{
                    allowedAccounts = new Long[]{threadLocalAccountID,mspAccountId};
                }
            }else{
                allowedAccounts = new Long[]{threadLocalAccountID};
            }
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria,new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), allowedAccounts,QueryConstants.IN));
        }
        return baseCriteria;
    }
}
