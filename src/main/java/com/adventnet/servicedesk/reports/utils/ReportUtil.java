package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/** Reports: the summary reports of a report module, the properties kept per user while reports are viewed, and exports. */
public class ReportUtil {
	private static final ReportUtil INSTANCE = new ReportUtil();
	/** Keyed "<userId>_<name>"; the pages read and clear them. */
	private final Map<String, Object> userReportProperties = new ConcurrentHashMap<>();

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	/** The module's summary reports (SummaryReports), their names by id. */
	public HashMap<Long, String> getSummarySubReports(Long moduleId) throws Exception {
		HashMap<Long, String> reports = new HashMap<>();
		DataAccessUtil.getInstance().get("SummaryReports", new Criteria(Column.getColumn("SummaryReports", "MODULE_ID"), moduleId, QueryConstants.EQUAL))
				.getRows("SummaryReports").forEachRemaining(report -> reports.put(report.getLong("REPORTID"), report.getString("REPORTNAME")));
		return reports;
	}

	public Object getUserReportProperties(String key) {
		return userReportProperties.get(key);
	}

	/** Drops the user's report properties. */
	public void clearUserProperties(Long userId) {
		userReportProperties.keySet().removeIf(key -> key.startsWith(userId + "_"));
	}

	/** The report the page shows, for export: the bill of its billId parameter. */
	public ReportDesigner getDesignerObject(Long userId, HttpServletRequest request) {
		return new ReportDesigner(Long.valueOf(request.getParameter("billId")));
	}

	public void writeStreamToFile(ByteArrayOutputStream stream, String path) throws Exception {
		Files.write(Path.of(path), stream.toByteArray());
	}

	/** A bill report: its BillHistory row. */
	public static class ReportDesigner {
		private final Long billId;

		ReportDesigner(Long billId) {
			this.billId = billId;
		}

		/** The report as an HTML table of the bill's columns (format "HTML"). */
		public ByteArrayOutputStream export(String format) throws Exception {
			if (!"HTML".equals(format)) {
				throw new IllegalArgumentException("Unknown report format " + format);
			}
			Row bill = DataAccessUtil.getInstance().get("BillHistory", new Criteria(Column.getColumn("BillHistory", "BILLID"), billId, QueryConstants.EQUAL))
					.getRow("BillHistory");
			StringBuilder html = new StringBuilder("<html><body><table>");
			for (String column : bill.getColumns()) {
				html.append("<tr><th>").append(column).append("</th><td>").append(bill.get(column)).append("</td></tr>");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return out;
		}
	}
}
