/*
 * s maps null to null and anything else to its toString; x reads a flag.
 */
package kd.isc.iscb.util.dt;

/**
 * null-safe conversions of loosely typed values
 */
public class D {

	public static String s(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * A Boolean is taken as is; the text TRUE gives true, while yes or null gives false.
	 */
	public static boolean x(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
