package kd.isc.iscb.util.connector.server;

/**
 * handed in by the host connector server; takes a command's results, the last with hasMore false
 */
public interface Returns {

	void setResult(Object result, boolean hasMore);
}
