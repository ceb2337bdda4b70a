/*
 * Extends FormUtil so that the software package DataObject built by the parent also carries
 * package-to-customer mapping rows fetched from a remote servlet. getSWPackageDO asks the parent
 * for its rows, then merges in a DataObject converted from the XML answer to a POST on
 * /DCRequestServlet. The POST body is a JSON array of every account value, and below build 100105
 * the same values also go in an accountNames query parameter. updateDCSoftwareInfo writes that
 * merged object over the stored DCSoftwareInfo and DCPackageCustomerMapping rows. One shared
 * instance comes from getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MSPDCFormUtil extends FormUtil{
    private static MSPDCFormUtil util = null;
    private static final Logger LOGGER = Logger.getLogger(MSPDCFormUtil.class.getName());

    /**
     * The instance is created on the first call and the same object is returned after that.
     */
    public static MSPDCFormUtil getInstance() throws Exception{
        if (util==null) {
            util = new MSPDCFormUtil();
        }
        return util;
    }

    @Override
    public DataObject getSWPackageDO(Hashtable softwareDetails) throws Exception {
        return fetchCustomerData(super.getSWPackageDO(softwareDetails));
    }

    /**
     * The parent's package rows and the remote mapping rows end up in the single DataObject that
     * is passed in and returned.
     */
    private DataObject fetchCustomerData(DataObject dataObject) throws Exception {
        dataObject.merge(getSoftwaresToCustomerMappingsFromDC());
        return dataObject;
    }

    /**
     * The DC API key is sent twice, as the apiKey query parameter and as the Authorization header,
     * and the request goes out as a POST with the account list as its body.
     */
    private DataObject getSoftwaresToCustomerMappingsFromDC() throws Exception {
        String servletUrl = "/DCRequestServlet";
        String apiKey = DCCommonUtil.getInstance().getDCApiKey();
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"action","fetchPackagesToCustomers");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"apiKey",apiKey);
        int dcBuild = UEMMetaDataUtil.getBuildNumber();
        // When the build number from UEMMetaDataUtil is below 100105, the account names are also
        // appended to the query string. From 100105 on they travel only in the body.
        if(dcBuild < 100105) {
        	servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"accountNames", getAccountName());
        }
		Map accountMap = AccountUtil.getInstance().getAllAccounts();
		// Only the map's values are sent and the keys are dropped, so accounts {1=A, 2=B} give the
		// body ["A","B"].
		List<String> list = new ArrayList<>(accountMap.values());
		JSONArray customerArray = new JSONArray(list);
		String customerArr = customerArray.toString();
        String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
        headers.put("Authorization", appApiKey);
        StringEntity bodyEntity = null;
        if (customerArr != null) {
            bodyEntity = new StringEntity(customerArr);
        }
		
		String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl,headers,bodyEntity,"POST");
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
		LOGGER.log(Level.SEVERE, "responseFromRemote - {0}", responseFromRemote);
		// The answer is parsed with SecurityUtil's document builder and written back to a string
		// with an identity transformer. Malformed XML therefore throws here, before
		// Xml2DoConverter builds any rows.
		Document doc = builder.parse(new InputSource(new StringReader(responseFromRemote)));
		DOMSource source = new DOMSource(doc);
		StringWriter  xmlAsWriter = new StringWriter();
		StreamResult result = new StreamResult(xmlAsWriter);
		TransformerFactory.newInstance().newTransformer().transform(source,result);
		StringReader xmlReader = new StringReader(xmlAsWriter.toString());
		InputSource inputSource = new InputSource(xmlReader);
		return Xml2DoConverter.transform(inputSource);
    }

    /**
     * The values are joined with commas in the map's iteration order, with no trailing comma. For
     * example, {1=A, 2=B} gives "A,B", and an empty map gives "".
     */
    private String getAccountName() throws Exception {
    	Map accountMap = AccountUtil.getInstance().getAllAccounts();
		Iterator itr = accountMap.keySet().iterator();
		StringBuffer accountNames= new StringBuffer("");
	    while (itr.hasNext()) {
            String value = (String) accountMap.get(itr.next());
            accountNames.append(value);	
            if(itr.hasNext()) {
            	accountNames.append(",");
            }
        }
		return accountNames.toString();
    }

    /**
     * Reads the list only from the local database through the parent, with no remote call.
     */
    public LinkedHashMap getSoftwareList() throws Exception {
        DataObject softwareDO =  super.getSoftwareListDOFromDB();
        return super.getSoftwareListFromDO(softwareDO);
    }

    public void updateDCSoftwareInfo(Hashtable softwareDetails) throws Exception {
        // The rows are rebuilt first, so a failing build (server unreachable, malformed answer) deletes
        // nothing. Then existing DCSoftwareInfo rows matching this SOFTWAREID criteria, and their
        // customer mappings, are deleted before the rebuilt rows are added.
        DataObject dataObject = getSWPackageDO(softwareDetails);
        // NOT_EQUAL 0 matches every row except one whose SOFTWAREID is 0, so a row with SOFTWAREID
        // 0 survives both deletes.
        Criteria delCrit = new Criteria(Column.getColumn("DCSoftwareInfo", "SOFTWAREID"),new Integer(0), QueryConstants.NOT_EQUAL);
        ResourcesUtil.getInstance().delete(delCrit);
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DCPackageCustomerMapping", "SOFTWAREID"),new Integer(0), QueryConstants.NOT_EQUAL));
        // The add runs after both deletes, so apart from any SOFTWAREID 0 rows the tables hold
        // only the freshly merged rows.
        ResourcesUtil.getInstance().add(dataObject);
    }


}
