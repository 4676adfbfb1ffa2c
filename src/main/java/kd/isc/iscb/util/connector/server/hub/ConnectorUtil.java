/*
 * Keeps static, thread-shared caches of hub deployment data per data center and per hub code, and
 * manages the T_ISC_HUB_SERVER and T_ISC_HUB_PERMIT rows that feed them. registerHubCache reads
 * every server row for a data center and fills the access key, login info, permission and HubInfo
 * caches. getAccessKey, getHubInfo, getIerpServerURL and hasPermission then read those caches, and
 * permissions are reloaded from the database on a miss. The save, delete and clear methods write
 * only to the database and leave these caches alone; removeAllCacheByIscHub and
 * removeAllCacheByDataCenter drop cached entries. refreshHubServer stamps a hub's modified time,
 * at most once per REFRESH_INTERVAL per hub.
 */
package kd.isc.iscb.util.connector.server.hub;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;

/**
 * IScHub 定制连接器工具类
 */
public class ConnectorUtil {

	/**
	 * Only ever set to TRUE; nothing in this class removes entries, so a data center stays in
	 * multi-hub mode for the life of the process.
	 */
	private static final Map<String, Boolean> DC_TO_MULTI_HUB_SUPPORT = new ConcurrentHashMap<>();
	/**
	 * Replaced as a whole by each registerHubCache call and removed by removeAllCacheByDataCenter.
	 */
	private static final Map<String, List<HubInfo>> DC_TO_HUB_LIST = new ConcurrentHashMap<>();
	private static final Map<String, HubInfo> HUB_INFO_MAP = new ConcurrentHashMap<>();
	
	private static final Map<String, String> ACCESS_KEYS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> PERMISSIONS = new ConcurrentHashMap<>();
	
	private static final Map<String, Map<String, String>> IERP_LOGININFOS = new ConcurrentHashMap<>();

	private static final int REFRESH_INTERVAL=60000;
	
	/**
	 * Time of the last refresh per hub, in milliseconds; the cache-removal methods do not clear
	 * it.
	 */
	private static final ConcurrentHashMap<String, AtomicLong> lastModifiedMap = new ConcurrentHashMap<String, AtomicLong>();

	public static void openMultiHubSupport(String dataCenter) {
		DC_TO_MULTI_HUB_SUPPORT.put(dataCenter, Boolean.TRUE);
	}
	
	public static boolean supportMultiHub(String dataCenter) {
		return D.x(DC_TO_MULTI_HUB_SUPPORT.get(dataCenter));
	}
	
	public static boolean hasMultiHubSupportedDataCenter() {
		return DC_TO_MULTI_HUB_SUPPORT.size() > 0;
	}
	
	/**
	 * Either returns true or throws, so callers use it as a guard rather than a test.
	 */
	public static boolean checkIscHubNotNull(String iscHub) {
		if (iscHub != null) {
			return true;
		} else {
			throw new IscBizException(ResManager.loadKDString("连接器已开启“支持多套HUB部署”参数，当前获取到的HUB编码为空，请确认苍穹端已升级7.0及以上版本并且重新部署了连接配置。", "ConnectorUtil1", "isc-iscb-util", new Object[0]));
		}
	}
	
	/**
	 * In multi-hub mode, a hub is valid once registerHubCache has cached it. Otherwise it must
	 * equal the single hub that ConnectorCallback reports for the data center.
	 */
	public static boolean isValidHub(String dataCenter, String iscHub) {
		if (iscHub == null) {
			return false;
		}
		
		if (supportMultiHub(dataCenter)) {
			return HUB_INFO_MAP.containsKey(iscHub);
		} else {
			String currentIscHub = ConnectorCallback.getIscHub(dataCenter);
			return iscHub.equals(currentIscHub);
		}
	}

	public static String getAccessKey(String iscHub) {
		checkIscHubNotNull(iscHub);
		String accessKey = ACCESS_KEYS.get(iscHub);
		if (accessKey != null) {
			return accessKey;
		} else {
			String tip = ResManager.loadKDString("连接器已开启“支持多套HUB部署”参数，但HUB（%1$s）未部署集成云连接信息！请使用“连接配置 - 部署”功能将配置信息部署到本EAS环境。", "ConnectorUtil2", "isc-iscb-util", new Object[0]);
			// The hub code fills the %1$s placeholder in the localized message.
			throw new IscBizException(String.format(tip, iscHub));
		}
	}
	
	public static void registerHubCache(String dataCenter, Connection cn) {
		String sql = "select fid,fierp_server_url,fisc_access_key,fpermission_mode,fisc_hub from T_ISC_HUB_SERVER"; 
		List<DataRow> hubRows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		
		List<HubInfo> list = new ArrayList<>(hubRows.size());
		
		for (DataRow dataRow : hubRows) {
			// Rows for which no login info is returned are skipped and appear in no cache.
			Map<String, String> loginInfo = IscHubConfigUtil.getIscHubLoginInfo(cn, dataRow, dataCenter);
			if (loginInfo != null) {
				String fiscHub = D.s(dataRow.get("fisc_hub"));
				// A row with a null hub code throws here; hubs handled earlier in the loop stay
				// cached, but the data center's list is not replaced.
				checkIscHubNotNull(fiscHub);
				
				// This must run before new HubInfo, because it adds the "ierp_server_url" entry
				// that the HubInfo constructor reads.
				registerLoginInfo(dataRow, fiscHub, loginInfo);
				EventBindingUtil.registerLoginInfo(loginInfo);
				ConnectorCallback.removeAccessToken(loginInfo);
				
				ACCESS_KEYS.put(fiscHub, loginInfo.get("key"));
				
				// Also reloads this hub's entry in PERMISSIONS from the database.
				loadIscHubPermissions(cn, fiscHub);
				
				HubInfo hubInfo = new HubInfo(loginInfo);
				HUB_INFO_MAP.put(fiscHub, hubInfo);
				
				list.add(hubInfo);
			}
		}
		
		// Hubs no longer in the table drop out of this list but stay in the per-hub maps until
		// removeAllCacheByIscHub is called for them.
		DC_TO_HUB_LIST.put(dataCenter, list);
	}
	
	public static HubInfo getHubInfo(String hub){
		return HUB_INFO_MAP.get(hub);
	}
	
	/**
	 * Deletes and then inserts, so each hub has at most one server row. The new id is chosen from
	 * the ids left after the delete.
	 */
	public static void saveIscHubServerInfo(Connection cn, String ierp_server_url, String isc_access_key,
			PermissionMode mode, String iscHub) {
		checkIscHubNotNull(iscHub);
		String sql = "delete from T_ISC_HUB_SERVER where fisc_hub = ?";
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));

		sql = "select fid from T_ISC_HUB_SERVER";
		List<DataRow> existedIdList = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());

		String fid = HubServerIdUtil.findProperId(existedIdList);

		sql = "INSERT INTO T_ISC_HUB_SERVER(fid,fierp_server_url,fisc_access_key,fpermission_mode,fisc_hub,fdeployed_time) VALUES(?,?,?,?,?,?)";

		List<Object> values = Arrays.asList(fid, ierp_server_url, isc_access_key, mode.toString(), iscHub, new Timestamp(System.currentTimeMillis()));
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP);
		
		DbUtil.executeUpdate(cn, sql, values, types);
	}
	
	/**
	 * Permission names are stored in lower case. A hub with no rows caches an empty map, so
	 * getPermissions does not query again for it.
	 */
	private static Map<String, String> loadIscHubPermissions(Connection cn, String iscHub) {
		String sql = "select fname,fpermit from T_ISC_HUB_PERMIT where fisc_hub = ?";
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
		
		try {
			Map<String, String> map = new HashMap<String, String>(2);
			
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String meta = D.s(row.get("fname"));
				String permit = D.s(row.get("fpermit"));
				map.put(meta.toLowerCase(), permit);
			}
			
			PERMISSIONS.put(iscHub, map);
			return map;
		} finally {
			reader.close();
		}
	}

	/**
	 * The lookup ignores case in the meta name. Access is granted when the stored permit text
	 * contains the operation's string form anywhere, and is denied when no row exists.
	 */
	public static boolean hasPermission(String iscHub, String meta, ConnectorContext.Operation op, ConnectorContext ctx) {
		Map<String, String> map = getPermissions(iscHub, ctx);
		
		String name = meta.toLowerCase();
		String permit = map.get(name);
		if (permit == null) {
			return false;
		}
		return permit.contains(op.toString());
	}
	
	/**
	 * On a miss, concurrent callers may each load from the database; the last put wins, and the
	 * results match.
	 */
	private static Map<String, String> getPermissions(String iscHub, ConnectorContext ctx) {
		Map<String, String> map = PERMISSIONS.get(iscHub);
		
		if (map == null) {
			Connection cn = ctx.getConnection();
			try {
				map = loadIscHubPermissions(cn, iscHub);
			} finally {
				ctx.dispose(cn);
			}
		}
		
		return map;
	}
	
	/**
	 * Adds two entries to the caller's map in place, then caches that same map object.
	 */
	private static Map<String, String> registerLoginInfo(DataRow dataRow, String fiscHub, Map<String, String> loginInfo) {
		loginInfo.put("ierp_server_url", D.s(dataRow.get("fierp_server_url")));
		loginInfo.put("permission_mode", D.s(dataRow.get("fpermission_mode")));
		
		IERP_LOGININFOS.put(fiscHub, loginInfo);
		return loginInfo;
	}

	/**
	 * Returns an empty list for a null or unregistered data center, so callers never receive null.
	 */
	public static List<HubInfo> getHubList(String dataCenter) {
		if (dataCenter == null) {
			return Collections.emptyList();
		}
		
		List<HubInfo> list = DC_TO_HUB_LIST.get(dataCenter);
		if (list == null) {
			return Collections.emptyList();
		}
		
		return list;
	}

	public static String getIerpServerURL(String iscHub) {
		Map<String, String> loginInfo = getIerpLoginInfo(iscHub);
		if (loginInfo == null) {
			return null;
		}
		
		String url = D.s(loginInfo.get("ierp_server_url"));
		if (url == null) {
			return null;
		}
		
		if (url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}
		
		return url;
	}
	
	/**
	 * A null hub throws, while an unregistered hub returns null.
	 */
	public static Map<String, String> getIerpLoginInfo(String iscHub) {
		checkIscHubNotNull(iscHub);
		return IERP_LOGININFOS.get(iscHub);
	}

	public static Map<String, Object> getDeployInfo(Connection cn, String iscHub) {
		checkIscHubNotNull(iscHub);
		String sql = "select fid,fierp_server_url,fisc_access_key,fpermission_mode from T_ISC_HUB_SERVER where fisc_hub = ?"; 
		return DbUtil.executeRow(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
	}

	public static void testCallbackIerp(String dataCenter, String iscHub, String ierpUrl) {
		try {
			// Any failure is rethrown with the cached HubInfo and the given URL in the message;
			// the URL is used only for that message.
			ConnectorCallback.callByIscHub(dataCenter, iscHub, "test", new HashMap<String, Object>());
		} catch (Exception e) {
			String tip = ResManager.loadKDString("根据ISCHUB信息【%1$s】反调苍穹时报错;  url:%2$s, 错误内容:%3$s", "ConnectorUtil3", "isc-iscb-util", new Object[0]);
			String message = String.format(tip, getHubInfo(iscHub), ierpUrl, e.getMessage());
			throw new IscBizException(message, e);
		}
	}

	public static PermissionMode getPermissionMode(String iscHub) {
		checkIscHubNotNull(iscHub);
		Map<String, String> loginInfo = IERP_LOGININFOS.get(iscHub);
		// For an unregistered hub the login info is null and is passed on as is.
		return ConnectorCallback.getPermissionModeFromLoginInfo(loginInfo);
	}
	
	public static void deleteIscHub(Connection cn, String iscHub) {
		String sql = "delete from T_ISC_HUB_SERVER where fisc_hub = ?";
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
	}

	public static void clearIscHubPermissions(Connection cn, String iscHub) {
		checkIscHubNotNull(iscHub);
		String sql = "DELETE FROM T_ISC_HUB_PERMIT where fisc_hub = ?";
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
	}

	/**
	 * The id is the MD5 of the hub code plus the trimmed, lower-cased name, so names differing
	 * only in case or surrounding spaces get the same id. fname keeps the name as given.
	 */
	public static void saveIscHubPermit(Connection cn, String meta, String permit, String iscHub) {
		String id = Hash.md5(iscHub + meta.toLowerCase().trim());
		Timestamp time = new Timestamp(System.currentTimeMillis());
		
		String insert = "INSERT INTO T_ISC_HUB_PERMIT(fid,fname,fpermit,ftime,fisc_hub) VALUES (?,?,?,?,?)";
		
		List<Object> values  = Arrays.asList(id, meta, permit, time, iscHub);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR);
		
		DbUtil.executeUpdate(cn, insert, values, types);
	}

	public static void removeAllCacheByIscHub(String iscHub) {
		// Entries in lastModifiedMap are kept.
		ACCESS_KEYS.remove(iscHub);
		HUB_INFO_MAP.remove(iscHub);
		IERP_LOGININFOS.remove(iscHub);
		PERMISSIONS.remove(iscHub);
	}

	public static void removeAllCacheByDataCenter(String dataCenter) {
		// Removing the list first means each of its hubs is cleared exactly once. The multi-hub
		// flag for the data center stays set.
		List<HubInfo> hubInfos = DC_TO_HUB_LIST.remove(dataCenter);
		if (hubInfos != null) {
			for (HubInfo hubInfo : hubInfos) {
				removeAllCacheByIscHub(hubInfo.getIscHub());
			}
		}
	}

	public static void clearHubConfig(Connection cn, String iscHub) {
		// Deletes the server row, then the permits, then the event bindings and queue entries for
		// the hub.
		deleteIscHub(cn, iscHub);
		clearIscHubPermissions(cn, iscHub);
		EventBindingUtil.batchDeleteEventBind(cn, iscHub);
		EventBindingUtil.batchDeleteEventQue(cn, iscHub);
	}

	public static void clearInvalidConfigs(Connection cn) {
		// Also matches hub codes stored as a single space.
		String where = " where fisc_hub is null or fisc_hub = ' '";
		String sql = "delete from T_ISC_HUB_SERVER" + where;
		DbUtil.executeUpdate(cn, sql);
		
		sql = "delete from T_ISC_HUB_PERMIT" + where;
		DbUtil.executeUpdate(cn, sql);
	}
	
	public static void refreshHubServer(ConnectorContext ctx, String iscHub) {
		checkIscHubNotNull(iscHub);
		
		long now = System.currentTimeMillis();
		
		// The same "now" passed to canUpdate is written to the database, so the stored time
		// matches the throttle state.
		if (canUpdate(iscHub, now)) {
			Connection cn = ctx.getConnection();
			try {
				refreshHubServerInDb(cn, iscHub, new Timestamp(now));
			} finally {
				ctx.dispose(cn);
			}
		}
	}

	private static void refreshHubServerInDb(Connection cn, String iscHub, Timestamp timestamp) {
		String sql = "UPDATE T_ISC_HUB_SERVER SET fmodified_time = ? WHERE fisc_hub = ?";
		
		List<Object> params = Arrays.asList(timestamp, iscHub);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR);
		
		DbUtil.executeUpdate(cn, sql, params, types);
	}

	// allows at most one refresh per hub within REFRESH_INTERVAL
	private static boolean canUpdate(String iscHub, long now) {
		AtomicLong lastModified = lastModifiedMap.get(iscHub);
		if (lastModified == null) {
			// putIfAbsent followed by a second get makes racing threads share one AtomicLong.
			lastModifiedMap.putIfAbsent(iscHub, new AtomicLong(0));
			lastModified = lastModifiedMap.get(iscHub);
		}
		
		long lastModifiedTime = lastModified.get();
		
		// With a last refresh at 100000, now=150000 is refused (a gap of 50000 is not over 60000),
		// while now=160001 may update. The initial 0 lets the first call through.
		if (now - lastModifiedTime > REFRESH_INTERVAL) {
			// The compare-and-set lets only one of several threads that read the same value win;
			// the others get false and skip the write.
			return lastModified.compareAndSet(lastModifiedTime, now);
		}
		
		return false;
	}

}
