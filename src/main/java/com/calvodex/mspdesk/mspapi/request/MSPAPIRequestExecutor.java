/*
 * Routes API calls on service desk requests through one entry point, performOperation. It first
 * picks a JSON, HTML or XML renderer from the format, then checks the caller's account, site and
 * worklog rights. It then branches on how many URL path tokens follow the request path: request
 * id, submodule name, item id, action, and a second item id. Some routes are answered here by
 * private helpers that fetch data through MSPAPIRequestUtil and render it through the chosen
 * MSPAPIFormatUtil. Other routes rename the inherited operationName, sometimes trim urlTokenList,
 * and hand off to SDPAPIRequestExecutor.performOperation. The helpers also read the inherited
 * operationName, bnd and httpRequest, so a rename made earlier in performOperation changes what
 * the helpers and the parent see.
 */
package com.calvodex.mspdesk.mspapi.request;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIHTMLUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIJSONUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIRequestUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIXMLUtil;
import com.calvodex.mspdesk.mspapi.util.MSPSDPAPIConstants;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestExecutor;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Executor for the request module. It adds the multi-account and site checks and the request
 * submodule routing on top of the inherited executor, and delegates to the parent for every
 * operation it does not answer itself.
 */
public  class MSPAPIRequestExecutor extends SDPAPIRequestExecutor {

    /**
     * Hands the HTTP-style operation name (GET, POST, PUT, DELETE) and the technician id to the
     * parent, which holds them. performOperation may later overwrite operationName with an
     * internal operation name before delegating.
     */
    public MSPAPIRequestExecutor(String operationName, Long technicianID) {
        super(operationName, technicianID);
    }
    
    /**
     * Main dispatcher. urlTokenList holds the path segments after the request module, for example
     * [21533, worklog, 88, additionalcost, 5]. Its size picks the branch, and the tokens at fixed
     * positions give the request id, submodule, item id and action. Each branch either returns a
     * rendered response, reports an error through logAndThrowAPIException, or renames
     * operationName and falls through to the parent. SDPAPIException passes out unchanged; any
     * other exception is logged and rewrapped with the current operationName.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException,Exception {
      
        try {
            // The body arrives as text. A non-String inputData raises ClassCastException, which
            // the outer catch turns into an SDPAPIException. A null body casts to null, and later
            // branches check for null where they need a body.
            String input = (String) inputData;
            MSPAPIFormatUtil apiUtil = null;
            
            // The format match is exact and case-sensitive. Only "json" and "html" pick their
            // renderers; "JSON", null or anything else falls to the XML renderer, which then both
            // parses the input and renders the output.
            if ("json".equals(format)) {
                apiUtil = MSPAPIJSONUtil.getInstance();
            } else if ("html".equals(format)) {
                apiUtil = MSPAPIHTMLUtil.getInstance();
            } else {
                apiUtil = MSPAPIXMLUtil.getInstance();
            }

            // The session user's id is used for every permission check below and for most helper
            // calls.
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            // The account and site ids come from inside the request body, as read by the chosen
            // renderer. They are not taken from the URL, so they are checked only when the body
            // carries them.
            String accountId = apiUtil.getAccountId(input);
            String siteId = apiUtil.getSiteId(input);

            // The account check is skipped when the id is absent, empty or exactly "0". For
            // example, "12" parses to 12L, which must be among getUserAccounts(userId). A
            // non-numeric value such as "x" throws NumberFormatException, which the outer catch
            // wraps as "Error when performing - GET - ...".
            if (accountId != null && accountId.length() > 0 && !"0".equals(accountId)) {
                Long lAccountId = Long.parseLong(accountId);
                if (!AccountUtil.getInstance().getUserAccounts(userId).contains(lAccountId)) {
                    throw new SDPAPIException("You do not have permission for this account");
                }
            }

            // Unlike the account check, "0" is parsed here and then skipped by the
            // greater-than-zero test, so zero and negative site ids pass unchecked. The user's
            // sites come back keyed by site id, hence containsKey.
            if (siteId != null && siteId.length() > 0) {
                Long lSiteId = Long.parseLong(siteId);
                if (lSiteId > 0) {
                    if (!ServiceDeskUtil.getInstance().getUserSites(userId).containsKey(lSiteId)) {
                        throw new SDPAPIException("You do not have permission for this site");
                    }
                }
            }
           
            // These worklog limits apply only to users whose type is "requester" (any case), and
            // only when the second token is worklog or worklogs (any case). A requester needs the
            // ViewWorkLog role. Even with it, a path such as [21533, worklog, 88, additionalcost]
            // is refused because the fourth token names additional costs.
            if(urlTokenList.size() > 1 && ("worklog".equalsIgnoreCase(urlTokenList.get(1)) || "worklogs".equalsIgnoreCase(urlTokenList.get(1)))){
                String userType =ServiceDeskUtil.getInstance().getUserType(userId);
                if("requester".equalsIgnoreCase(userType)){
                    if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog", userId)){
                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Requester does not have permission to worklogs");
                    }
                    if(urlTokenList.size() > 3 && "additionalcost".equalsIgnoreCase(urlTokenList.get(3))){
                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Requester does not have permission to additionalcost");
                    }
                }
            }
            // Operations named in MSPAPIUtil.supportedSDPOperations skip the token routing below
            // and go straight to the parent. They still pass through the account, site and worklog
            // checks above, because those run first.
            if(MSPAPIUtil.supportedSDPOperations.contains(this.operationName)){
                return super.performOperation(inputData, urlTokenList, format);    
            }
                        
            // Case 0 and any size above 5 give an invalid operation. Sizes 1 to 5 each parse token
            // 0 as the request id, then check that the id is valid, then check that the user may
            // view it. The validity check comes first, so an unknown id reports "Invalid
            // requestid" rather than a permission error.
            switch (urlTokenList.size()) {            
                case 0:
                    //nothing to handle; reported as an invalid operation below
                    break;
                case 1:
                    try {
                        // A non-numeric single token raises NumberFormatException. The empty catch
                        // below absorbs it, the switch breaks, and control reaches the generic
                        // invalid-operation report after the switch.
                        long requestId = Long.parseLong(urlTokenList.get(0));
                        //error if request_id is not valid/null

                        if (!MSPAPIRequestUtil.getInstance().isValidRequestId(requestId)) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid requestid");
                            return null;
                        }
                        if (!MSPAPIRequestUtil.getInstance().canUserViewRequest(userId, requestId)) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to view this request");
                            return null;
                        }
                        // A GET on one request is answered here. Service catalog requests are
                        // refused unless isSReqFetchable allows fetching them. getRequest gets the
                        // raw token string rather than the parsed number.
                        if ("GET".equals(this.operationName)) {
                            if(ServiceCatalogUtil.getInstance().isServiceRequest(requestId) && !MSPAPIRequestUtil.getInstance().isSReqFetchable()){
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation is not supported for service request");
                            }
                            return getRequest(urlTokenList.get(0), apiUtil);
                        } else if ("DELETE".equals(this.operationName)) {
                            // DELETE is renamed so the parent runs request deletion. PUT and POST
                            // on a bare request id keep their names and reach the parent
                            // unchanged.
                            this.operationName = "DELETE_REQUEST";
                        }
                        return super.performOperation(inputData, urlTokenList, format);
                    } catch (NumberFormatException e) {}
                    // Reached only when the single token was not a number.
                    break;
                case 2:
                    {                        
                        // Same id checks as the one-token path. Here a non-numeric id is reported
                        // at once as INVALID_OPERATION instead of falling to the end of the
                        // method.
                        Long requestId = null;
                        try {
                            requestId = Long.parseLong(urlTokenList.get(0));
                            //error if request_id is not valid/null
                            if (!MSPAPIRequestUtil.getInstance().isValidRequestId(requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid requestid");
                                return null;
                            }
                            if (!MSPAPIRequestUtil.getInstance().canUserViewRequest(userId, requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to view this request");
                                return null;
                            }

                        } catch (NumberFormatException nf) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                        // The submodule token must equal an enum constant's toString exactly and
                        // case-sensitively. For example, "notes" matches but "Notes" leaves
                        // submodule null and is reported as an invalid operation.
                        String submoduleStr = urlTokenList.get(1);
                        MSPSDPAPIConstants.RequestSubmodules submodule = null;
                        for (MSPSDPAPIConstants.RequestSubmodules smodule : MSPSDPAPIConstants.RequestSubmodules.values()) {
                            if (submoduleStr.equals(smodule.toString())) {
                                submodule = smodule;
                                break;
                            }
                        }
                        if (submodule == null) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                        // Each case either returns its own response or breaks. A break leads to
                        // the parent call after the switch, using whatever operationName and
                        // urlTokenList the case left behind. HTTP methods a case does not test,
                        // such as DELETE on reply, therefore reach the parent under their original
                        // name.
                        switch (submodule) {
                            case reply:
                                if ("POST".equals(this.operationName)) {
                                    // A technician reply is handled here only for POST;
                                    // technicianReply validates the body itself.
                                    return technicianReply(requestId, userId, inputData, apiUtil);
                                }
                                break;
                            case pickup:
                                if ("PUT".equals(this.operationName)) {
                                    // The parent expects only the request id for pickup, so
                                    // [21533, pickup] becomes [21533]. Wrapping the subList view
                                    // in a new ArrayList gives an independent list rather than a
                                    // view onto the old one.
                                    urlTokenList = new ArrayList<String>(urlTokenList.subList(0, 1));
                                    this.operationName = "PICKUP_REQUEST";
                                }
                                break;
                            case assign:
                                if ("PUT".equals(this.operationName)) {
                                    // Assignment uses the same trim and rename. The body must hold
                                    // the technician; only its absence is checked here, and its
                                    // content is left to the parent.
                                    urlTokenList = new ArrayList<String>(urlTokenList.subList(0, 1));
                                    this.operationName = "ASSIGN_REQUEST";
                                    if (inputData == null) {
                                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory element 'technicianid' not specified");
                                        return null;
                                    }
                                }
                                break;
                            case description:
                                if ("GET".equals(this.operationName)) {
                                    // The request's own full description, so no item id is passed.
                                    return getFullDescription(requestId, MSPSDPAPIConstants.ConversationType.request, null, apiUtil);
                                }
                                break;
                            // The two listing routes differ only in the conversation type they
                            // pass: allconversations uses the request type, and conversations uses
                            // the conversation type.
                            case allconversations: // used to list all
                                if ("GET".equals(this.operationName)) {
                                    return getConversationsList(requestId, MSPSDPAPIConstants.ConversationType.request, apiUtil);
                                }
                                break;
                            case conversations:
                                if ("GET".equals(this.operationName)) {
                                    return getConversationsList(requestId, MSPSDPAPIConstants.ConversationType.conversation, apiUtil);
                                }
                                if ("POST".equals(this.operationName)) {
                                    // POST on conversations is renamed for the parent and needs a
                                    // body carrying the description.
                                    this.operationName = "ADD_CONVERSATION";
                                    if (inputData == null) {
                                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Missing mandatory element 'description'");
                                        return null;
                                    }
                                }
                                break;
                            case notifications:
                                if ("GET".equals(this.operationName)) {
                                    // Notifications can only be listed here; other methods fall to
                                    // the parent.
                                    return getConversationsList(requestId, MSPSDPAPIConstants.ConversationType.notification, apiUtil);
                                }
                                break;
                            case attachments:
                                if ("GET".equals(this.operationName)) {
                                    // Attachments of the request itself, which is why no item id
                                    // is passed.
                                    return getAttachmentsList(requestId, MSPSDPAPIConstants.ConversationType.request, null, apiUtil);
                                }
                                break;
                            case details:
                                if ("GET".equals(this.operationName)) {
                                    return getRequestDetails(requestId, apiUtil);
                                }
                                break;
                            case history:
                                // Technicians may always read the history; other user types need
                                // the ViewRequestHistory role. A permitted user's non-GET call
                                // breaks to the parent. A user without permission is refused for
                                // every method, with a message that includes the request id.
                                String sdUserType = ServiceDeskUtil.getInstance().getUserType();
                                if (sdUserType.equals("Technician") ||  ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestHistory", userId)) {
                                    if ("GET".equals(this.operationName)) {
                                        Locale userLocale = ResourcesUtil.getInstance().getLocale(userId);
                                        // The history is rendered in the user's own locale, as
                                        // stored for userId.
                                        return apiUtil.renderRequestHistory(MSPAPIRequestUtil.getInstance().getRequestHistory(requestId), userLocale);
                                    }
                                } else {
                                    throw new SDPAPIException("Error when getting history details for request - " + requestId + " - User does not have enough privelage to perform the operation");
                                }
                                break;
                            case notes: //Adding NOTE
                                // Only POST on notes is answered here; GET and other methods break
                                // to the parent unchanged. POST is refused only when the user
                                // lacks ModifyRequests and is also of type "Technician". Any other
                                // user type goes on to addNote.
                                if (!"GET".equals(this.operationName)) {
                                     if ("POST".equals(this.operationName)) {
                                         if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType())) {
                                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                            return null;
                                         } else {
                                             return addNote(requestId, inputData, apiUtil);
                                         }
                                     }
                                }
                                break;
                            case worklogs:
                                // Worklog listing and adding are renamed for the parent; both
                                // tokens stay in the list.
                                if ("GET".equals(this.operationName)) {
                                    this.operationName = "GET_WORKLOGS";
                                } else if ("POST".equals(this.operationName)) {
                                    this.operationName = "ADD_WORKLOG";
                                }
                                break;
                            case resolution:
                                // GET trims the list to the request id, while POST and PUT keep
                                // both tokens. POST and PUT also require a body holding the
                                // resolution text.
                                if ("GET".equals(this.operationName)) {
                                    this.operationName = "GET_RESOLUTION";
                                    //only the request id is passed on for fetching the resolution
                                    urlTokenList = new ArrayList<String>(urlTokenList.subList(0, 1));
                                } else if ("POST".equals(this.operationName)) {
                                    this.operationName = "ADD_RESOLUTION";
                                    if (inputData == null) {
                                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Missing mandatory element 'resolutiontext'");
                                        return null;
                                    }
                                } else if ("PUT".equals(this.operationName)) {
                                    this.operationName = "EDIT_RESOLUTION";
                                    if (inputData == null) {
                                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Missing mandatory element 'resolutiontext'");
                                        return null;
                                    }
                                }
                                break;
                            case billing:
                              // Only GET is served; other methods on billing go to the parent.
                              if ("GET".equals(this.operationName)) {
                                        return getRequestBillingDetails(requestId,apiUtil);
                               }
                               break; 
                            case billable:
                                // Only PUT changes the billable flag; setBillable checks the body.
                                if("PUT".equals(this.operationName)) {
                                    return setBillable(requestId, userId, inputData, apiUtil);
                                }
                                break;
                            case signoff: //ADD ENDUSER SIGNOFF
                                // When signoff is turned off, every method on signoff is refused
                                // before the method is even looked at.
                                if(!ServiceDeskUtil.getInstance().isSignoffEnabled()){
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                    return null;
                                }
                                if ("POST".equals(this.operationName)) {
                                    return setRequestSignoff(requestId, userId, inputData, apiUtil);
                                }
                                if ("GET".equals(this.operationName)) {
                                    return getRequestSignoff(requestId, apiUtil);
                                }
                                break;
                            case approval: //APPROVAL OPERATIONS
                                // With two tokens, GET lists approvals and POST submits the
                                // request for approval. Approving or rejecting a single approval
                                // uses the three-token path instead.
                                if ("GET".equals(this.operationName)) {
                                    return getRequestApprovals(requestId, apiUtil);
                                } else if ("POST".equals(this.operationName)) {
                                    return sendRequestApproval(requestId, userId, inputData, apiUtil);
                                }
                                break;
                            case associatebillingcontract:
                                // Three gates run in order: the billing contract change setting,
                                // the user's permission to associate contracts, and whether this
                                // request can take a contract. GET then lists candidate contracts
                                // and PUT associates one.
                                if(!MSPBillingUtil.getInstance().allowBillingContractChangeInRequest()){
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid operation-" + submodule);
                                    break;
                                }
                                if(!MSPDeskUtil.getInstance().hasPermissionToAssociateContract()){
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "User does not have permission to associate billing contract");
                                    return null;
                                }
                                if(!MSPBillingUtil.getInstance().canAssociateBillingContract(requestId)){
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Billing Contract cannot be associated to this Request");
                                    return null;
                                }
                                if ("GET".equals(this.operationName)) {
                                    return billingContractsList(requestId,apiUtil);
                                }else if ("PUT".equals(this.operationName)) {
                                    return associateBillingContract(requestId,inputData,apiUtil);
                                }
                                
                                break;
                            default:
                                // Enum constants that have no case here are refused, and the
                                // submodule name is appended to the message.
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION + "-" + submodule);
                                return null;
                        }
                        //in case everything fine
                        return super.performOperation(inputData, urlTokenList, format);
                    }
                case 3: //conversations, notifications, notes, approval, menuaction, worklog
                    {
                        // Three tokens name an item under the request, for example [21533,
                        // conversations, 40] or [21533, approval, 7].
                        Long requestId = null;
                        Long itemId = null; //attachment/conversation/request id etc
                        try {
                            requestId = Long.parseLong(urlTokenList.get(0));
                            //error if request_id is not valid/null
                            if (!MSPAPIRequestUtil.getInstance().isValidRequestId(requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid requestid");
                                return null;
                            }
                            if (!MSPAPIRequestUtil.getInstance().canUserViewRequest(userId, requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to view this request");
                                return null;
                            }

                           // Three paths carry a word instead of a number in token 2:
                           // worklog/permission, worklog/new and approval/template. For these
                           // itemId stays null. For any other submodule a non-numeric token 2,
                           // such as [21533, notes, abc], raises NumberFormatException and is
                           // reported as invalid.
                           if (("worklog".equals(urlTokenList.get(1)) && ("permission".equals(urlTokenList.get(2)) || "new".equals(urlTokenList.get(2)))) || ("approval".equals(urlTokenList.get(1)) && "template".equals(urlTokenList.get(2)))) {
                            } else {
                                    itemId = Long.parseLong(urlTokenList.get(2));
                            }
                        } catch (NumberFormatException nf) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                        String submoduleStr = urlTokenList.get(1);
                        MSPSDPAPIConstants.RequestSubmodules submodule = null;
                        for (MSPSDPAPIConstants.RequestSubmodules smodule : MSPSDPAPIConstants.RequestSubmodules.values()) {
                            if (submoduleStr.equals(smodule.toString())) {
                                submodule = smodule;
                                break;
                            }
                        }
                        // Unlike the two-token path, this message also carries the unmatched
                        // submodule text.
                        if (submodule == null) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION + "-" + submoduleStr);
                            return null;
                        }
                        switch (submodule) {
                            case conversations:
                                if ("GET".equals(this.operationName)) {
                                    // One conversation or notification, with its attachments,
                                    // selected by itemId.
                                    return getConversationDetails(requestId, MSPSDPAPIConstants.ConversationType.conversation, itemId, apiUtil);
                                }
                                break;
                            case notifications:
                                if ("GET".equals(this.operationName)) {
                                    return getConversationDetails(requestId, MSPSDPAPIConstants.ConversationType.notification, itemId, apiUtil);
                                }
                                break;
                            case notes: //DELETING NOTE
                                // GET and DELETE on a single note are renamed for the parent.
                                // DELETE also requires the ModifyRequests role, and other methods
                                // fall to the parent unchanged.
                                if ("GET".equals(this.operationName)) {
                                    this.operationName = "GET_NOTE";
                                } else if ("DELETE".equals(this.operationName)) {
                                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", userId)) {
                                        this.operationName = "DELETE_NOTE";
                                    } else {
                                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                        return null;
                                    }
                                }
                                break;
                            case approval:
                                //"requests/{req_id}/approval/{template}";
                                if ("GET".equals(this.operationName) && "template".equals(urlTokenList.get(2))) {
                                    return approvalTemplate(requestId, inputData, apiUtil);
                                } else if ("POST".equals(this.operationName)) {
                                    return setApproval(requestId, itemId, userId, inputData, apiUtil);
                                } else if ("DELETE".equals(this.operationName)) {
                                    return deleteApproval(requestId, itemId, userId, apiUtil);
                                }
                                break;
                            case menuaction:
                                //"requests/21533/menuaction/9434114     PUT
                            {
                                logger.info("DEBUG  jordan");
                                // Every HTTP method on menuaction is renamed to MENU_ACTION and
                                // passed to the parent with all three tokens.
                                this.operationName = "MENU_ACTION";
                                return super.performOperation(inputData, urlTokenList, format);
                            }
                            case worklog:
                                // Only GET on worklog/new is answered here, with a blank worklog
                                // template. Other paths, such as worklog/permission, break to the
                                // parent under the original method name.
                                if ("GET".equals(this.operationName) && "new".equals(urlTokenList.get(2))) {
                                    return newWorklog(requestId, inputData, apiUtil);
                                }
                                break;
                            default:
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                return null;
                        }

                        //in case everything fine
                        return super.performOperation(inputData, urlTokenList, format);
                    }
                case 4: //fulldescription, worklog addtional cost, 
                    {
                        // Four tokens name an action on an item, for example [21533, worklog, 88,
                        // additionalcost]. Token 2 is always parsed as the item id, so a
                        // non-numeric one is reported as invalid.
                        Long requestId = null;
                        Long itemId = null; //conversation/worklog id etc
                        try {
                            requestId = Long.parseLong(urlTokenList.get(0));
                            //error if request_id is not valid/null
                            if (!MSPAPIRequestUtil.getInstance().isValidRequestId(requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid requestid");
                                return null;
                            }
                            if (!MSPAPIRequestUtil.getInstance().canUserViewRequest(userId, requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to view this request");
                                return null;
                            }

                            itemId = Long.parseLong(urlTokenList.get(2));
                        } catch (NumberFormatException nf) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                        String submoduleStr = urlTokenList.get(1);
                        MSPSDPAPIConstants.RequestSubmodules submodule = null;
                        for (MSPSDPAPIConstants.RequestSubmodules smodule : MSPSDPAPIConstants.RequestSubmodules.values()) {
                            if (submoduleStr.equals(smodule.toString())) {
                                submodule = smodule;
                                break;
                            }
                        }
                        if (submodule == null) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                        switch (submodule) {
                            case conversations:
                                // For conversations and notifications only the description action
                                // exists. It returns that item's full description whatever the
                                // HTTP method.
                                if ("description".equals(urlTokenList.get(3))) {
                                    return getFullDescription(requestId, MSPSDPAPIConstants.ConversationType.conversation, itemId, apiUtil);
                                } else {
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                    return null;
                                }
                            case notifications:
                                if ("description".equals(urlTokenList.get(3))) {
                                    return getFullDescription(requestId, MSPSDPAPIConstants.ConversationType.notification, itemId, apiUtil);
                                } else {
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                    return null;
                                }
                            case worklog:
                                // The worklog must belong to this request before its costs are
                                // touched; otherwise a caller could reach costs on another
                                // request's worklog through a request they can view.
                                if (!isWorklogOfRequest(requestId, itemId)) {
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                    return null;
                                }
                                // GET lists the worklog's extra costs and POST adds one; any other
                                // method or action is refused.
                                if ("GET".equals(this.operationName) && "additionalcost".equals(urlTokenList.get(3))) {
                                    return getAdditionalWorklogCost(itemId, apiUtil);
                                } else if ("POST".equals(this.operationName) && "additionalcost".equals(urlTokenList.get(3))) {
                                    return addAdditionalWorklogCost(itemId, inputData, apiUtil);
                                } else {
                                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                    return null;
                                }
                            default:
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                return null;
                        }
                    }
                case 5: //worklog addtional cost edit / delete
                    //worklog ID
                    //cost ID
                    {
                        // Five tokens address one extra cost: [requestId, worklog, worklogId,
                        // additionalcost, costId]. Both ids are parsed before the token names are
                        // checked, so a non-numeric id is reported as invalid even if the names
                        // are also wrong.
                        Long requestId = null;
                        Long worklogId = null;
                        Long additionalCostId = null;
                        try {
                            requestId = Long.parseLong(urlTokenList.get(0));
                            //error if request_id is not valid/null
                            if (!MSPAPIRequestUtil.getInstance().isValidRequestId(requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid requestid");
                                return null;
                            }
                            if (!MSPAPIRequestUtil.getInstance().canUserViewRequest(userId, requestId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to view this request");
                                return null;
                            }

                            worklogId = Long.parseLong(urlTokenList.get(2));
                            additionalCostId = Long.parseLong(urlTokenList.get(4));
                        } catch (NumberFormatException nf) {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                        if ("worklog".equals(urlTokenList.get(1)) && "additionalcost".equals(urlTokenList.get(3))) {
                            if (!isWorklogOfRequest(requestId, worklogId)) {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                return null;
                            }
                            // PUT updates and DELETE removes that cost once the worklog is
                            // confirmed to belong to the request.
                            if ("PUT".equals(this.operationName)) {
                                return updateAdditionalWorklogCost(requestId, worklogId, additionalCostId, userId, inputData, apiUtil);
                            } else if ("DELETE".equals(this.operationName)) {
                                return deleteAdditionalWorklogCost(requestId, worklogId, additionalCostId, apiUtil);
                            } else {
                                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                                return null;
                            }
                        } else {
                            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                            return null;
                        }
                    }
                default:
                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
                    return null;
            }
            // Reached from case 0 and from a non-numeric single token; both end as an invalid
            // operation.
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, INVALID_OPERATION);
            return null;

        } catch (SDPAPIException sdpex) {            
            throw sdpex;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error when performing "+this.operationName, e);
            throw new SDPAPIException("Error when performing - "+this.operationName+" - "+e.getMessage());
        }
    }

    /**
     * Fetches the request's field map with no extra column filter. For JSON only, a resource title
     * object is added under "resource" when one exists. Other formats, and JSON without a
     * resource, render the plain map.
     */
    private Object getRequest(String requestId, MSPAPIFormatUtil apiUtil) throws Exception {
        Object responseObj = null;

        Map requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(requestId, new String[0]);
        if (apiUtil instanceof MSPAPIJSONUtil) {
            JSONObject resourceJSON = SDPAPIRequestUtil.getInstance().getResourceTitleObject(requestId);

            if (resourceJSON != null) {
                responseObj = MSPAPIJSONUtil.getInstance().renderMap(requestDetails, "Request details retrieved successfully", "details", operationName, "resource", resourceJSON);
            } else {
                responseObj = apiUtil.renderMap(requestDetails, "Request details retrieved successfully", "details", operationName);
            }
        } else {
            responseObj = apiUtil.renderMap(requestDetails, "Request details retrieved successfully", "details", operationName);
        }
        return responseObj;
    }

    /**
     * Wraps one string in a one-row, one-column text table. itemId is null for the request's own
     * description and holds the conversation or notification id otherwise.
     */
    private Object getFullDescription(Long requestId, MSPSDPAPIConstants.ConversationType submodule, Long itemId, MSPAPIFormatUtil apiUtil) throws Exception {
        String[] columns = {"description"};
        MSPAPIFormatUtil.DataType[] dataType = {MSPAPIFormatUtil.DataType.text};
        String[] data = {MSPAPIRequestUtil.getInstance().getFullDescription(requestId, itemId, submodule)};
        ArrayList dataTable = new ArrayList();
        dataTable.add(data);
        return apiUtil.renderTable(columns, dataType, dataTable, "Full Description", operationName);
    }

    /**
     * The util builds the rows for the given conversation type using the inherited bnd, and the
     * renderer formats them as a conversation list.
     */
    private Object getConversationsList(Long requestId, MSPSDPAPIConstants.ConversationType submodule, MSPAPIFormatUtil apiUtil) throws Exception {
        ArrayList dataTable = MSPAPIRequestUtil.getInstance().getConversations(requestId, submodule, bnd);
        return apiUtil.renderConversations(dataTable, operationName);
    }

    /**
     * The request type reads the request's own attachments. Any other type reads the attachments
     * of item itemId. The four column names label the rows the util returns.
     */
    private Object getAttachmentsList(Long requestId, MSPSDPAPIConstants.ConversationType submodule, Long itemId, MSPAPIFormatUtil apiUtil) throws Exception {
        ArrayList attachmentDetails = null;
        switch (submodule) {
            case request:
                attachmentDetails = MSPAPIRequestUtil.getInstance().getRequestAttachmentDetails(requestId, bnd);
                break;
            default:
                attachmentDetails = MSPAPIRequestUtil.getInstance().getAttachmentDetails(requestId, itemId, submodule, bnd);
                break;
        }
        String[] columns = {"attachmentid", "filename", "size", "sizeunits"};
        return apiUtil.renderTable(columns, attachmentDetails, submodule.toString(), operationName);
    }

    /**
     * Builds one response from several sections. It starts from an empty table that acts only as a
     * holder, then chains appendTable calls; each call returns the holder that the next call
     * extends. The sections come in this order: fields, attachments, conversations, billing.
     */
    private Object getRequestDetails(Long requestId, MSPAPIFormatUtil apiUtil) throws Exception {
        Object detailsHolderObj = apiUtil.renderTable(new String[0], new ArrayList(), "Request detail", operationName); //dummy table because we are just appending to it
        Object returnObj = null;

        ArrayList fieldDetails = MSPAPIRequestUtil.getInstance().getRequestFieldDetails(requestId, bnd);
        String[] columns = {"name", "value", "type", "displayvalue", "allowedvalues", "mandatory"};
        // One data type per field column. Only allowedvalues is an array; the rest are text.
        MSPAPIFormatUtil.DataType[] fieldDataType = {MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.array, MSPAPIFormatUtil.DataType.text};
        Object fieldDetailsObj = apiUtil.appendTable(detailsHolderObj, columns, fieldDataType, fieldDetails, "fields");

        ArrayList attachmentDetails = MSPAPIRequestUtil.getInstance().getRequestAttachmentDetails(requestId, bnd);
        String[] attachColumns = {"attachmentid", "filename", "size", "sizeunits"};
        Object attachAndFieldsObj = apiUtil.appendTable(fieldDetailsObj, attachColumns, attachmentDetails, "attachments");

        ArrayList convData = MSPAPIRequestUtil.getInstance().getConversations(requestId, MSPSDPAPIConstants.ConversationType.request, bnd);
        Object conversationData = apiUtil.renderConversations(convData, operationName);

        returnObj = apiUtil.appendTable(attachAndFieldsObj, conversationData, "conversations");
        ArrayList billData=new ArrayList();
        // The billing lookup returns one row, so it is wrapped in a list to match the row-list
        // form appendTable takes. Its thirteen columns match those in getRequestBillingDetails.
        billData.add(MSPAPIRequestUtil.getInstance().getRequestBillingDetails(requestId, bnd));   
        String[] billColumns = {"contractstatus", "ignorerequestreason", "billable", "plantype", "plansubtype", "currencysymbol","contractid","contractname","billingstatus","jobsheetconfirmed","contractviewpermission","contractassociationpermission","canassociatecontracttorequest"};
         returnObj=apiUtil.appendTable(returnObj, billColumns,billData, "billing"); 
        return returnObj;
    }

    /**
     * Renders one conversation or notification as a one-row table, using the column set for that
     * type, then appends that item's attachments. Only these two types are handled; any other type
     * leaves columns and data null.
     */
    private Object getConversationDetails(Long requestId, MSPSDPAPIConstants.ConversationType submodule, Long itemId, MSPAPIFormatUtil apiUtil) throws Exception {
        String module = null;
        String[] columns = null;
        String[] data = null;
        switch (submodule) {
            case conversation:
                module = "Conversation";
                data = MSPAPIRequestUtil.getInstance().getConversationDetails(requestId, itemId);
                columns = new String[]{"conversationid", "requester", "createdtime", "title", "to", "cc"};
                break;
            case notification:
                module = "Notification";
                data = MSPAPIRequestUtil.getInstance().getNotificationDetails(requestId, itemId);
                columns = new String[]{"notificationid", "title", "description", "date", "sender", "recipient", "to", "cc"};
                break;
        }
        ArrayList dataTable = new ArrayList();
        dataTable.add(data);
        Object detailsObj = apiUtil.renderTable(columns, dataTable, module, operationName);

        ArrayList attachmentDetails = MSPAPIRequestUtil.getInstance().getAttachmentDetails(requestId, itemId, submodule, bnd);
        String[] attachColumns = {"attachmentid", "filename", "size", "sizeunits"};
        return apiUtil.appendTable(detailsObj, attachColumns, attachmentDetails, "attachments");
    }

    /**
     * Reads the note fields from the body, adds the note to the request as the session user, then
     * looks up the stored note's date. The response returns both the new note id and that date.
     */
    private Object addNote(Long requestId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        Properties props = getNotesProperties(inputData, apiUtil);
        Long noteId = SDPAPIRequestUtil.getInstance().addNote(String.valueOf(requestId), props, ServiceDeskUtil.getInstance().getUserId(), new String[0]);

        Long noteDate = MSPAPIRequestUtil.getInstance().getNoteDate(noteId);

        return apiUtil.renderSuccessMessage(new String[]{String.valueOf(noteId), String.valueOf(noteDate)}, new String[]{"noteid", "notesdate"}, "note", "Note added successfully", operationName);
    }

    /**
     * Builds the full view of one worklog. The worklog's detail map becomes a one-row table, and
     * the contracts it may use, user permissions, custom fields, extra costs, worklog permission
     * and billing summary are appended in that order.
     */
    private Object getWorklogDetails(Long requestId, Long worklogId, MSPAPIFormatUtil apiUtil) throws Exception {
        Object responseObj = null;
        ArrayList data = new ArrayList();
        
        HashMap wdet=MSPAPIRequestUtil.getInstance().getWorkLogDetails(requestId, worklogId);
        
        String[] dataS=new String[wdet.size()];
        String[] columnNames = new String[wdet.size()];
       
        // Copies the map into parallel arrays in the map's iteration order, turning null values
        // into "". If a key or value is not a String, the cast fails, the stack trace is printed,
        // and both arrays are reset to empty, so the worklog table carries no columns.
        int i=0;
        try{
        for (Iterator it = wdet.keySet().iterator(); it.hasNext();) {
            String hashMapKey = (String)it.next();
            String hashMapValue = (String)wdet.get(hashMapKey);
            columnNames[i]=hashMapKey;
            if(hashMapValue==null){
                hashMapValue="";
            }
            dataS[i]=hashMapValue;
            i++;
        
        }
        }catch(Exception ex)
        {
            ex.printStackTrace();
         dataS=new String[]{};
         columnNames=new String[]{};   
             
        }
        data.add(dataS);
        
        responseObj = apiUtil.renderTable(columnNames, data, "Worklog", operationName);
        //ADD CONTRACT DETAILS
        ArrayList allowedContracts = new ArrayList();
        // Contract choices apply only when the worklog has a contract. If contracts can change at
        // worklog level, the user may associate contracts and the current contract is hourly, the
        // list offers every active hourly contract of the request's account. Otherwise a user who
        // may view contracts sees only the current one.
        if(wdet.get("contractid")!=null){
            if(MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()&& MSPDeskUtil.getInstance().hasPermissionToAssociateContract()
                    && "Charge Per Hour".equals(MSPBillingUtil.getInstance().getServicePlanForContract(Long.valueOf((String)wdet.get("contractid"))).getPlanType())){
                   DataObject activeContDO = MSPBillingUtil.getInstance().getActiveContractDO(MSPDeskUtil.getInstance().getWOAccountId(requestId)); 
                   for (Iterator itr = activeContDO.getRows("AccountContract"); itr.hasNext();) { 
                       Row activeContRow = (Row) itr.next();
                       Long servPlanId = (Long) activeContRow.get("SERVICEPLANID");
                       String contractName = (String) activeContRow.get("CONTRACTNAME");
                       Long contractId = (Long) activeContRow.get("CONTRACTID");
                       String planName = MSPBillingUtil.getInstance().getServicePlan(servPlanId).getPlanType();
                       if ("Charge Per Hour".equals(planName)) {
                           String [] dataRow = {String.valueOf(contractId), contractName};
                           allowedContracts.add(dataRow);
                       }
                   }
                   // An inactive current contract is missing from the active list, so it is added
                   // back and stays selectable.
                   if("INACTIVE".equals(MSPBillingUtil.getInstance().getContractStatus(Long.valueOf((String)wdet.get("contractid"))))){
                       String [] dataRow ={(String)wdet.get("contractid"),MSPBillingUtil.getInstance().getContractNameFromContractId(new Long((String)wdet.get("contractid")))};
                       allowedContracts.add(dataRow);
                   }
            }
            else if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
               String [] dataRow ={(String)wdet.get("contractid"),MSPBillingUtil.getInstance().getContractNameFromContractId(new Long((String)wdet.get("contractid")))};
               allowedContracts.add(dataRow); 
            }
        }
        String[] contColumns=new String[]{"contractid","contractname"};
        responseObj=apiUtil.appendTable(responseObj,contColumns, allowedContracts, "Allowed_Contracts");
        //ADD USER PERMISSIONS
        responseObj=MSPDeskUtil.getInstance().addUserPermissions(apiUtil,responseObj);   
        //ADDING DETAILS
        {
                ArrayList fieldDetails = MSPAPIRequestUtil.getInstance().getUDFFieldDetails("WorkLog_Fields", worklogId.toString());
                String[] columns = {"name", "value", "type", "displayvalue", "allowedvalues"};
                MSPAPIFormatUtil.DataType[] fieldDataType = {MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.array};
                responseObj = apiUtil.appendTable(responseObj, columns, fieldDataType, fieldDetails, "WorkLog_Additional_Fields");
            }
            
            //additional cost
            {
                // The worklog's extra charges are rendered as their own section and then nested
                // under "additionalcost".
                Object additionalCostData = apiUtil.renderDataObjectDetails("worklog", MSPAPIRequestUtil.getInstance().getAdditionalWorklogCost(worklogId), "AddRequestCharges", "GET");
                responseObj = apiUtil.appendTable(responseObj, additionalCostData, "additionalcost");
            }
            
            //adding worklog permission details
            Object worklogPermission = null;
            String[] permissionData = MSPAPIRequestUtil.getInstance().getWorklogPermission(requestId);
            // A one-element permission array holds a message and is rendered as such. Anything
            // longer is a row matched against WORKLOG_PERMISSION_COLUMNS.
            if (permissionData.length == 1) {
                worklogPermission = apiUtil.renderSuccessMessage(new String[0], new String[0], "worklog permission", permissionData[0], "GET");
            } else {
                String[] permissionColumns = MSPAPIRequestUtil.WORKLOG_PERMISSION_COLUMNS;

                ArrayList permData = new ArrayList();
                permData.add(permissionData);

                worklogPermission = apiUtil.renderTable(permissionColumns, permData, "worklog permission", "GET");
            }
            responseObj = apiUtil.appendTable(responseObj, worklogPermission, "worklog permission");
            
            // adding worklog billing details
            ArrayList billingDetails = new ArrayList();
            String[] billingData = MSPAPIRequestUtil.getInstance().getRequestBillingDetails(requestId, bnd);
            billingDetails.add(billingData);

            // Only the first six billing fields are labelled here.
            String[] billDetailsColumns = {"contractstatus", "ignorerequestreason", "billable", "plantype", "plansubtype", "currencysymbol"};
            responseObj = apiUtil.appendTable(responseObj, billDetailsColumns, billingDetails, "contractdetails");
        return responseObj;
    }
    
    /**
     * Reads the "note" element and copies each lowercase key to its camelCase name, keeping the
     * lowercase key as well. For example, notestext=Hi gives both notestext and notesText set to
     * Hi. A null body is reported before parsing.
     */
    private Properties getNotesProperties(Object inputData, MSPAPIFormatUtil apiUtil) throws Exception{
        if (inputData == null) {
            //Call to addNotes method without input data
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "No input data given");
        }
        
        Properties props = apiUtil.getElementAsProperties(inputData, "note");
        
        if(props.getProperty("notestext") != null)
            props.setProperty("notesText", props.getProperty("notestext"));
        
        if(props.getProperty("notifytech") != null)
            props.setProperty("notifyTech", props.getProperty("notifytech"));
        
        if(props.getProperty("ispublic") != null)
            props.setProperty("isPublic", props.getProperty("ispublic"));
        
        if(props.getProperty("addtolinkedrequest") != null)
            props.setProperty("addToLinkedRequest", props.getProperty("addtolinkedrequest"));
        
        if(props.getProperty("isfirstresponse") != null)
            props.setProperty("isFirstResponse", props.getProperty("isfirstresponse"));
        
        return props;
    }
    
    /**
     * Reads the "worklog" element, or "Worklog" if the first lookup yields no properties. It then
     * copies the lowercase time and technician keys to their camelCase names, as
     * getNotesProperties does for notes.
     */
    private Properties getWorklogProperties(Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        Properties props = apiUtil.getElementAsProperties(inputData, "worklog");
        if (props.size() == 0) {
            props = apiUtil.getElementAsProperties(inputData, "Worklog");
        }
        if (props.getProperty("technicianemail") != null) {
            props.setProperty("technicianEmail", props.getProperty("technicianemail"));
        }
        if (props.getProperty("workhours") != null) {
            props.setProperty("workHours", props.getProperty("workhours"));
        }
        if (props.getProperty("workminutes") != null) {
            props.setProperty("workMinutes", props.getProperty("workminutes"));
        }
        if (props.getProperty("executedtime") != null) {
            props.setProperty("executedTime", props.getProperty("executedtime"));
        }
        return props;
    }
    
    /**
     * Fixed list of the three write methods POST, PUT and DELETE, filled once when the class
     * loads.
     */
    private static ArrayList httpMethodsForSDPPostOperations = new ArrayList();
    static{
        httpMethodsForSDPPostOperations.add("POST");
        httpMethodsForSDPPostOperations.add("PUT");
        httpMethodsForSDPPostOperations.add("DELETE");
    }
    
    /**
     * Sends a technician reply from the "details" element, which must have both "to" and
     * "subject". Any exception from the send is replaced by the generic "Error sending reply"
     * report, so its own message is not passed on.
     */
    private Object technicianReply(Long requestId, Long userId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        Object responseObj = null;
        if (inputData == null) {
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements 'to' and 'subject' not specified");
        } else {
            Properties props = apiUtil.getElementAsProperties(inputData, "details");
            if (props.getProperty("to") != null && props.getProperty("subject") != null) {
                try {
                    if (MSPAPIRequestUtil.getInstance().technicianReply(requestId, userId, props)) {
                        responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "request", "Reply sent to requester", "POST");
                    } else {
                        MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Error sending reply");
                    }
                } catch (Exception e) {
                    MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Error sending reply");
                }
            } else {
                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements 'to' and 'subject' not specified");
            }
        }
        
        return responseObj;
    }

    /**
     * Returns the request's billing summary as a success message with thirteen named fields. Any
     * exception becomes a failure message instead of being thrown.
     */
    private Object getRequestBillingDetails(Long requestId, MSPAPIFormatUtil apiUtil) {
        try {
            String[] data = MSPAPIRequestUtil.getInstance().getRequestBillingDetails(requestId, bnd);

            String[] columnNames = {"contractstatus", "ignorerequestreason", "billable", "plantype", "plansubtype", "currencysymbol","contractid","contractname","billingstatus","jobsheetconfirmed","contractviewpermission","contractassociationpermission","canassociatecontracttorequest"};
            return apiUtil.renderSuccessMessage(data, columnNames, "request", "Request bill details retrieved successfully", "GET");
        } catch (Exception e) {
            return apiUtil.renderFailureMessage("Request bill details could not be retrieved", "GET");
        }
    }

    /**
     * The "billable" value must be exactly "true" or "false", so "TRUE" or a missing value is
     * refused. An SDPAPIException from the util is rethrown as a plain Exception, which
     * performOperation's outer catch then wraps. Other exceptions and a false result become
     * failure messages.
     */
    private Object setBillable(Long requestId, Long userId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        if (inputData == null) {
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements 'billable' not specified or specified with values other than true or false");
        } else {
            Properties props = apiUtil.getElementAsProperties(inputData, "details");
            String billable = props.getProperty("billable");
            if(!"true".equals(billable) && !"false".equals(billable)) {
                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements 'billable' not specified or specified with values other than true or false");
            } else {
                try {
                    if (MSPAPIRequestUtil.getInstance().setBillable(requestId, userId, props)) {
                        return apiUtil.renderSuccessMessage(new String[0], new String[0], "request", "Billable status changed to " + billable, "PUT");
                    } else {
                        return apiUtil.renderFailureMessage("Error changing billable status", "PUT");
                    }
                }
                catch(SDPAPIException e) {
                    throw new Exception(e.getMessage());
                }
                catch (Exception e) {
                    return apiUtil.renderFailureMessage("Error changing billable status", "PUT");
                }
            }
        }
        // Reached only if logAndThrowAPIException returns normally.
        return apiUtil.renderFailureMessage("Error changing billable status", "PUT");
    }
    
    /**
     * Same rule as elsewhere: a one-element result is a message, and a longer one is data labelled
     * by WORKLOG_PERMISSION_COLUMNS.
     */
    private Object getWorklogPermission(Long requestId, MSPAPIFormatUtil apiUtil) throws Exception {
        String[] data = MSPAPIRequestUtil.getInstance().getWorklogPermission(requestId);
        String[] columns = MSPAPIRequestUtil.WORKLOG_PERMISSION_COLUMNS;
        if (data.length == 1) {
            return apiUtil.renderSuccessMessage(new String[0], new String[0], "worklog permission", data[0], "LIST");
        } else {
            return apiUtil.renderSuccessMessage(data, columns, "worklog permission", "Worklog permissions", "LIST");
        }
    }

    /**
     * Builds a blank template for a new worklog without creating one. It holds the permissions,
     * contract details and the contracts allowed, user permissions, suggested start and end times,
     * computed chargeable time and the custom worklog fields. The result is passed through
     * getWorkLogDefaultValueDetails last.
     */
    private Object newWorklog(Long requestId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        Object worklogPermission = null;
        String[] permissionData = MSPAPIRequestUtil.getInstance().getWorklogPermission(requestId);
        if (permissionData.length == 1) {
            worklogPermission = apiUtil.renderSuccessMessage(new String[0], new String[0], "worklog permission", permissionData[0], "LIST");
        } else {
            worklogPermission = apiUtil.renderSuccessMessage(permissionData, MSPAPIRequestUtil.WORKLOG_PERMISSION_COLUMNS, "worklog permission", "Worklog permissions", "LIST");
        }

        ArrayList billingDetails = new ArrayList();
        String[] billingData = MSPAPIRequestUtil.getInstance().getRequestBillingDetails(requestId, bnd);

        billingDetails.add(billingData);
        String[] billDetailsColumns = {"contractstatus", "ignorerequestreason", "billable", "plantype", "plansubtype", "currencysymbol","contractid"};
        Object wlContract = apiUtil.appendTable(worklogPermission, billDetailsColumns, billingDetails, "contractdetails");
        ArrayList allowedContracts=new ArrayList();
        // Index 6 of the billing row is the contract id, as the seven column names above show. The
        // allowed list is built like the one in getWorklogDetails, but without the worklog-level
        // setting check and without re-adding an inactive contract.
        if(billingData[6]!=null){
            if("Charge Per Hour".equals(MSPBillingUtil.getInstance().getServicePlanForContract(Long.valueOf(billingData[6])).getPlanType())&&MSPDeskUtil.getInstance().hasPermissionToAssociateContract()){
                DataObject activeContDO = MSPBillingUtil.getInstance().getActiveContractDO(MSPDeskUtil.getInstance().getWOAccountId(requestId)); 
                for (Iterator itr = activeContDO.getRows("AccountContract"); itr.hasNext();) { 
                    Row activeContRow = (Row) itr.next();
                    Long servPlanId = (Long) activeContRow.get("SERVICEPLANID");
                    String contractName = (String) activeContRow.get("CONTRACTNAME");
                    Long contractId = (Long) activeContRow.get("CONTRACTID");
                    String planName = MSPBillingUtil.getInstance().getServicePlan(servPlanId).getPlanType();
                    if ("Charge Per Hour".equals(planName)) {
                        String [] dataRow = {String.valueOf(contractId), contractName};
                        allowedContracts.add(dataRow);
                    }
                }
            }
            else if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
               String [] dataRow ={billingData[6],MSPBillingUtil.getInstance().getContractNameFromContractId(new Long(billingData[6]))};
               allowedContracts.add(dataRow); 
            }
            
        }
        String[] contColumns=new String[]{"contractid","contractname"};
        wlContract=apiUtil.appendTable(wlContract, contColumns, allowedContracts, "Allowed_Contracts");
        wlContract=MSPDeskUtil.getInstance().addUserPermissions(apiUtil,wlContract);
        //adding billable time
        
        Properties props = null;
        // The body is optional here. A missing or unreadable body is ignored and leaves props
        // null, so the worklog is treated as not billable.
        try {
            props = apiUtil.getElementAsProperties(inputData, "details");
        } catch (Exception e) {
        }
        if(billingData.length>=1){
            boolean isBillableWorkLog = Boolean.FALSE;
            if(props!=null&&"true".equals(props.getProperty("billable"))){
                isBillableWorkLog = Boolean.TRUE; //NO I18N
            }
            //adding start and end time
            ArrayList startEndTimeDetails = new ArrayList();
            Long startTime = null;            
            // When the WORKLOG AUTO_START_AND_END_TIME setting is on (true if unset), the start is
            // the request's last worklog time; otherwise it stays empty. The end is the current
            // time. If the start is later than now, the end is moved up to the start so the range
            // is never negative; for example, start 1000 with now 900 gives end 1000.
            if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME",true)){
                startTime = BillingTimerUtil.getInstance().getLastWorkLogTime(requestId, null);
            }
            Long endTime = System.currentTimeMillis();
            String startTimeStr="";
            if(startTime != null){
                if(startTime > endTime){
                    endTime = startTime;
                }
                startTimeStr=startTime.toString();
            }
            String[] startEndTimeData = {startTimeStr,endTime.toString()};
            startEndTimeDetails.add(startEndTimeData);
            String[] startEndTimeColumns = {"startTime","endTime"};
            wlContract = apiUtil.appendTable(wlContract, startEndTimeColumns, startEndTimeDetails, "startendtime");
            
            ArrayList timeDetails=new ArrayList();
            // Chargeable time is computed up to the chosen end time, split by whether the worklog
            // is billable.
            timeDetails.add(MSPAPIRequestUtil.getInstance().getNewWorklogComputedHours(requestId, endTime.longValue(), isBillableWorkLog));
            
            String[] timeColumns=null;
            // Index 3 is the plan type. A per-incident plan (any case) reports plain hours and
            // minutes. Every other plan splits time into operational, non-operational, weekend and
            // holiday hours and minutes.
            if("charge per incident".equalsIgnoreCase(billingData[3])) 
                timeColumns=new String[]{"workhours","workminutes"};
            else
                timeColumns=new String[]{"operationalhours","operationalminutes","nonoperationalhours","nonoperationalminutes","weekendhours","weekendminutes","holidayhours","holidayminutes"};
            wlContract=apiUtil.appendTable(wlContract, timeColumns,timeDetails, "chargeabletime");
            
        }
        //This method cannot add worklog.
        //ADDING WORKLOG_FIELDS
        {
            // A null record id asks for the custom worklog fields with no saved values, as a new
            // worklog needs.
            ArrayList fieldDetails = MSPAPIRequestUtil.getInstance().getUDFFieldDetails("WorkLog_Fields", null);
            String[] columns = {"name", "value", "type", "displayvalue", "allowedvalues"};
            MSPAPIFormatUtil.DataType[] fieldDataType = {MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.text, MSPAPIFormatUtil.DataType.array};
            wlContract = apiUtil.appendTable(wlContract, columns, fieldDataType, fieldDetails, "WorkLog_Additional_Fields");
        }
        return MSPAPIRequestUtil.getInstance().getWorkLogDefaultValueDetails(apiUtil,wlContract);
    }

    /**
     * True only when the lookup for this request and worklog returns a non-empty map. A null or
     * empty map means the worklog is not part of the request.
     */
    private boolean isWorklogOfRequest(Long requestId, Long worklogId) throws Exception {
        HashMap worklogDetails = MSPAPIRequestUtil.getInstance().getWorkLogDetails(requestId, worklogId);
        return worklogDetails != null && !worklogDetails.isEmpty();
    }

    /**
     * Lists the extra charges stored for one worklog, rendered under "additionalcost".
     */
    private Object getAdditionalWorklogCost(Long worklogId, MSPAPIFormatUtil apiUtil) throws Exception {
        return apiUtil.renderDataObjectDetails("additionalcost", MSPAPIRequestUtil.getInstance().getAdditionalWorklogCost(worklogId), "AddRequestCharges", "GET");
    }

    /**
     * Only the worklog id reaches the util, so performOperation must already have matched the
     * worklog to the request. Any failure while adding becomes a failure message rather than an
     * exception.
     */
    private Object addAdditionalWorklogCost(Long worklogId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        Object responseObj = null;
        if (inputData == null) {
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements description, quantity and price");
        } else {
            Properties props = apiUtil.getElementAsProperties(inputData, "details");            
            try {
                MSPAPIRequestUtil.getInstance().addAdditionalWorklogCost(worklogId, props);
                responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "additionalcost", "Additional cost added successfully", "POST");
            } catch (Exception e) {
                responseObj = apiUtil.renderFailureMessage("Could not add additional cost", "POST");
            }
        }
        return responseObj;
    }

    /**
     * Updates one extra cost from the "details" element. A failure prints its stack trace and
     * returns a failure message.
     */
    private Object updateAdditionalWorklogCost(Long requestId, Long worklogId, Long additionalCostId, Long userId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        Object responseObj = null;

        if (inputData == null) {
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements 'description/quantity/price' not specified");
        } else {
            Properties props = apiUtil.getElementAsProperties(inputData, "details");
            
            try {
                MSPAPIRequestUtil.getInstance().updateAdditionalWorklogCost(requestId, worklogId, additionalCostId, userId, props);
                responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "additionalcost", "Additional cost updated successfully", "PUT");
            } catch (Exception e) {
                e.printStackTrace();
                responseObj = apiUtil.renderFailureMessage("Could not update additional cost", "PUT");
            }
        }
        return responseObj;
    }

    /**
     * A false result from the util and an exception both give the same failure message.
     */
    private Object deleteAdditionalWorklogCost(Long requestId, Long worklogId, Long additionalCostId, MSPAPIFormatUtil apiUtil) {
        Object responseObj = null;

        try {
            if (MSPAPIRequestUtil.getInstance().deleteAdditionalWorklogCost(requestId, worklogId, additionalCostId)) {
                responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "additionalcost", "Additional cost deleted successfully", "DELETE");
            } else {
                responseObj = apiUtil.renderFailureMessage("Could not delete additional cost", "DELETE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj = apiUtil.renderFailureMessage("Could not delete additional cost", "DELETE");
        }
        return responseObj;
    }
    
    /**
     * Under an MSP licence, a request with no account is refused. setSignoff returning true means
     * the request was signed off and closed; false means signed off but left open. Both are
     * reported as success, and a thrown error's message is included in the failure text.
     */
    private Object setRequestSignoff(Long requestId, Long userId, Object inputData, MSPAPIFormatUtil apiUtil) throws Exception {
        if (inputData == null) {
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Mandatory elements 'requester' not specified");
        } else {
            
            Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
            
            if(ServiceDeskUtil.isMSPLicense() && accountId == null){
                MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operations not Allowed on requests raised by UnApproved requesters");
                return null;
            }
            Properties props = apiUtil.getElementAsProperties(inputData, "details");
            try {
                
                if (MSPAPIRequestUtil.getInstance().setSignoff(requestId, userId, props)) {
                    return apiUtil.renderSuccessMessage(new String[0], new String[0], "signoff", "Request signed off successfully", "POST");
                } else {
                     return apiUtil.renderSuccessMessage(new String[0], new String[0], "signoff", "Request signed off successfully, but was not closed", "POST");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return apiUtil.renderFailureMessage("Could not signoff on request: "+e.getMessage(), "POST");
            }
            
        }
        return null;
    }
    
    /**
     * Returns the requester name, comments and signoff time. Any exception becomes a failure
     * message.
     */
    private Object getRequestSignoff(Long requestId, MSPAPIFormatUtil apiUtil){
        try {
            String[] data = MSPAPIRequestUtil.getInstance().getSignoffDetails(requestId);            
            String[] columnNames = {"requestername","comments","signofftime"};
            return apiUtil.renderSuccessMessage(data, columnNames, "signoff", "Request signoff details retrieved successfully", "GET");
        } catch (Exception e) {
            return apiUtil.renderFailureMessage("Request signoff details could not be retrieved", "GET");
        }
    }
    /**
     * Shared error text. Some branches append "-" and the submodule name.
     */
    private static final String INVALID_OPERATION = "Invalid operation";

    private Object getRequestApprovals(Long requestId, MSPAPIFormatUtil apiUtil) {
        Object responseObj = null;
        try {

            // One row per approval, with eight named columns.
            responseObj = apiUtil.renderTable(new String[]{"approvalid", "comments", "sentdate", "status", "approver", "approveremail", "actiondate", "approvalstage"}, MSPAPIRequestUtil.getInstance().getApprovalData(requestId), "approval", "list");
        } catch (Exception e) {
            e.printStackTrace();
            responseObj = apiUtil.renderFailureMessage("Could not list approvals", "GET");
        }
        return responseObj;
    }

    /**
     * The user must be allowed to act on this approval id. A "status" of "approve" in any case
     * means Approve; every other value, including a missing one or "approved", means Reject. The
     * values are set as attributes on the inherited httpRequest, which is then handed to
     * WorkOrderUtil.updateApprovalDetails.
     */
    private Object setApproval(Long requestId, Long approvalId, Long userId, Object inputData, MSPAPIFormatUtil apiUtil) {
        Object responseObj = null;
        try {
            if (MSPAPIRequestUtil.getInstance().canUserApproveRequest(approvalId, userId)) {
                Properties props = apiUtil.getElementAsProperties(inputData, "details");
                String operation = props.getProperty("status");
                String action = ("approve".equalsIgnoreCase(operation) ? "Approve" : "Reject");
                httpRequest.setAttribute("Action", action);
                httpRequest.setAttribute("APPROVALID", approvalId.toString());
                httpRequest.setAttribute("ITEMID", requestId.toString());
                httpRequest.setAttribute("COMMENTS", props.getProperty("comments"));
                httpRequest.setAttribute("BY", String.valueOf(userId));

                if (WorkOrderUtil.getInstance().updateApprovalDetails(httpRequest, String.valueOf(requestId), "Request")) {
                    responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "requestapproval", "Approval details updated successfully", "POST");
                } else {
                    responseObj = apiUtil.renderFailureMessage("Approval details could not be updated", "POST");
                }
            } else {
                responseObj = apiUtil.renderFailureMessage("User does not have permission to approve/reject this request", "POST");
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj = apiUtil.renderFailureMessage("Error setting approval details", "POST");
        }
        return responseObj;
    }

    /**
     * Returns the notification template for a new approval on the request as a rendered map;
     * errors become a failure message.
     */
    private Object approvalTemplate(Long requestId, Object inputData, MSPAPIFormatUtil apiUtil) {
        Object responseObj = null;
        try {
            HashMap notifTemplate = MSPAPIRequestUtil.getInstance().getNewApprovalNotifcationTemplate(requestId);
            responseObj = apiUtil.renderMap(notifTemplate, "Request approval notification template", "details", operationName);
        } catch (Exception e) {
            e.printStackTrace();
            responseObj = apiUtil.renderFailureMessage("Error sending approval template", "GET");
        }
        return responseObj;
    }

    /**
     * Submits the request for approval using the "to", "subject" and "description" values from the
     * body. Any error, including an unreadable body, becomes a failure message.
     */
    private Object sendRequestApproval(Long requestId, Long userId, Object inputData, MSPAPIFormatUtil apiUtil) {
        Object responseObj = null;
        try {
            Properties props = apiUtil.getElementAsProperties(inputData, "details");
            MSPAPIRequestUtil.getInstance().submitForApproval(requestId, userId, props.getProperty("to"), props.getProperty("subject"), props.getProperty("description"));
            responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "submitapproval", "Request submitted for approval", "POST");
        } catch (Exception e) {
            e.printStackTrace();
            responseObj = apiUtil.renderFailureMessage("Error sending approval", "POST");
        }
        return responseObj;
    }

    /**
     * A false result and an exception give different failure messages, which separates a refused
     * delete from an error.
     */
    private Object deleteApproval(Long requestId, Long approvalId, Long userId, MSPAPIFormatUtil apiUtil) {
        Object responseObj = null;
        try {
            if (MSPAPIRequestUtil.getInstance().deleteApproval(requestId, approvalId)) {
                responseObj = apiUtil.renderSuccessMessage(new String[0], new String[0], "requestapproval", "Approval deleted successfully", "DELETE");
            } else {
                responseObj = apiUtil.renderFailureMessage("Approval could not be deleted", "DELETE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj = apiUtil.renderFailureMessage("Error deleting approval", "DELETE");
        }
        return responseObj;
    }
    
    
    private static Logger logger = Logger.getLogger(MSPAPIRequestExecutor.class.getName());
    /**
     * Pattern with day, abbreviated month name, four-digit year and 24-hour time down to seconds.
     */
    private static final String DATE_FORMAT = "dd MMM yyyy, HH:mm:ss"; //NO I18N

    /**
     * On success the util's result is returned as is, without passing through apiUtil. Only the
     * failure path is rendered in the chosen format.
     */
    private Object billingContractsList(Long requestId, MSPAPIFormatUtil apiUtil) {
        try {
            return MSPAPIRequestUtil.getInstance().fetchBillingContractsList(requestId);
        } catch (Exception e) {
            e.printStackTrace();
            return apiUtil.renderFailureMessage("Error while fetching active contracts ", "GET");
        }
    }

    /**
     * The raw body is cast to String and parsed by the util, whatever the chosen format. Failures,
     * including a cast error, become a failure message.
     */
    private Object associateBillingContract(Long requestId, Object inputData, MSPAPIFormatUtil apiUtil) {
        try {
            Properties props = MSPAPIRequestUtil.getInstance().getPropertiesForAssigningContract((String) inputData);
            return MSPAPIRequestUtil.getInstance().associateBillingContract(requestId, props);
        } catch (Exception e) {
            e.printStackTrace();
            return apiUtil.renderFailureMessage("Error associating contract to request ", "PUT");
        }
    }
    /**
     * Joins two arrays. For example, [a, b] and [c]: copyOf gives [a, b, null] of the first
     * array's runtime type, and arraycopy writes c into index 2, giving [a, b, c].
     */
    public static <T> T[] concat(T[] first, T[] second) {
  T[] result = Arrays.copyOf(first, first.length + second.length);
  System.arraycopy(second, 0, result, first.length, second.length);
  return result;
}

}
