/*
 * Holds device and environment details, filled field by field through setters, and renders them
 * with toString as a hand-built JSON object string. The core identifiers are always written, while
 * the current network, the Wi-Fi list and the application list are appended only when present.
 * Screen size is kept for its getters but is not written into the string.
 */
package cn.m4399.operate.model;

import java.util.List;

/**
 * 设备相关信息实体
 */
public class DeviceReport {
	private String uid;
	private String udid;
	private String mac;
	private String imsi;
	private String androidId;
	private String model;
	private String systemVersion;
	private NetInfo currentNet;
	private String gameKey;
	private int width;
	private int height;

	private List<WifiEntry> wifiInfos;
	private List<AppEntry> applications;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setWifiInfos(List<WifiEntry> wifiInfos) {
		this.wifiInfos = wifiInfos;
	}

	public void setApplications(List<AppEntry> applications) {
		this.applications = applications;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setCurrentNet(NetInfo currentNet) {
		this.currentNet = currentNet;
	}

	/**
	 * 返回设备相关信息的Json表示
	 */
	@Override
	public String toString() {
		// Each scalar is concatenated between quotes, so a null field comes out as the text null
		// inside quotes rather than as a JSON null.
		StringBuilder str = new StringBuilder();
		str.append("{").append("\"uid\":\"" + uid + "\",").append("\"udid\":\"" + udid + "\",")
				.append("\"gameKey\":\"" + gameKey + "\",").append("\"mac\":\"" + mac + "\",")
				.append("\"imsi\":\"" + imsi + "\",").append("\"androidId\":\"" + androidId + "\",")
				.append("\"model\":\"" + model + "\",").append("\"systemVersion\":\"" + systemVersion + "\"");
		if (currentNet != null) {
			str.append(",\"currentNet\":{\"type\":\"" + currentNet.getType() + "\",\"name\":" + currentNet.getName() + "}");
		}
		// A null or empty list leaves out the whole wifiInfos key instead of writing an empty
		// array.
		if (wifiInfos != null && wifiInfos.size() > 0) {
			str.append(",\"wifiInfos\":[");
			for (int i = 0; i < wifiInfos.size(); i++) {
				// Separators come from the index test. With two entries, i = 0 closes with a comma
				// and i = 1, the last one, closes without one, giving [{...},{...}].
				str.append("{\"ssid\":\"" + wifiInfos.get(i).getSsid() + "\",").append("\"bssid\":\"" + wifiInfos.get(i).getBssid() + "\",")
						.append("\"level\":\"" + wifiInfos.get(i).getLevel() + (i < wifiInfos.size() - 1 ? "\"}," : "\"}"));
			}
			str.append("]");
		}
		if (applications != null && applications.size() > 0) {
			str.append(",\"applications\":[");
			// Applications use the same last-index check for commas, and each entry carries only
			// the name and the package name.
			for (int i = 0; i < applications.size(); i++) {
				str.append("{\"appName\":\"" + applications.get(i).getName() + "\",")
						.append("\"appPkg\":\"" + applications.get(i).getPackageName() + (i < applications.size() - 1 ? "\"}," : "\"}"));
			}
			str.append("]");
		}
		str.append("}");
		return str.toString();
	}

	public void setGameKey(String gameKey) {
		this.gameKey = gameKey;
	}

	/**
	 * Returns the Android ID, not the uid field.
	 */
	public String getId() {
		return androidId;
	}

	public String getUdid() {
		return udid;
	}

	public String getModel() {
		return model;
	}

	public String getModelVersion() {
		return systemVersion;
	}

	public void setScreenSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
