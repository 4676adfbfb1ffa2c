/*
 * Runs a read-only SQL query for a connector and streams the rows back in batches. The SQL arrives
 * encrypted under params "sql", is decrypted with the context key and checked for READ permission.
 * It then runs as a plain Statement, or as a PreparedStatement when "values" is present. output
 * turns each row into a map keyed by column label and adds up an estimated byte size. It sends a
 * partial result with hasMore=true whenever the batch reaches BATCH_BYTES or is more than 5
 * seconds old, then a final result with hasMore=false.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.connector.server.Util;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.misc.Cipher;

public class ExecuteQuery implements CommandExecutor {

	/**
	 * Byte threshold that triggers a partial flush in output; it is read once at class load.
	 */
	private static final int BATCH_BYTES;
	
	static {
		int batchSize = 1024000;
		// Catching Throwable means an unparseable value such as "abc" falls back to the default
		// instead of failing class initialisation.
		try {
			String s = System.getenv("DB_PROXY_BATCH_BYTES");
			if (s != null && s.length() > 0) {
				batchSize = Integer.parseInt(s);
			}
		} catch (Throwable e) {
			batchSize = 1024000;
		}
		// Enforces a floor, so DB_PROXY_BATCH_BYTES=50000 becomes 128000; an unset or empty
		// variable gives 1024000.
		BATCH_BYTES = Math.max(batchSize, 128000);
	}
	
	@Override
	public String getCommand() {
		return "execute_query";
	}

	@Override
	public boolean isSync() {
		return false;
	}

	@Override
	public void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {
		String text = D.s(params.get("sql"));
		String key = ctx.getKey();
		// The text is decrypted before the permission check so that the check sees the real SQL.
		String sql = Cipher.decrypt(text, key);
		
		// The permission check runs before a connection is taken, so a rejected query never
		// borrows one.
		Util.checkPermission(ctx, sql, params, ConnectorContext.Operation.READ);

		Connection cn = ctx.getConnection();
		try {
			execute(cn, sql, params, returns);
		} catch (SQLException e) {
			// Only SQLException is wrapped as a query failure; runtime errors, including those
			// from setting parameters or reading rows, propagate unchanged.
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			// The connection goes back to the context whether the query succeeds or fails.
			ctx.dispose(cn);
		}
	}

	private void execute(Connection cn, String sql, Map<String, Object> params, Returns returns) throws SQLException {
		@SuppressWarnings("unchecked")
		List<Object> values = (List<Object>) params.get("values");
		
		// Any non-null "values", even an empty list, selects the prepared path; "types" is passed
		// on without a null check here.
		if (values != null) {
			execute(cn, sql, returns, values, (List<Integer>) params.get("types"));
		} else {
			execute(cn, sql, returns);
		}
	}

	private static void execute(Connection cn, String sql, Returns returns) throws SQLException {
		Statement smt = cn.createStatement();
		ResultSet rs = null;

		try {
			rs = smt.executeQuery(sql);
			output(rs, returns);
		} finally {
			DbUtil.close(smt, rs);
		}
	}

	/**
	 * Builds one map per column in column order; precision and scale are always -1, and nullable
	 * is false only when the driver reports columnNoNulls, so "unknown" counts as nullable.
	 */
	private static List<Object> getMeta(ResultSetMetaData meta) throws SQLException {
		ArrayList<Object> fields = new ArrayList<>();

		int columnCount = meta.getColumnCount();

		for (int i = 1; i <= columnCount; i++) {
			Map<String, Object> field = new HashMap<>();
			field.put("name", getColumnLabel(meta, i));
			field.put("sql_type", meta.getColumnType(i));
			field.put("precision", -1);
			field.put("scale", -1);

			field.put("nullable", meta.isNullable(i) != ResultSetMetaData.columnNoNulls);
			fields.add(field);
		}

		return fields;
	}

	/**
	 * A null or empty label becomes the 1-based index, e.g. column 3 becomes "3"; readRow uses the
	 * same helper, so metadata names and row keys always match.
	 */
	private static String getColumnLabel(ResultSetMetaData meta, int i) throws SQLException {
		String label = meta.getColumnLabel(i);
		if (label == null || label.length() == 0) {
			return String.valueOf(i);
		}
		return label;
	}

	private static void execute(Connection cn, String sql, Returns returns, List<Object> values, List<Integer> types)
			throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);

		ResultSet rs = null;

		try {
			DbUtil.ensureParameters(values, types);
			DbUtil.setParameters(ps, values, types);

			// The fetch size hint is set only on the prepared path; the plain Statement uses the
			// driver default.
			ps.setFetchSize(100);

			rs = ps.executeQuery();
			output(rs, returns);
		} finally {
			DbUtil.close(ps);
		}
	}

	private static void output(ResultSet rs, Returns returns) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		List<Object> fields = getMeta(meta);
		
		ArrayList<Map<String, Object>> rows = new ArrayList<>();
		
		int bytes = 0;
		
		long start_time = System.currentTimeMillis();
		while (rs.next()) {
			// flush a partial batch when it is too old or too large
			long diff = System.currentTimeMillis() - start_time;
			// The check runs after rs.next() has moved to a new row but before that row is read,
			// so the new row opens the next batch. Batch age also counts time spent waiting in
			// rs.next().
			if (diff > 5000 || bytes >= BATCH_BYTES) {
				outputResults(returns, fields, rows, true);
				
				bytes = 0;
				rows = new ArrayList<>();
				start_time = System.currentTimeMillis();
			}
			
			bytes += readRow(rs, meta, rows);
		}
		// The final call is always made, so an empty result still returns the fields with an empty
		// rows list and hasMore=false.
		outputResults(returns, fields, rows, false);
	}

	/**
	 * Returns an estimated size for the row: 4 bytes of overhead plus DbUtil.calcBytes for each
	 * column name and raw value. If two columns share a label, the later value overwrites the
	 * earlier one in the map, but both are counted.
	 */
	private static int readRow(ResultSet rs, ResultSetMetaData meta, List<Map<String, Object>> rows) throws SQLException {
		Map<String, Object> row = new HashMap<>(meta.getColumnCount());
		int bytes = 4;

		int columnCount = meta.getColumnCount();

		for (int i = 1; i <= columnCount; i++) {
			Object value = DbUtil.read(rs, i);
			String name = getColumnLabel(meta, i);
			
			if (value instanceof byte[]) {
				// Binary values are stored in encoded form, but their size is measured on the raw
				// byte array below.
				BinaryEncoder encoder = BinaryEncoder.IMPL.get().select();
				row.put(name, encoder.encode((byte[]) value));
			} else {
				row.put(name, value);
			}
			
			bytes += DbUtil.calcBytes(name, value);
		}

		rows.add(row);
		return bytes;
	}

	/**
	 * Each call sends a fresh map that shares the fields list; output allocates a new rows list
	 * after each flush, so a list that has been sent is never appended to again.
	 */
	private static void outputResults(Returns returns, List<Object> fields, List<Map<String, Object>> rows, boolean hasMore) {
		Map<String, Object> result = new HashMap<>();
		result.put("fields", fields);
		result.put("rows", rows);
		
		returns.setResult(result, hasMore);
	}
}
