/*
 * Runs one round trip end to end on a fresh in-memory database: it creates and fills T_DEMO,
 * starts the ERP server on a free local port, deploys demo-hub in LIMITED mode with a READ permit
 * on T_DEMO, and loads the hubs of data center demo-dc into the cache. It then queries T_DEMO
 * through ExecuteQuery with SQL encrypted under the hub's key, and checks that a callback to the
 * ERP server works. The server and the connection are released in finally even when a step throws.
 */
import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import ierp.IerpServer;
import kd.isc.iscb.util.TestDb;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.e.ExecuteQuery;
import kd.isc.iscb.util.connector.server.hub.ConnectorUtil;

/**
 * does the host connector server's part: deploys a hub, runs execute_query and calls back the ERP server
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Connection cn = TestDb.open();
		cn.createStatement().execute("CREATE TABLE T_DEMO (fid INT, fname VARCHAR(20));"
				+ "INSERT INTO T_DEMO VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");

		HttpServer ierp = IerpServer.start(0, "demo-key");
		String url = "http://127.0.0.1:" + ierp.getAddress().getPort();
		try {
			// The key in the login JSON must equal the server's demo-key, or the login behind the
			// callback test gets a 401.
			ConnectorUtil.saveIscHubServerInfo(cn, url, "{\"key\":\"demo-key\",\"accountId\":\"demo\"}", PermissionMode.LIMITED, "demo-hub");
			ConnectorUtil.saveIscHubPermit(cn, "T_DEMO", "READ", "demo-hub");
			ConnectorUtil.registerHubCache("demo-dc", cn);
			System.out.println("hubs: " + ConnectorUtil.getHubList("demo-dc"));

			String key = ConnectorUtil.getAccessKey("demo-hub");
			ConnectorContext ctx = TestDb.context(cn, key);
			Map<String, Object> params = new HashMap<>();
			params.put("isc_hub", "demo-hub");
			params.put("sql", IerpServer.encrypt("select fid, fname from T_DEMO where fid > ? order by fid", key));
			// With the single value 1 bound to fid > ?, only the rows with fid 2 and 3 come back.
			params.put("values", Collections.singletonList(1));
			params.put("types", Collections.singletonList(Types.INTEGER));
			new ExecuteQuery().exec(ctx, params, (result, hasMore) -> System.out.println("batch (more: " + hasMore + "): " + result));

			ConnectorUtil.testCallbackIerp("demo-dc", "demo-hub", url);
			System.out.println("testCallbackIerp passed: " + url);
		} finally {
			ierp.stop(0);
			cn.close();
		}
	}
}
