/*
 * Wraps a checked cause into an IscBizException that keeps the cause and its message; it is
 * returned, not thrown.
 */
package kd.isc.iscb.util.err;

import kd.isc.iscb.util.except.IscBizException;

public enum DatabaseError {
	SQL_QUERY_FAILURE;

	public IscBizException wrap(Throwable cause) {
		return new IscBizException(cause.getMessage(), cause);
	}
}
