/*
 * Stand-in for the outside platform's resource lookup, which this project doesn't hold: it gives
 * the default text it is handed, formatted with args when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resKey, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
