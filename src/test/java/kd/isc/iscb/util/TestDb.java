/*
 * Gives tests a new private H2 database and a ConnectorContext that hands back that one connection
 * and key.
 */
package kd.isc.iscb.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.isc.iscb.util.connector.server.ConnectorContext;

/**
 * a fresh in-memory database holding the schema, and a host context over it
 */
public class TestDb {

	public static Connection open() throws SQLException {
		// An unnamed mem: URL gives each call its own database, gone when the connection closes;
		// INIT runs isc_hub.sql from the classpath to create the hub tables.
		return DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:isc_hub.sql'");
	}

	public static ConnectorContext context(final Connection cn, final String key) {
		return new ConnectorContext() {
			@Override
			public String getKey() {
				return key;
			}

			@Override
			public Connection getConnection() {
				return cn;
			}

			// Does nothing, so the connection stays open for the test to keep using.
			@Override
			public void dispose(Connection connection) {
			}
		};
	}
}
