/*
 * Stand-in for the product's sign-in service, which is outside this program. A caller is identified by the key
 * it sends in the "authtoken" header, looked up in the users' table (AaaUser.API_KEY); a call without a
 * valid key is refused with 401 (the survey form, /SurveyDetails.do or /sd/SurveyDetails.sd, is also let through without one). The signed-in user
 * is bound to the thread for the call, and its roles answer isUserInRole. The account the caller works in is the HTTP
 * session's "persistentAccountId" ("0" unless a page's parameter of that name sets it), or the optional header "accountid"
 * (0 or none: no account), as AccountThreadLocal and MSPThreadLocal ("1") hold it; MSPThreadLocal also holds the request
 * ("15") and its wrapper ("17"). The call's thread-locals are cleared after it.
 */
package com.calvodex.servicedesk.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class KeySignInFilter implements Filter {
	public static final String KEY_HEADER = "authtoken";
	public static final String ACCOUNT_HEADER = "accountid";

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Long userId;
		try {
			userId = userOf(((HttpServletRequest) request).getHeader(KEY_HEADER));
		} catch (SQLException e) {
			throw new ServletException(e);
		}
		boolean keyless = java.util.List.of("/SurveyDetails.do", "/sd/SurveyDetails.sd").contains(((HttpServletRequest) request).getServletPath());
		if (userId == null && !keyless) {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			httpResponse.setContentType("application/json;charset=UTF-8");
			httpResponse.getWriter().write("{\"response_status\":{\"status_code\":4000,\"status\":\"failed\",\"messages\":"
					+ "[{\"status_code\":4010,\"type\":\"failed\",\"message\":\"A valid authtoken header is needed\"}]}}");
			return;
		}
		String account = ((HttpServletRequest) request).getHeader(ACCOUNT_HEADER);
		if (account != null && !account.trim().matches("\\d+")) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST, "The accountid header is not a number");
			return;
		}
		MDHThreadLocal.setUserId(userId);
		Long caller = userId;
		HttpServletRequest signedIn = new HttpServletRequestWrapper((HttpServletRequest) request) {
			@Override
			public boolean isUserInRole(String role) {
				try {
					return ServiceDeskUtil.getInstance().isUserContainsRole(role, caller);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		HttpSession session = signedIn.getSession();
		// Only pages read parameters here: an API call's body is left for its servlet to read.
		String accountId = signedIn.getServletPath().endsWith(".do") ? request.getParameter("persistentAccountId") : null;
		if (accountId != null || session.getAttribute("persistentAccountId") == null) {
			session.setAttribute("persistentAccountId", accountId == null ? "0" : accountId);
		}
		MSPThreadLocal.get().put("1", session.getAttribute("persistentAccountId").toString());
		MSPThreadLocal.get().put("15", signedIn);
		MSPThreadLocal.get().put("17", new com.calvodex.servicedesk.framework.util.SDRequestWrapper(signedIn));
		try {
			if (account != null) {
				AccountThreadLocal.setAccountId(Long.valueOf(account.trim()));
				MSPThreadLocal.get().put("1", account.trim());
			}
			chain.doFilter(signedIn, response);
		} finally {
			MDHThreadLocal.clear();
			MSPThreadLocal.clear();
			AccountThreadLocal.setAccountId(null);
		}
	}

	private static Long userOf(String key) throws SQLException {
		if (key == null || key.isBlank()) {
			return null;
		}
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = relationalAPI.getConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT USER_ID FROM AaaUser WHERE API_KEY = ?")) {
			statement.setString(1, key);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		} finally {
			relationalAPI.release(connection);
		}
	}

	@Override
	public void destroy() {
	}
}
