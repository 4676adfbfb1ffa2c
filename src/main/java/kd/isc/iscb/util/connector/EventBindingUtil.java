/*
 * Keeps login info per hub in memory and deletes a hub's event bindings and event queue entries by
 * binding the hub name to a shared delete statement.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.db.DbUtil;

public class EventBindingUtil {

	/**
	 * Keyed by the map's isc_hub entry; registering the same hub again replaces the earlier map,
	 * and a map without isc_hub fails, since ConcurrentHashMap takes no null key.
	 */
	private static final Map<String, Map<String, String>> LOGIN_INFOS = new ConcurrentHashMap<>();

	public static void registerLoginInfo(Map<String, String> loginInfo) {
		LOGIN_INFOS.put(loginInfo.get("isc_hub"), loginInfo);
	}

	public static void batchDeleteEventBind(Connection cn, String iscHub) {
		deleteByHub(cn, "T_ISC_EVENT_BIND", iscHub);
	}

	public static void batchDeleteEventQue(Connection cn, String iscHub) {
		deleteByHub(cn, "T_ISC_EVENT_QUE", iscHub);
	}

	private static void deleteByHub(Connection cn, String table, String iscHub) {
		// The table name is joined into the text and the hub is bound as VARCHAR; a null hub is
		// bound as SQL NULL, which matches no row under =.
		String sql = "delete from " + table + " where fisc_hub = ?";
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
	}
}
