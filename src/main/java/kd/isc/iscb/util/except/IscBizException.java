/*
 * Unchecked, so business failures and wrapped SQL or cipher errors need no throws clause.
 */
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
