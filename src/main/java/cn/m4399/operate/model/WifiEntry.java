/*
 * Immutable record of one Wi-Fi network's SSID, BSSID and signal level, which DeviceReport reads
 * when serializing its Wi-Fi list.
 */
package cn.m4399.operate.model;

// WIFI 信息实体
public class WifiEntry {
	private String ssid;
	private String bssid;
	private int level;

	public WifiEntry(String ssid, String bssid, int level) {
		super();
		this.ssid = ssid;
		this.bssid = bssid;
		this.level = level;
	}

	public String getSsid() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public int getLevel() {
		return level;
	}
}
