package kd.isc.iscb.util.connector;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kd.isc.iscb.util.dt.D;

public class IscHubConfigUtil {

	private static final Type LOGIN_INFO = new TypeToken<Map<String, String>>() {}.getType();

	/**
	 * the deployed fisc_access_key holds the hub's login info as JSON; null when it is empty
	 */
	public static Map<String, String> getIscHubLoginInfo(Connection cn, Map<String, Object> row, String dataCenter) {
		String json = D.s(row.get("fisc_access_key"));
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		Map<String, String> loginInfo = new Gson().fromJson(json, LOGIN_INFO);
		loginInfo.put("isc_hub", D.s(row.get("fisc_hub")));
		return loginInfo;
	}
}
