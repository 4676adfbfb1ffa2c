/*
 * Exercises ConnectorUtil against a new TestDb in each test: deploy rows and their ids, the
 * per-data-center hub cache, permits, clearing by hub and of orphan rows, refresh timing, and the
 * ERP callback against a local server. ConnectorUtil's methods are static and cached state
 * outlives a test, so each test uses its own hub and data-center names.
 */
package kd.isc.iscb.util.connector.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ierp.IerpServer;
import kd.isc.iscb.util.TestDb;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.except.IscBizException;

class ConnectorUtilTest {

	private static final ConnectorContext.Operation READ = ConnectorContext.Operation.READ;

	/**
	 * First column of the first row; H2 gives count(*) as a Long, hence the 1L and 0L checks.
	 */
	private static Object value(Connection cn, String sql) throws Exception {
		ResultSet rs = cn.createStatement().executeQuery(sql);
		rs.next();
		return rs.getObject(1);
	}

	private static void deploy(Connection cn, String hub, String url, String key, PermissionMode mode) {
		// The login JSON carries the given key and accountId acc- plus the hub, e.g. acc-hub3 for
		// hub3.
		ConnectorUtil.saveIscHubServerInfo(cn, url, "{\"key\":\"" + key + "\",\"accountId\":\"acc-" + hub + "\"}", mode, hub);
	}

	@Test
	void deployKeepsOneRowPerHubAndReusesFreeIds() throws Exception {
		Connection cn = TestDb.open();
		deploy(cn, "hubA", "http://a", "k", PermissionMode.ALL);
		deploy(cn, "hubA", "http://a2", "k", PermissionMode.ALL);
		deploy(cn, "hubB", "http://b", "k", PermissionMode.ALL);
		assertEquals(1L, value(cn, "select count(*) from T_ISC_HUB_SERVER where fisc_hub = 'hubA'"));
		assertEquals("http://a2", ConnectorUtil.getDeployInfo(cn, "hubA").get("fierp_server_url"));
		// Ids are stored as text, and the smallest free one is chosen: with 1 taken, hubB gets 2.
		assertEquals("2", ConnectorUtil.getDeployInfo(cn, "hubB").get("fid"));

		ConnectorUtil.deleteIscHub(cn, "hubA");
		assertNull(ConnectorUtil.getDeployInfo(cn, "hubA"));
		deploy(cn, "hubC", "http://c", "k", PermissionMode.LIMITED);
		// Once hubA is deleted only 2 is in use, so hubC takes the freed 1.
		assertEquals("1", ConnectorUtil.getDeployInfo(cn, "hubC").get("fid"));
		// The mode is stored by its constant name.
		assertEquals("LIMITED", ConnectorUtil.getDeployInfo(cn, "hubC").get("fpermission_mode"));
	}

	@Test
	void registerHubCacheServesHubsOfADataCenter() throws Exception {
		Connection cn = TestDb.open();
		deploy(cn, "hub3", "http://127.0.0.1:1/ierp/", "k3", PermissionMode.LIMITED);
		deploy(cn, "hub3b", "http://b", "k3b", PermissionMode.ALL);
		// Empty login JSON leaves this hub undeployed: it is out of the list, has no HubInfo, and
		// getAccessKey throws.
		ConnectorUtil.saveIscHubServerInfo(cn, "http://e", "", PermissionMode.ALL, "hub3-undeployed");
		ConnectorUtil.registerHubCache("dc3", cn);

		List<HubInfo> hubs = ConnectorUtil.getHubList("dc3");
		// hub3 and hub3b only.
		assertEquals(2, hubs.size());
		assertEquals("hub3", hubs.get(0).getIscHub());
		assertEquals("acc-hub3", ConnectorUtil.getHubInfo("hub3").getAcountId());
		assertNull(ConnectorUtil.getHubInfo("hub3-undeployed"));
		assertEquals("k3", ConnectorUtil.getAccessKey("hub3"));
		assertThrows(IscBizException.class, () -> ConnectorUtil.getAccessKey("hub3-undeployed"));
		assertEquals("hub3", ConnectorUtil.getIerpLoginInfo("hub3").get("isc_hub"));
		// The trailing slash of the deployed URL is dropped.
		assertEquals("http://127.0.0.1:1/ierp", ConnectorUtil.getIerpServerURL("hub3"));
		assertEquals(PermissionMode.LIMITED, ConnectorUtil.getPermissionMode("hub3"));
		assertEquals(PermissionMode.ALL, ConnectorUtil.getPermissionMode("hub3b"));

		// Multi-hub support starts off, and then only hub3, the data center's first hub, is valid.
		assertFalse(ConnectorUtil.supportMultiHub("dc3"));
		assertFalse(ConnectorUtil.hasMultiHubSupportedDataCenter());
		assertTrue(ConnectorUtil.isValidHub("dc3", "hub3"));
		assertFalse(ConnectorUtil.isValidHub("dc3", "hub3b"));
		ConnectorUtil.openMultiHubSupport("dc3");
		assertTrue(ConnectorUtil.supportMultiHub("dc3") && ConnectorUtil.hasMultiHubSupportedDataCenter());
		// Once support is opened, any deployed hub of the data center is valid, but the undeployed
		// one is still not.
		assertTrue(ConnectorUtil.isValidHub("dc3", "hub3b"));
		assertFalse(ConnectorUtil.isValidHub("dc3", "hub3-undeployed"));
	}

	@Test
	void permitsMatchNamesIgnoringCaseAndLoadThroughTheContext() throws Exception {
		Connection cn = TestDb.open();
		ConnectorContext ctx = TestDb.context(cn, null);
		ConnectorUtil.saveIscHubPermit(cn, "T_Order", "READ", "hub4");
		ConnectorUtil.saveIscHubPermit(cn, "T_Log", "WRITE", "hub4");
		// Table names match ignoring case, so t_ORDER matches the permit for T_Order.
		assertTrue(ConnectorUtil.hasPermission("hub4", "t_ORDER", READ, ctx));
		// A WRITE permit does not give READ.
		assertFalse(ConnectorUtil.hasPermission("hub4", "T_Log", READ, ctx));
		assertFalse(ConnectorUtil.hasPermission("hub4", "T_None", READ, ctx));

		ConnectorUtil.clearIscHubPermissions(cn, "hub4");
		ConnectorUtil.removeAllCacheByIscHub("hub4");
		// With both the permit rows and the hub's cached entries gone, the check finds no permit.
		assertFalse(ConnectorUtil.hasPermission("hub4", "T_Order", READ, ctx));
	}

	@Test
	void clearingRemovesOnlyThatHub() throws Exception {
		Connection cn = TestDb.open();
		// Two hubs with the same tables, so clearing hub5 can be seen to spare hub5x.
		for (String hub : new String[] { "hub5", "hub5x" }) {
			deploy(cn, hub, "http://x", "k", PermissionMode.ALL);
			ConnectorUtil.saveIscHubPermit(cn, "T_A", "READ", hub);
			cn.createStatement().execute("insert into T_ISC_EVENT_BIND values ('1', '" + hub + "'); insert into T_ISC_EVENT_QUE values ('1', '" + hub + "')");
		}
		// Orphan rows whose hub is null or blank.
		cn.createStatement().execute("insert into T_ISC_HUB_SERVER (fid, fisc_hub) values ('8', null), ('9', ' ');"
				+ "insert into T_ISC_HUB_PERMIT (fid, fisc_hub) values ('p', null)");

		// Removes hub5's rows from all four tables and leaves hub5x's.
		ConnectorUtil.clearHubConfig(cn, "hub5");
		for (String table : new String[] { "T_ISC_HUB_SERVER", "T_ISC_HUB_PERMIT", "T_ISC_EVENT_BIND", "T_ISC_EVENT_QUE" }) {
			assertEquals(0L, value(cn, "select count(*) from " + table + " where fisc_hub = 'hub5'"), table);
			assertEquals(1L, value(cn, "select count(*) from " + table + " where fisc_hub = 'hub5x'"), table);
		}
		// Server rows go from 3 to 1 (the null and blank rows go, hub5x stays) and permit rows
		// from 2 to 1.
		ConnectorUtil.clearInvalidConfigs(cn);
		assertEquals(1L, value(cn, "select count(*) from T_ISC_HUB_SERVER"));
		assertEquals(1L, value(cn, "select count(*) from T_ISC_HUB_PERMIT"));

		ConnectorUtil.registerHubCache("dc5", cn);
		// Drops only hub5x's cached info, login info and access key.
		ConnectorUtil.removeAllCacheByIscHub("hub5x");
		assertNull(ConnectorUtil.getHubInfo("hub5x"));
		assertNull(ConnectorUtil.getIerpLoginInfo("hub5x"));
		assertThrows(IscBizException.class, () -> ConnectorUtil.getAccessKey("hub5x"));

		ConnectorUtil.registerHubCache("dc5", cn);
		// Dropping by data center empties its hub list along with the hubs' entries.
		ConnectorUtil.removeAllCacheByDataCenter("dc5");
		assertTrue(ConnectorUtil.getHubList("dc5").isEmpty());
		assertNull(ConnectorUtil.getHubInfo("hub5x"));
	}

	@Test
	void refreshWritesOncePerMinute() throws Exception {
		Connection cn = TestDb.open();
		deploy(cn, "hub6", "http://x", "k", PermissionMode.ALL);
		// The first refresh writes fmodified_time.
		ConnectorUtil.refreshHubServer(TestDb.context(cn, null), "hub6");
		assertNotNull(value(cn, "select fmodified_time from T_ISC_HUB_SERVER"));

		cn.createStatement().execute("update T_ISC_HUB_SERVER set fmodified_time = null");
		// A second refresh right after the first writes nothing, so the value set to null stays
		// null.
		ConnectorUtil.refreshHubServer(TestDb.context(cn, null), "hub6");
		assertNull(value(cn, "select fmodified_time from T_ISC_HUB_SERVER"));
	}

	@Test
	void testCallbackIerpLogsInAndCallsBack() throws Exception {
		HttpServer server = IerpServer.start(0, "secret");
		int closedPort;
		// The socket closes at the end of the block, leaving a port where nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			// The URL ends in a slash, which the stored URL drops.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			String down = "http://127.0.0.1:" + closedPort;
			Connection cn = TestDb.open();
			// Hubs with the right key, a wrong key (refused at login) and an unreachable URL.
			deploy(cn, "hub7", url, "secret", PermissionMode.ALL);
			deploy(cn, "hub7-wrong", url, "wrong", PermissionMode.ALL);
			deploy(cn, "hub7-down", down, "secret", PermissionMode.ALL);
			ConnectorUtil.registerHubCache("dc7", cn);

			ConnectorUtil.testCallbackIerp("dc7", "hub7", url);
			// Repeated, so a callback after the first login must also succeed.
			ConnectorUtil.testCallbackIerp("dc7", "hub7", url);
			IscBizException wrong = assertThrows(IscBizException.class, () -> ConnectorUtil.testCallbackIerp("dc7", "hub7-wrong", url));
			// The failing request is the login URL, which begins with url, so the message holds
			// url and the status 401.
			assertTrue(wrong.getMessage().contains(url) && wrong.getMessage().contains("401"), wrong.getMessage());
			IscBizException none = assertThrows(IscBizException.class, () -> ConnectorUtil.testCallbackIerp("dc7", "hub7-down", down));
			// The message names the unreachable URL.
			assertTrue(none.getMessage().contains(down), none.getMessage());
		} finally {
			server.stop(0);
		}
	}
}
