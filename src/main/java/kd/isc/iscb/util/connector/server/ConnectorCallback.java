/*
 * Calls the ERP server behind a hub, taking its URL and login info from ConnectorUtil's cache. On
 * the first call for a hub it posts the login info to /login and caches the returned access_token
 * in ACCESS_TOKENS. Every call then posts data_center, command and params as JSON to /callback
 * with that token in the access_token header. post turns any non-200 reply into IscBizException,
 * and removeAccessToken makes the next call for that hub log in again.
 */
package kd.isc.iscb.util.connector.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.hub.ConnectorUtil;
import kd.isc.iscb.util.connector.server.hub.HubInfo;
import kd.isc.iscb.util.except.IscBizException;

/**
 * calls back the ERP server a hub points at, logging in once per hub
 */
public class ConnectorCallback {

	/**
	 * Shared by all threads and keyed by hub; an entry stays until removeAccessToken drops it.
	 */
	private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();

	public static String getIscHub(String dataCenter) {
		List<HubInfo> list = ConnectorUtil.getHubList(dataCenter);
		// The first hub in the data center's list, or null when the data center has none.
		return list.isEmpty() ? null : list.get(0).getIscHub();
	}

	public static PermissionMode getPermissionModeFromLoginInfo(Map<String, String> loginInfo) {
		String mode = loginInfo == null ? null : loginInfo.get("permission_mode");
		// A missing map or missing permission_mode means ALL; any other text must be an exact
		// constant name, or valueOf throws IllegalArgumentException.
		return mode == null ? PermissionMode.ALL : PermissionMode.valueOf(mode);
	}

	public static void removeAccessToken(Map<String, String> loginInfo) {
		ACCESS_TOKENS.remove(loginInfo.get("isc_hub"));
	}

	public static Map<String, Object> callByIscHub(String dataCenter, String iscHub, String command, Map<String, Object> params)
			throws IOException {
		String url = ConnectorUtil.getIerpServerURL(iscHub);
		String token = ACCESS_TOKENS.get(iscHub);
		if (token == null) {
			// The login request carries no token; a reply without access_token makes the put below
			// throw NullPointerException, as ConcurrentHashMap takes no null value.
			Map<String, Object> login = post(url + "/login", null, ConnectorUtil.getIerpLoginInfo(iscHub));
			token = (String) login.get("access_token");
			ACCESS_TOKENS.put(iscHub, token);
		}

		Map<String, Object> body = new HashMap<>();
		body.put("data_center", dataCenter);
		body.put("command", command);
		body.put("params", params);
		return post(url + "/callback", token, body);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> post(String url, String token, Object body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (token != null) {
				conn.setRequestProperty("access_token", token);
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
			}

			int status = conn.getResponseCode();
			// A failed status's body comes from the error stream, which may be null; readText then
			// gives an empty string.
			String text = readText(status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
			if (status != HttpURLConnection.HTTP_OK) {
				// The message carries the full request URL, the status and the reply body, e.g. a
				// /login URL with 401 for a wrong key.
				String tip = ResManager.loadKDString("请求%1$s失败，状态码：%2$s，返回内容：%3$s", "ConnectorCallback1", "isc-iscb-util", new Object[0]);
				throw new IscBizException(String.format(tip, url, status, text));
			}
			// Gson reads into plain maps and lists, with every JSON number as a Double.
			return new Gson().fromJson(text, Map.class);
		} finally {
			// Disconnecting in finally frees the connection whether the reply was read or an
			// exception was thrown.
			conn.disconnect();
		}
	}

	private static String readText(InputStream in) {
		if (in == null) {
			return "";
		}
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the whole stream a single token, so next() returns it all; an
			// empty stream has no token and yields "".
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}
