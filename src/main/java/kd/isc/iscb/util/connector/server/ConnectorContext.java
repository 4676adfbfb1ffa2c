package kd.isc.iscb.util.connector.server;

import java.sql.Connection;

/**
 * handed in by the host connector server for each command
 */
public interface ConnectorContext {

	/**
	 * the key the command's SQL was encrypted with
	 */
	String getKey();

	Connection getConnection();

	void dispose(Connection cn);

	enum Operation {
		READ
	}
}
