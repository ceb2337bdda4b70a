/*
 * Adds account-level attachment handling on top of AssetAttachmentUtil: a lazily created shared
 * instance, turning account attachments into global ones, and clearing the cached account
 * attachment data. addAsGlobalAttachments maps the module to its link table through
 * getModuleTableName. It reads the matching SDeskAttachment rows joined to that table, sets
 * HELPDESKID to null in both tables, and writes the change through
 * MSPMDHSettings.updateAllHelpdeskData.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MSPMDHSettings;

import java.util.Iterator;
import java.util.Set;

public class MSPAssetAttachmentUtil extends AssetAttachmentUtil {

    private static MSPAssetAttachmentUtil mspAssetAttachmentUtil = null;

    /**
     * Creates a new instance of MSPAssetAttachmentUtil
     */
    public MSPAssetAttachmentUtil() throws Exception {
    }

    /**
     * Synchronized, so concurrent first calls create exactly one instance.
     */
    public static synchronized MSPAssetAttachmentUtil getInstance() throws Exception {
        if (mspAssetAttachmentUtil == null) {
            mspAssetAttachmentUtil = new MSPAssetAttachmentUtil();
        }
        return mspAssetAttachmentUtil;
    }
    
    public void addAsGlobalAttachments(String module, Set attIds) throws Exception { 
        String moduleTableName = getModuleTableName(module);
        // Modules other than Account, SubAccount and AccContDetail map to null, and the method
        // does nothing for them.
        if(moduleTableName!=null){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
            // The inner join drops any id in attIds that has no row in the module's link table, so
            // only linked attachments become global.
            sqImpl.addJoin(new Join("SDeskAttachment", moduleTableName, new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
            sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
            sqImpl.addSelectColumn(Column.getColumn(moduleTableName, "*"));
            sqImpl.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attIds.toArray(), QueryConstants.IN));
            DataObject attDo = DataAccessUtil.getInstance().get(sqImpl);
            if (attDo != null && attDo.containsTable("SDeskAttachment")) {
                Iterator it = attDo.getRows("SDeskAttachment");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set("HELPDESKID", null);
                    attDo.updateRow(row);
                }
                it = attDo.getRows(moduleTableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set("HELPDESKID", null);
                    attDo.updateRow(row);
                }
                // Both the SDeskAttachment rows and the link-table rows are changed in the one
                // DataObject, so a single update call saves both.
                MSPMDHSettings.getInstance().updateAllHelpdeskData(attDo);
            }
        }
    }
    private String getModuleTableName(String module) throws Exception {
        String moduleTableName = null;
        // Account and SubAccount share one link table and match case-insensitively; AccContDetail
        // needs an exact-case match.
        if ("Account".equalsIgnoreCase(module) || "SubAccount".equalsIgnoreCase(module)) {
            moduleTableName = "AccountAttachments";
        } else if ("AccContDetail".equals(module)) {
            moduleTableName = "AccContAttachment";
        }
        return moduleTableName;
    }  
    public void deleteAccountAttachmentCache() throws Exception{
        
        // Clears the cache entry keyed by AccountUtil.ACCOUNTATTAHCMENTSTABLES.
        CacheManager.getCacheRepository().removeCachedData(AccountUtil.ACCOUNTATTAHCMENTSTABLES);
    }
}
