/*
 * Copies each bill's invoice file into the attachment store, for every helpdesk, and then sets a
 * global config flag. executeTask saves the thread's current helpdesk id and runs
 * migrateBillDetails, which points MDHThreadLocal at each helpdesk in turn; the finally block
 * restores the saved id. For each helpdesk, only bills with no attachment row are read, each
 * BILLFILE path is rebuilt under the server home dir and passed to
 * AttachmentUtil.handleAttachments. A single bill's failure goes to the system log and the loop
 * moves on. The flag is set only when migrateBillDetails returns without throwing.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BillInvoiceMigration implements Task {

    private Logger logger = Logger.getLogger(BillInvoiceMigration.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "BillInvoiceMigration started"); //No I18N
        // Saved so the finally block can put it back; migrateBillDetails leaves the thread-local
        // set to whichever helpdesk it visited last.
        Long presentHelpdesk = MDHThreadLocal.getHelpdesk();
        try {
            migrateBillDetails();            
            // Reached only if migrateBillDetails did not throw. On an exception the flag stays
            // unset and the error is only printed.
            ServiceDeskUtil.addOrUpdateGlobalConfig("MIGRATION", "BILL_INVOICE_ATTACHMENTS", "true");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(presentHelpdesk);
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "BillInvoiceMigration stopped"); //No I18N
    }

    public void migrateBillDetails() throws Exception {
        // The user, home dir, entity and field are looked up once and reused for every helpdesk
        // and bill.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String appHomeDir = ServiceDeskUtil.getInstance().getServerHomeDir();
        Entity entity = Entity.getByName("billhistory");
        Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
        try {
            Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for (Object keyObj : helpdeskDetails.keySet()) {
                // The query and attachment calls below run under this helpdesk id. A key that
                // isn't a Long throws ClassCastException, which ends the whole run through the
                // outer catch.
                MDHThreadLocal.setHelpdeskId((Long) keyObj);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("BillHistory"));
                // Bills that have no attachment row yet
                sqi.addJoin(new Join("BillHistory", "BillHistoryAttachment", new String[]{"BILLID"}, new String[]{"BILLID"}, Join.LEFT_JOIN));
                // With the left join, a null joined BILLID keeps only the BillHistory rows that
                // have no matching attachment row.
                sqi.setCriteria(new Criteria(Column.getColumn("BillHistoryAttachment", "BILLID"), null, QueryConstants.EQUAL));
                sqi.addSelectColumn(new Column("BillHistory", "BILLID"));
                sqi.addSelectColumn(new Column("BillHistory", "BILLFILE"));
                DataObject dObject = ResourcesUtil.getInstance().get(sqi);
                // An empty result may lack the table, so it is checked before getRows is called.
                if (dObject.containsTable("BillHistory")) {
                    Iterator billHistoryRows = dObject.getRows("BillHistory");
                    while (billHistoryRows.hasNext()) {
                        Row billRow = (Row) billHistoryRows.next();
                        Long billID = (Long) billRow.get("BILLID");
                        String filePath = (String) billRow.get("BILLFILE");
                        try {
                        // Both slash styles are normalised to the platform separator, e.g. on Unix
                        // "inv\2019/b.pdf" becomes "inv/2019/b.pdf". A null BILLFILE throws here,
                        // inside the per-bill try, so only that bill fails.
                        String convertedPath = filePath.replace("\\", File.separator).replace("/", File.separator);
                        // Removes every "../" (or "..\" on Windows), so "../inv/b.pdf" becomes
                        // "inv/b.pdf" and "a/../b" becomes "a/b".
                        convertedPath = convertedPath.replace(".." + File.separator, "");
                            // appHomeDir and the converted path are joined with no separator added
                            // between them.
                            EntityOrRelationshipResponse er = AttachmentUtil.getInstance().handleAttachments(new File(appHomeDir + convertedPath), null, null, entity, billID, attachmentField, userId, null);
                            // A non-success status does not throw; it is logged with the fixed
                            // reason "invalid file".
                            if (er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                logger.log(Level.INFO, "Bill ID successfully migrated {0}", billID);
                            } else {
                                logger.log(Level.INFO, "Exception while Bill ID is migrated {0}", billID);
                                ServiceDeskUtil.getInstance().populateSystemLog("Billing Contract", "Bill Invoice Migration", billID.toString(), "invalid file", 1, 1); //No I18N
                            }
                        } catch (Exception e) {
                            // Any exception for this bill, such as a null BILLFILE, is only
                            // logged, and the loop continues with the next bill.
                            ServiceDeskUtil.getInstance().populateSystemLog("Billing Contract", "Bill Invoice Migration", billID.toString(), e.toString(), 1, 1); //No I18N
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-bill handling, such as the query or the helpdesk map, are
            // logged and rethrown. executeTask then catches them and skips setting the flag.
            logger.log(Level.SEVERE, " Exception while Migrating Bill invoice");
            ServiceDeskUtil.getInstance().populateSystemLog("Billing Contract", "Bill Invoice Migration", e.toString(), "Exception while Migrating Bill invoice", 1, 1); //No I18N
            throw e;
        }
        logger.log(Level.INFO, "BillInvoiceMigration ended"); //NO I18N
    }
}
