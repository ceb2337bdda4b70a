/*
 * Builds a one-page PDF job sheet for the request named by the workOrderID parameter and streams
 * it back. generateJobSheet looks up the request's title and account, writes four text lines to a
 * temporary file, then passes that file to copyThePdf, which sets the content type, copies the
 * bytes to the response and deletes the file. copyThePdf is protected, so a subclass can change
 * how the finished file is delivered.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** PDF documents of requests: the job sheet of the request named by the parameter workOrderID. */
public class PDFGen {

	public static PDFGen getInstance() throws Exception {
		return (PDFGen) ServiceDeskUtil.getUtilClassInstance("PDFGEN_UTIL", null);
	}

	/** Writes the request's job sheet as a PDF and hands it on (copyThePdf); 4008 for no such request. */
	public void generateJobSheet(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric parameter throws NumberFormatException before any lookup.
		Long woId = Long.valueOf(request.getParameter("workOrderID"));
		Row workOrder = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRow("WorkOrder");
		if (workOrder == null) {
			// The code for a request that does not exist.
			throw new SDPAPIException(APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		String subject = workOrder.getString("TITLE");
		// A request with no account prints "-" in place of a name.
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
		List<String> lines = List.of("Job Sheet", "Request ID: " + woId, "Subject: " + subject,
				"Account: " + (accountId == null ? "-" : AccountUtil.getInstance().getAccountName(accountId)));
		File outputFile = File.createTempFile("jobsheet", ".pdf");
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				// Each newLine moves down 18 points from the start at (50, 740), so the four lines
				// sit at y 740, 722, 704 and 686 on the default page.
				content.setLeading(18);
				content.newLineAtOffset(50, 740);
				for (String line : lines) {
					// Helvetica as a standard font cannot show every character, so anything
					// outside printable ASCII becomes "?", e.g. "Café" prints as "Caf?".
					content.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
					content.newLine();
				}
				content.endText();
			}
			// Saved only after the content stream has closed, so the text is complete in the file.
			document.save(outputFile);
		}
		copyThePdf(outputFile, response, request);
	}

	/** Streams the PDF to the response. */
	protected void copyThePdf(File outputFile, HttpServletResponse response, HttpServletRequest request) throws Exception {
		response.setContentType("application/pdf");
		Files.copy(outputFile.toPath(), response.getOutputStream());
		// The temporary file is removed once its bytes are in the response.
		Files.deleteIfExists(outputFile.toPath());
	}
}
