/*
 * Adapts the scheduled CSV user import so account and office columns are also mandatory, except
 * under an SCP license. The instance is built lazily in a holder class, preferring the class
 * configured under SCHEDULECSV_UTIL. setForm records the CSV column index of the mapped account
 * header before passing control to the parent.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPScheduledCSVUserImportUtil extends ScheduledCSVUserImportUtil {
    private static Logger logger = Logger.getLogger(MSPScheduledCSVUserImportUtil.class.getName());
    
    protected MSPScheduledCSVUserImportUtil(){
    
    }
    private static class ObjectHolder {
        public static MSPScheduledCSVUserImportUtil instance;
        static {
            // This runs when getInstance is first called, and under an MSP license it replaces the
            // inherited ERRORMSG with the MSP list of mandatory fields.
            if(ServiceDeskUtil.isMSPLicense()) {
                ERRORMSG = "Schedule for User CSV Import Failed - Mandatory fields are not selected. First Name, Login Name, Password, Account & Office(site) are mandatory.";//NO I18N
            }            
            try {
                // If the configured class isn't this type, the cast throws. The catch then logs
                // the error and instance stays null.
                instance = (MSPScheduledCSVUserImportUtil) ServiceDeskUtil.getUtilClassInstance("SCHEDULECSV_UTIL", null); //NO I18N
                if (instance == null) {
                    instance = new MSPScheduledCSVUserImportUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPScheduledCSVUserImportUtil:", e); //NO I18N
            }
        }
    }

    /**
     * Returns null if the holder's initialisation failed.
     */
    public static MSPScheduledCSVUserImportUtil getInstance() {
        return ObjectHolder.instance;
    }
    /**
     * To check the mandatory value for csvmapping
     */
    @Override
    public boolean userImportMandatoryFieldCheck(Properties mappingInfoProp, Vector headers) {
    	if(super.userImportMandatoryFieldCheck(mappingInfoProp, headers)) {
            // Under SCP only the parent's checks apply.
            if (ServiceDeskUtil.isSCPLicense()) {
                return true;
            }
    		// Both keys must be mapped, and each mapped header name must appear in headers. A
    		// mapping whose header is missing from the file returns false.
    		return mappingInfoProp.getProperty("account") != null && mappingInfoProp.getProperty("office") != null && 
                    headers.contains((mappingInfoProp.getProperty("account"))) && headers.contains((mappingInfoProp.getProperty("office")));            		
    	}
    	return false;        
    }
    @Override
    public String setForm(Properties userMappings, Vector headers, Properties mappingInfoProp) {
        String accountHeader = mappingInfoProp.getProperty("account");//No I18n
        // A null or absent header gives -1, which is stored as the string "-1".
        int csvIndex = headers.indexOf(accountHeader);
        logger.log(Level.FINEST, "Key:{0} Value:{1}", new Object[]{"account", accountHeader});
        userMappings.setProperty("account",String.valueOf(csvIndex));           //NO I18N
        return super.setForm(userMappings, headers, mappingInfoProp);
    }
    protected String getMandatoryNameField() {
        return "displayname";
    }
}
