/*
 * Adds account-aware behaviour to notification templates when running under an MSP license.
 * Listing narrows templates to one account by joining the template-to-account mapping. That
 * account is the one of the work order named on the request, or else the current thread's account.
 * Saving a template whose mapping has a null or zero account copies its subject and content onto
 * every other template of the same notification type. A separate method replaces the chat
 * placeholder list with a single account-name placeholder.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPNotificationTemplateHandler extends NotificationTemplateHandler
{
	
	public MSPNotificationTemplateHandler(Entity entity) {
		super(entity);
	}
	private static Logger logger = Logger.getLogger(MSPNotificationTemplateHandler.class.getName());
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception
	{
		// The base criteria are kept and only extended; without an MSP license they are returned
		// unchanged.
		Criteria cri = super.getSearchCriteria(input, query);
		if(ServiceDeskUtil.getInstance().isMSPLicense())
		{
			// module, notifyType and woID are transient values set earlier on the current API
			// request, and any of them may be null.
			APIRequest req=   APIContext.getAPIRequest();
			String module = (String) req.getTransientValue("module");
			String notifyType = (String) req.getTransientValue("notifyType");
			Long woID = (Long) req.getTransientValue("woID");
			Long accountId= null;
			// A work order id takes precedence over the thread-local account, so a request's
			// template list uses that request's account; a NumberFormatException from the
			// thread-local lookup leaves accountId null.
			if(woID != null)
				{
				accountId=  MSPDeskUtil.getInstance().getWOAccountId(woID);
				}
			else
			{
				try
				{
				accountId= MSPThreadLocal.getAccountId();
				}
				catch(NumberFormatException e) {}
			}
			JSONObject inputData = input.getListInfo(); 
			ArrayList accBasedNotificationsTypes = new ArrayList<>(Arrays.asList(MSPDefaultConfigAction.NOTIFYLIST.toArray()));

			// The filter applies only when list input exists, the module is "request" and the
			// notify type is in MSPDefaultConfigAction.NOTIFYLIST; other modules and types are
			// listed unfiltered.
			if(inputData != null && notifyType != null && "request".equals(module) && accBasedNotificationsTypes.contains(notifyType))
			{

                logger.log(Level.INFO, " Account ID {0} For getting account based notification Template", accountId);
                // An inner join drops templates with no mapping row, so only templates mapped to
                // accountId remain, e.g. a woID whose account is 3 keeps only templates mapped to
                // account 3.
                query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));
                cri = cri.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL,false));
			}
		}
		return cri;
	}
	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		try {
				// The base handling runs first, so the subject and content read below are those
				// held in dobj after it.
				super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
				
				if (ServiceDeskUtil.isMSPLicense()) {
					
	 				Row notificationTemplateRow = dobj.getFirstRow("NotificationContent");
					String notifyType = notificationTemplateRow.getString("NOTIFICATIONTYPE");
					Long notifyId = notificationTemplateRow.getLong("NOTIFICATIONCONTENTID");
					String moduleVal = notificationTemplateRow.getString("MODULE");
					// Propagation happens only for request, notes and approval templates, matched
					// without regard to case, whose type is in the image-supported rule types.
					if (moduleVal != null && ("request".equalsIgnoreCase(moduleVal) || "notes".equalsIgnoreCase(moduleVal) || "approval".equalsIgnoreCase(moduleVal)) && notifyType != null && RequestNotificationAPIUtil.getInstance().getImageSupportedNotifyTypeFromRules().contains(notifyType)) {
						SelectQuery query = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));
						query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
						query.setCriteria(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"), notifyId, QueryConstants.EQUAL));
						DataObject dataObject = DataAccessUtil.getInstance().get(query);
						// The mapping is looked up by this template's id, and the first mapping
						// row decides the account.
						Row notificationAccountRow = dataObject.getFirstRow("NotifyRulesAccountMapping");
						Long accountId = notificationAccountRow.getLong("ACCOUNTID");
						// With a null or zero account, every other NotificationContent row of the
						// same type gets this template's subject and content, with this template
						// excluded by id; e.g. saving template 10 of type T rewrites all other
						// type-T templates.
						if(accountId == null || accountId.longValue() == 0) {
							UpdateQueryImpl notifyQuery = new UpdateQueryImpl("NotificationContent");
							Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL);
								crit = crit.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notifyId, QueryConstants.NOT_EQUAL));
							notifyQuery.setCriteria(crit);
							notifyQuery.setUpdateColumn("SUBJECT", notificationTemplateRow.getString("SUBJECT"));
							notifyQuery.setUpdateColumn("CONTENT", notificationTemplateRow.getString("CONTENT"));

							ResourcesUtil.getInstance().update(notifyQuery);
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the response data with one placeholder, ${account.name}, labelled from the bundle
	 * key for the account name.
	 */
	public void modifyDollarVarsTemplateResponseForChat(EntityOrRelationshipResponse response, SDResourceBundle bnd) {
		JSONObject dollarVars = new JSONObject();
		dollarVars.put("name", "${account.name}");
		dollarVars.put("display_name", bnd.getString("sdp.admin.account.accountName"));
		response.setData(dollarVars);
	}

}
