package kd.isc.iscb.util.connector.server.hub;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

public class HubServerIdUtil {

	/**
	 * the smallest positive whole number, as text, that no row's fid holds
	 */
	public static String findProperId(List<DataRow> rows) {
		Set<String> used = new HashSet<>();
		for (DataRow row : rows) {
			used.add(D.s(row.get("fid")));
		}
		int id = 1;
		while (used.contains(String.valueOf(id))) {
			id++;
		}
		return String.valueOf(id);
	}
}
