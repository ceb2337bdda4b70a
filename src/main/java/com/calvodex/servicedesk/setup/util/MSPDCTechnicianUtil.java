/*
 * Wraps DCTechnicianUtil's user update and delete so that they run only when the integration check
 * passes, with every exception logged at WARNING instead of thrown. getRoleId resolves a role name
 * to its AaaRole ROLE_ID.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPDCTechnicianUtil extends DCTechnicianUtil
{
	private static Logger logger = Logger.getLogger(MSPDCTechnicianUtil.class.getName());

	/**
	 * The status returned is the empty string on every path here, whatever the inherited update
	 * did.
	 */
	public String updateUserDetails(HttpServletRequest req, String oldDomainName, DataObject userDO, TechnicianDefForm f, String module)
	{
		String statusMessage = "";
		try
		{
			if(!isIntegrationCompatable()) {
				return statusMessage;
			}
			super.getUpdateUserProps(oldDomainName, userDO, f, module);
			if(statusMessage == null || !statusMessage.equalsIgnoreCase("sucess")) {
				statusMessage = "";
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception ", e);
		}
		return statusMessage;
	}

	public void deleteUserDetails(HttpServletRequest req, List userDetailsList,TechnicianDefForm f, String module)
	{
		try
		{

			boolean isCompatable = MSPDCCommonUtil.getInstance().isCompatable();
			if (isCompatable) {

				logger.log(Level.INFO," deleteUserDetails DC Server incompatable found **** ");

				// getUserProps receives the whole list together with each index in turn, so it is
				// called once per entry.
				for(int i=0; i< userDetailsList.size(); i++)
				{
					super.getUserProps(userDetailsList, i);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception ", e);
		}
	}

	/**
	 * Reads ROLE_ID from the AaaRole row whose NAME equals roleName, cast to Long.
	 */
	protected Long getRoleId(String roleName) throws Exception
	{
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
		return (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit,"ROLE_ID");
	}
}
