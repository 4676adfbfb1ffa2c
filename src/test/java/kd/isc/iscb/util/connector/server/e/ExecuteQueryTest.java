/*
 * Each test gets a new database holding T_ORDER (three rows, one with binary data) and T_OTHER,
 * plus two hubs sharing key kq: hubq in LIMITED mode with READ on T_ORDER only, and hubq-all in
 * ALL mode, both cached under dcq. run encrypts the SQL with kq, runs ExecuteQuery with a context
 * keyed by hubq's cached access key, and records each result and hasMore flag in order. The tests
 * check field metadata, Base64 binary values, batching, permit refusals, and failures that return
 * no result.
 */
package kd.isc.iscb.util.connector.server.e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ierp.IerpServer;
import kd.isc.iscb.util.TestDb;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.hub.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;

class ExecuteQueryTest {

	private Connection cn;
	/**
	 * JUnit 5 makes a new instance for each test method by default, so these lists start empty in
	 * every test.
	 */
	private final List<Map<String, Object>> results = new ArrayList<>();
	private final List<Boolean> hasMores = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		cn = TestDb.open();
		cn.createStatement().execute("CREATE TABLE T_ORDER (fid INT, fname VARCHAR(20), fdata VARBINARY(10));"
				+ "INSERT INTO T_ORDER VALUES (1, 'one', X'0102'), (2, 'two', NULL), (3, 'three', NULL);"
				+ "CREATE TABLE T_OTHER (fid INT)");
		ConnectorUtil.saveIscHubServerInfo(cn, "http://127.0.0.1:1", "{\"key\":\"kq\"}", PermissionMode.LIMITED, "hubq");
		// Both hubs carry key kq, so hubq's access key also decrypts queries sent as hubq-all.
		ConnectorUtil.saveIscHubServerInfo(cn, "http://127.0.0.1:1", "{\"key\":\"kq\"}", PermissionMode.ALL, "hubq-all");
		ConnectorUtil.saveIscHubPermit(cn, "T_ORDER", "READ", "hubq");
		ConnectorUtil.registerHubCache("dcq", cn);
	}

	@SuppressWarnings("unchecked")
	private void run(String hub, String sql, Object... valuesAndTypes) throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("sql", IerpServer.encrypt(sql, "kq"));
		params.put("isc_hub", hub);
		// Values and types are set only when given; a null passed as types is stored as a null
		// entry.
		if (valuesAndTypes.length > 0) {
			params.put("values", valuesAndTypes[0]);
			params.put("types", valuesAndTypes[1]);
		}
		// The context key comes from the cache, so this also exercises the deploy-to-cache-to-key
		// path.
		new ExecuteQuery().exec(TestDb.context(cn, ConnectorUtil.getAccessKey("hubq")), params, (result, hasMore) -> {
			results.add((Map<String, Object>) result);
			hasMores.add(hasMore);
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	void streamsPermittedRowsWithParameters() throws Exception {
		// fid < 3 keeps rows 1 and 2, which fit in one result, hence a single false flag.
		run("hubq", "select fid, fname, fdata from T_ORDER where fid < ? order by fid", Arrays.asList(3), Arrays.asList(Types.INTEGER));

		assertEquals(Arrays.asList(false), hasMores);
		List<Map<String, Object>> fields = (List<Map<String, Object>>) results.get(0).get("fields");
		// Names and row keys are the upper-case labels H2 gives unquoted identifiers.
		assertEquals("FNAME", fields.get(1).get("name"));
		assertEquals(Types.VARCHAR, fields.get(1).get("sql_type"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) results.get(0).get("rows");
		assertEquals(2, rows.size());
		assertEquals("one", rows.get(0).get("FNAME"));
		// X'0102' comes back as Base64 text.
		assertEquals("AQI=", rows.get(0).get("FDATA"));
	}

	@Test
	void sendsLargeResultsInBatches() throws Exception {
		// 120 rows each holding a 10,000-character string, about 1.2 million characters, come back
		// as two results, the first flagged true.
		run("hubq-all", "select x, repeat('a', 10000) from system_range(1, 120)");

		assertEquals(Arrays.asList(true, false), hasMores);
		int rows = 0;
		for (Map<String, Object> result : results) {
			rows += ((List<?>) result.get("rows")).size();
		}
		assertEquals(120, rows);
	}

	@Test
	void refusesTablesWithoutReadPermit() {
		// A comma list with aliases, a JOIN, and a table inside a FROM subquery each name T_OTHER,
		// for which hubq has no permit.
		for (String sql : new String[] { "select * from T_ORDER o, T_OTHER t", "select * from T_ORDER o join T_OTHER t on o.fid = t.fid",
				"select * from (select fid from T_OTHER) x" }) {
			IscBizException e = assertThrows(IscBizException.class, () -> run("hubq", sql));
			assertTrue(e.getMessage().contains("T_OTHER") && e.getMessage().contains("READ"), e.getMessage());
		}
		// Refusal comes before any result is handed over.
		assertTrue(results.isEmpty());
	}

	@Test
	void failsOnMissingHubBadSqlWrongKeyAndUntypedValues() throws Exception {
		assertThrows(IscBizException.class, () -> run(null, "select * from T_ORDER"));

		IscBizException bad = assertThrows(IscBizException.class, () -> run("hubq", "select nosuch from T_ORDER"));
		// An unknown column fails in the driver, whose SQLException is kept as the cause.
		assertInstanceOf(java.sql.SQLException.class, bad.getCause());

		Map<String, Object> params = new HashMap<>();
		// Encrypted with another key than the context's kq, so decryption cannot give back the
		// query.
		params.put("sql", IerpServer.encrypt("select * from T_ORDER", "other"));
		params.put("isc_hub", "hubq");
		assertThrows(IscBizException.class, () -> new ExecuteQuery().exec(TestDb.context(cn, "kq"), params, (r, m) -> { }));

		// One value with null types fails the count check.
		assertThrows(IscBizException.class, () -> run("hubq", "select * from T_ORDER where fid = ?", Arrays.asList(1), null));
		assertTrue(results.isEmpty());
	}
}
