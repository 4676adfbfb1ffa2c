package kd.isc.iscb.util.connector;

/**
 * how a hub may read this database's tables; stored by name
 */
public enum PermissionMode {
	/** every table may be read */
	ALL,
	/** only what T_ISC_HUB_PERMIT grants */
	LIMITED
}
