package kd.isc.iscb.util.connector.server;

import java.util.Map;

/**
 * a command the host connector server runs by its name
 */
public interface CommandExecutor {

	String getCommand();

	boolean isSync();

	void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns);
}
