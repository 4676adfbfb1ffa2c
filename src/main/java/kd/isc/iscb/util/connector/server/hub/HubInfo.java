/*
 * Holds one hub's login details, copied as six strings from the login-info map when it is built;
 * later changes to the map do not affect it. toString shows the hub code under the label "number".
 */
package kd.isc.iscb.util.connector.server.hub;

import java.util.Map;

public class HubInfo {
	private String iscHub;
	private String ierpUrl;
	private String acountId;
	private String acountName;
	private String connectionId;
	private String connectionNumber;

	public HubInfo(Map<String, String> loginInfo) {
		// A missing key in the map leaves the matching field null.
		iscHub = loginInfo.get("isc_hub");
		ierpUrl = loginInfo.get("ierp_server_url");
		acountId = loginInfo.get("accountId");
		acountName = loginInfo.get("accountName");
		connectionId = loginInfo.get("connection_id");
		connectionNumber = loginInfo.get("connection_number");
	}

	public String getIscHub() {
		return iscHub;
	}

	public String getIerpUrl() {
		return ierpUrl;
	}

	public String getAcountId() {
		return acountId;
	}

	public String getAcountName() {
		return acountName;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public String getConnectionNumber() {
		return connectionNumber;
	}

	@Override
	public String toString() {
		return "HubInfo{" +
				"number='" + iscHub + '\'' +
				", ierpUrl='" + ierpUrl + '\'' +
				", acountId='" + acountId + '\'' +
				", acountName='" + acountName + '\'' +
				", connectionId='" + connectionId + '\'' +
				", connectionNumber='" + connectionNumber + '\'' +
				'}';
	}
}
