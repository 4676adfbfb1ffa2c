/*
 * Each query is prepared, its values bound by type after ensureParameters checks the counts, and
 * run. executeQuery hands back a lazy reader that owns the statement; executeList and executeRow
 * drain it and close it, and executeUpdate closes its statement itself. Every SQLException leaves
 * as IscBizException through DatabaseError.SQL_QUERY_FAILURE, with the driver's exception as
 * cause.
 */
package kd.isc.iscb.util.db;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * runs SQL on a connection the caller owns; the connection is never closed here
 */
public class DbUtil {

	public static List<DataRow> executeList(Connection cn, String sql, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			List<DataRow> list = new ArrayList<>();
			// Reads until the reader gives null; the finally closes the statement even when a read
			// throws.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(row);
			}
			return list;
		} finally {
			reader.close();
		}
	}

	public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			// Gives the first row, or null when there is none; closing drops any later rows.
			return reader.read();
		} finally {
			reader.close();
		}
	}

	/**
	 * rows are read as the reader is called; closing it closes the statement
	 */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
		// The count check comes before prepareStatement, so a mismatch fails without touching the
		// database.
		ensureParameters(values, types);
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(sql);
			setParameters(ps, values, types);
			final PreparedStatement smt = ps;
			final ResultSet rs = ps.executeQuery();
			// Metadata is taken once; each row keys columns by lower-cased label, so FNAME becomes
			// fname, and where two columns share a label the later one overwrites the earlier.
			final ResultSetMetaData meta = rs.getMetaData();
			return new ObjectReader<DataRow>() {
				@Override
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						DataRow row = new DataRow();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							row.put(meta.getColumnLabel(i).toLowerCase(), DbUtil.read(rs, i));
						}
						return row;
					} catch (SQLException e) {
						throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
					}
				}

				@Override
				public void close() {
					// The caller must call close, or the statement and result set stay open on the
					// connection.
					DbUtil.close(smt, rs);
				}
			};
		} catch (SQLException e) {
			// No reader owns the statement yet, so it is closed here; ps is still null when
			// prepareStatement itself failed, which close accepts.
			close(ps);
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		}
	}

	public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
		ensureParameters(values, types);
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(sql);
			setParameters(ps, values, types);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			// Runs after both success and failure, so no statement is left open.
			close(ps);
		}
	}

	public static int executeUpdate(Connection cn, String sql) {
		// Two empty lists pass ensureParameters and bind nothing.
		return executeUpdate(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	public static void ensureParameters(List<Object> values, List<Integer> types) {
		// values must not be null; null types or another count throws, e.g. one value with null
		// types reports 1 and null.
		if (types == null || types.size() != values.size()) {
			String tip = ResManager.loadKDString("参数个数（%1$s）与参数类型个数（%2$s）不一致。", "DbUtil1", "isc-iscb-util", new Object[0]);
			throw new IscBizException(String.format(tip, values.size(), types == null ? null : types.size()));
		}
	}

	public static void setParameters(PreparedStatement ps, List<Object> values, List<Integer> types) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			if (value == null) {
				// JDBC parameters count from 1; a null is bound with its declared type, since
				// setObject has no value to infer a type from.
				ps.setNull(i + 1, types.get(i));
			} else {
				ps.setObject(i + 1, value, types.get(i));
			}
		}
	}

	/**
	 * a Blob is read as byte[], a Clob as String
	 */
	public static Object read(ResultSet rs, int i) throws SQLException {
		Object value = rs.getObject(i);
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			// Blob and Clob positions start at 1, and their lengths are cast to int.
			return blob.getBytes(1, (int) blob.length());
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	/**
	 * the name's length plus the value's size: a byte[] by its length, anything else by its text
	 */
	public static int calcBytes(String name, Object value) {
		// Counts characters of the text, not encoded bytes: name fname with value apple gives 5 +
		// 5 = 10, name fdata with a 2-byte array gives 7, and a null value counts as 0.
		int size = 0;
		if (value instanceof byte[]) {
			size = ((byte[]) value).length;
		} else if (value != null) {
			size = value.toString().length();
		}
		return name.length() + size;
	}

	public static void close(Statement smt) {
		close(smt, null);
	}

	public static void close(Statement smt, ResultSet rs) {
		// The result set is closed before its statement, and each failure is swallowed so the
		// second close still runs.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			// nothing more can be done with a result set that fails to close
		}
		try {
			if (smt != null) {
				smt.close();
			}
		} catch (SQLException e) {
			// nothing more can be done with a statement that fails to close
		}
	}
}
