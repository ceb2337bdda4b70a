/*
 * Adjusts the bill report list's cells after the parent's default rendering. The regenerate
 * column's value becomes a link that passes the row's bill and contract ids to a client-side
 * regenerate function. The edit column either gets a tooltip on its existing link or, when the
 * bill invoice attachment migration flag is off, is replaced by a link that opens a migration
 * popup. Contract, account and service plan columns are hidden whenever the request carries a
 * contractId.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

public class BillReportListColumnTransformer extends SDDefaultTransformer {

    @Override
    public void renderCell ( TransformerContext tableContext ) throws Exception {
    	// The parent renders first, so the VALUE and LINK_ATTR entries put below replace or extend
    	// what it produced.
    	super.renderCell(tableContext);
    	 SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
    		// Index 3 of the column configuration row is read as the property name that picks the
    		// special handling.
    		String propName = (String)tableContext.getColumnConfigRow().get(3);
    		if("RegenerateBill".equals(propName)) {
    			  // The ids are concatenated as bare values, so bill 12 and contract 5 give
    			  // onclick regenerateBill(12,5).
    			  tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0);' onclick='regenerateBill("+tableContext.getAssociatedPropertyValue("BillId")+","+tableContext.getAssociatedPropertyValue("ContractId")+");'>"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.tech.sdpapi.key.regenerate")+"</a>");
    		}            
			else if (propName.equals("EditBillDetail"))
			{
				String editBill = bnd.getString("sdp.msp.billreport.edit");
				boolean ismigrationcompleted = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MIGRATION","BILL_INVOICE_ATTACHMENTS");
				if(ismigrationcompleted){
					// With migration complete only a title is added, and the parent's rendered
					// link value stays.
					tableContext.getRenderedAttributes().put("LINK_ATTR","title='"+ editBill + "' rel='uitooltip'");
				}
				else
				{	
					tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0);' onclick='billInvoiceMigrationPopUp()'>"+editBill+"</a>");	
				}
			}
    		
    }
    
    
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
        String propName = (String)tableContext.getColumnConfigRow().get(3);
        HttpServletRequest req = tableContext.getViewContext().getRequest();
    	// Exactly these four columns are suppressed, and only when contractId is present; every
    	// other case defers to the parent check.
    	if(req.getParameter("contractId")!=null && ("ContractNo".equals(propName) || "ContractName".equals(propName) || "AccountName".equals(propName) || "ServicePlanName".equals(propName))){
    		return false;
    	}
        return super.checkIfColumnRendererable(tableContext);
    }
    
}
