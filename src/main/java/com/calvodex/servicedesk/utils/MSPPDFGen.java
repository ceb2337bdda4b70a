/*
 * Extends PDFGen to hand a generated job sheet PDF back as a notification attachment of a request,
 * instead of streaming the file. copyThePdf takes the file name from the global
 * "jobsheet"/"FileName" setting with ${WorkOrderID} substituted, and falls back to JobSheet.pdf.
 * It creates the attachment record through a v3 API ADD call on the request's notification
 * attachments, then moves the file to the path that call returns. The response gets the attachment
 * JSON. One shared instance comes from getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPDFGen extends PDFGen {
    private final Logger logger = Logger.getLogger(MSPPDFGen.class.getName());
    private static MSPPDFGen pdfGen = null;

    public static MSPPDFGen getInstance() throws Exception {

        if (pdfGen == null) {
            pdfGen = new MSPPDFGen();
        }
        return pdfGen;
    }

    /**
     * The request must carry a workOrderID parameter, because it is used both for the file name
     * and for the API URL.
     */
    protected void copyThePdf(File outputFile, HttpServletResponse response, HttpServletRequest request) throws Exception {
        PrintWriter out = response.getWriter();
        String fileName = "JobSheet.pdf";
        // Any failure here (missing setting, non-numeric workOrderID) is only logged, and fileName
        // stays "JobSheet.pdf".
        try {
            String jobSheetName = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("jobsheet", "FileName");
            long woID = Long.parseLong(request.getParameter("workOrderID"));
            if (jobSheetName==null || jobSheetName.isEmpty()) {
                logger.log(Level.SEVERE, "The jobSheet pdf file name is null or empty for workorderId" + woID);
                throw new Exception("The jobSheet pdf file name is null or empty for workorderId" + woID);
            }else{
                // The match is case-insensitive, so the setting "Sheet_${workorderid}" with work
                // order 42 gives "Sheet_42.pdf".
                fileName = jobSheetName.replaceAll("(?i)\\$\\{WorkOrderID\\}", String.valueOf(woID)) + ".pdf";
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        JSONObject attData = new JSONObject();
        attData.put("name", fileName);
        attData.put("attachmentsize",outputFile.length());
        attData.put("module","notification");
        attData.put("content_type", "application/pdf");
        attData.put("key",AttachmentUtil.getInstance().getAttachmentKey());
        // The raw parameter is read again, so the URL is built even when parsing it above failed.
        String wOId = request.getParameter("workOrderID");
        String urlPath = "/requests/"+wOId+"/notifications/attachments";
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
        // The attachment record is added as the user taken from the API context.
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall( "attachment",null, EntityOperation.ADD, attData,navigationInfo,null,true,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),false,null);
        JSONObject attachmentObject = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("attachment");
        String path = attachmentObject.getString("path");
        Long attachmentID = attachmentObject.getLong("id");
        // If the move into the returned path fails, SDPAPIException 4004 is thrown before anything
        // is written to the response.
        boolean moved = AttachmentUtil.getInstance().moveAttachments(outputFile, path, attachmentID,null);
        if (!moved) {
            throw new SDPAPIException(4004);
        }
        if (attachmentID == null) {
            out.print("Error occurred while adding jobsheet as attachment");
        }else{
            // The output is a nested array, [[attachment]].
            JSONArray list = new JSONArray();
            JSONArray attachmentObjectArray = new JSONArray();
            attachmentObjectArray.put(attachmentObject);
            list.put(attachmentObjectArray);
            out.print(list);
        }
    }

}
