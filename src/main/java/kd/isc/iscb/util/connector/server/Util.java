package kd.isc.iscb.util.connector.server;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.hub.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Util {

	private static final String NAME = "[\\w.$\"`\\[\\]]+";

	/**
	 * the tables after FROM or JOIN: a comma list of names, each but the last with an optional alias
	 */
	private static final Pattern TABLES = Pattern.compile(
			"\\b(?:from|join)\\s+((?:" + NAME + "(?:\\s+(?:as\\s+)?\\w+)?\\s*,\\s*)*" + NAME + ")", Pattern.CASE_INSENSITIVE);

	/**
	 * a LIMITED hub must hold the operation's permit for every table the SQL names
	 */
	public static void checkPermission(ConnectorContext ctx, String sql, Map<String, Object> params, ConnectorContext.Operation op) {
		String iscHub = D.s(params.get("isc_hub"));
		if (ConnectorUtil.getPermissionMode(iscHub) != PermissionMode.LIMITED) {
			return;
		}
		Matcher matcher = TABLES.matcher(sql);
		while (matcher.find()) {
			for (String item : matcher.group(1).split(",")) {
				String table = item.trim().split("\\s+")[0];
				if (!ConnectorUtil.hasPermission(iscHub, table, op, ctx)) {
					String tip = ResManager.loadKDString("HUB（%1$s）没有表（%2$s）的%3$s权限。", "Util1", "isc-iscb-util", new Object[0]);
					throw new IscBizException(String.format(tip, iscHub, table, op));
				}
			}
		}
	}
}
