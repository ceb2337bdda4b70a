/*
 * Before delegating to the inherited dashboard action, compares the user's saved DASHBOARD-SITE
 * preference with the current account and resets it when the chosen site belongs to another
 * account. The account id comes from the persistentAccountId request parameter, or from the
 * session attribute of that name when the parameter is absent.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPDashBoardAction extends DashBoardAction
{

    @Override
    public ActionForward execute(ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception{
    	
    	String accountIdstr = request.getParameter("persistentAccountId");
    	long cAccId = 0l;
    	if(accountIdstr!=null){
    		cAccId = new Long (accountIdstr);
    	}else{
    		cAccId = new Long (request.getSession().getAttribute("persistentAccountId").toString());
    	}
    	// An account id of 0 skips the preference check entirely.
    	if(cAccId!=0)
    	{
    		Long webAccountId=WebClientUtil.getAccountId();
    		String siteId=null;
    		String fromPref=ServiceDeskUtil.getInstance().getUserPreference(webAccountId.longValue(),"DASHBOARD-SITE"); // No I18N
    		int fromPrefI=0;  				    								
    		if(fromPref!=null)
    		{
    			fromPrefI=Integer.parseInt(fromPref);
    			// Values 0 and -2 are reset values and are kept as they are. Any other value is
    			// read as a site id and looked up.
    			if(fromPrefI != 0 && fromPrefI != -2)
    			{			
	    			//A specific site is selected; reset the preference if it belongs to another account
					long siteAccountId = -1L;
	    			Long siteAccount = AccountUtil.getInstance().getAccountForSite(new Long(fromPref));
					// A site with no account keeps -1, so it differs from any real cAccId and its
					// preference is reset.
					if (siteAccount != null)
					{
						siteAccountId = siteAccount.longValue();
					}
					if(cAccId != siteAccountId)
					{
						// SDAdmin users and all-access technicians are reset to 0, and others to
						// -2. For example, preference 15 for a site of account 7, viewed under
						// account 3 by an admin, becomes 0.
						if(request.isUserInRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()))
						{
							siteId="0";
						}
						else
						{
							siteId="-2";
						}						
						ServiceDeskUtil.getInstance().setUserPreference(webAccountId.longValue(),"DASHBOARD-SITE",siteId); // No I18N
					}
				}
			}
		}
		return super.execute(mapping, form, request, response);    
    }
}
