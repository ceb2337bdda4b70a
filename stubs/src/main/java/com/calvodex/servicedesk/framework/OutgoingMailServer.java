/*
 * Stand-in for the outgoing mail (SMTP) server, which is outside the program. It takes the messages the program
 * composes and keeps them in the MailOutbox table (to, cc, subject, body), in the sending call's transaction, where they
 * can be read back. Like a mail server it refuses a message without a recipient or with an address that is not
 * name@domain.
 */
package com.calvodex.servicedesk.framework;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class OutgoingMailServer {
	private static final String ADDRESS = "[^@,\\s]+@[^@,\\s]+";

	/** Sends the message; to and cc are comma-separated addresses (cc may be null). */
	public static void send(String to, String cc, String subject, String body) throws Exception {
		if (to == null || !to.matches(ADDRESS + "(\\s*,\\s*" + ADDRESS + ")*") || (cc != null && !cc.matches(ADDRESS + "(\\s*,\\s*" + ADDRESS + ")*"))) {
			throw new Exception("Invalid recipient address: " + to + (cc == null ? "" : ", " + cc));
		}
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = relationalAPI.getConnection();
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO MailOutbox (TO_ADDRESS, CC_ADDRESS, SUBJECT, BODY) VALUES (?, ?, ?, ?)")) {
			statement.setString(1, to);
			statement.setString(2, cc);
			statement.setString(3, subject);
			statement.setString(4, body);
			statement.executeUpdate();
		} finally {
			relationalAPI.release(connection);
		}
	}
}
