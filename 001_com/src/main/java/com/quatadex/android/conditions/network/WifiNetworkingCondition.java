/*
 * Gathers details of the device's Wi-Fi link into one JSON object. It adds the MAC whenever a
 * Wi-Fi manager exists. While Wi-Fi is connected it also adds DHCP addresses, a "medium" block
 * with SSID, BSSID, hidden flag, RSSI and link speed, and a security summary taken from the saved
 * configuration whose SSID matches. Collection runs in the constructor, so toJson is filled right
 * after construction. acquire repeats the collection into the same objects and overwrites existing
 * keys. mediumJson is shared by the medium and security steps.
 */
package com.quatadex.android.conditions.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WifiNetworkingCondition implements ConditionModel {

	JSONObject jsonObject = new JSONObject();
	/**
	 * Put into jsonObject by reference before its fields are set, so values added to it afterwards
	 * still appear under "medium".
	 */
	JSONObject mediumJson = new JSONObject();
	WifiManager wifiManager;
	ConnectivityManager connectivityManager;

	@Override
	public JSONObject toJson() {
		return jsonObject;
	}

	public WifiNetworkingCondition(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		jsonObject = new JSONObject();

		fetchWifiConditionInfo();
	}

	private void fetchWifiConditionInfo() {
		// A device without Wi-Fi has no Wi-Fi manager, and nothing is collected.
		if (wifiManager == null) {
			return;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		fetchMacAddress(wifiInfo);

		NetworkInfo wifiNC = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// IP, medium and security are added only while Wi-Fi is connected; otherwise, or on a device
		// without Wi-Fi, only "mac" is present.
		if (wifiNC != null && wifiNC.isConnected()) {
			fetchConnectedNetworkInfo(wifiInfo);
		}
	}

	private void fetchMacAddress(WifiInfo wifiInfo) {
		JsonUtils.safePut(jsonObject, "mac", wifiInfo.getMacAddress());
	}

	/**
	 * The order matters: the security step looks up the saved configuration by the SSID that the
	 * medium step returns.
	 */
	private void fetchConnectedNetworkInfo(WifiInfo wifiInfo) {
		fetchDhcpInfo();

		String ssid = fetchWifiMediumInfo(wifiInfo);

		WifiConfiguration wifiConfiguration = fetchWifiConfiguration(ssid);

		if (wifiConfiguration != null) {
			fetchWifiSecurityInfo(wifiConfiguration);
		}
	}

	private void fetchDhcpInfo() {
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

		JsonUtils.safePut(jsonObject, "ip",
				Formatter.formatIpAddress(dhcpInfo.ipAddress));

		JsonUtils.safePut(jsonObject, "netmask",
				Formatter.formatIpAddress(dhcpInfo.netmask));
		JsonUtils.safePut(jsonObject, "gateway",
				Formatter.formatIpAddress(dhcpInfo.gateway));
	}

	private String fetchWifiMediumInfo(WifiInfo wifiInfo) {
		String ssid = wifiInfo.getSSID();
		// Link speed is in Mbps, so a speed of 72 is reported as "72Mbps".
		String linkSpeed = Integer.toString(wifiInfo.getLinkSpeed());
		String dataRate = linkSpeed + "Mbps";
		JsonUtils.safePut(jsonObject, "medium", mediumJson);
		JsonUtils.safePut(mediumJson, "ssid",ssid);
		JsonUtils.safePut(mediumJson, "bssid", wifiInfo.getBSSID());
		JsonUtils.safePut(mediumJson, "hidden", wifiInfo.getHiddenSSID());
		JsonUtils.safePut(mediumJson, "signal-level", wifiInfo.getRssi());
		JsonUtils.safePut(mediumJson, "data-rate", dataRate);
		return ssid;
	}

	/**
	 * The first saved network whose SSID matches wins. A null list from getConfiguredNetworks, or
	 * no match, means no security entry is written.
	 */
	private WifiConfiguration fetchWifiConfiguration(String ssid) {
		List<WifiConfiguration> wifiConfigurations = wifiManager
				.getConfiguredNetworks();
		if (wifiConfigurations == null)
			return null;
		for (WifiConfiguration wc : wifiConfigurations) {
			// getSSID may return the name wrapped in double quotes while saved configurations
			// usually store it quoted, so both the bare form Home and the quoted form "Home" are
			// tried.
			if (wc.SSID.equals(ssid) || wc.SSID.equals("\"" + ssid + "\""))
				return wc;
		}
		return null;
	}

	private void fetchWifiSecurityInfo(WifiConfiguration wifiConfiguration) {

		String[] allowedAuthAlgorithms = fetchAuthAlgorithms(wifiConfiguration);

		String[] allowedProtocols = fetchProtocols(wifiConfiguration);

		String[] allowedKeyManagements = fetchKeyManagements(wifiConfiguration);

		String formattedSecurityInfo = formatWifiSecurityInfo(
				allowedAuthAlgorithms, allowedProtocols, allowedKeyManagements);

		// The security entry is written only when the formatted summary is non-empty; re-putting
		// mediumJson keeps the "medium" link in place.
		if (!StringUtil.isEmptyString(formattedSecurityInfo)) {
			JsonUtils.safePut(jsonObject, "medium", mediumJson);
			JsonUtils.safePut(mediumJson, "security", formattedSecurityInfo);
		}
	}

	/**
	 * Each set bit in the configuration's auth BitSet adds its label in a fixed order; an empty
	 * BitSet yields an empty array.
	 */
	private String[] fetchAuthAlgorithms(WifiConfiguration wifiConfiguration) {
		List<String> stringList = new ArrayList<String>();
		if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN))
			stringList.add("OPEN");
		if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
			stringList.add("SHARED");
		if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP))
			stringList.add("LEAP");
		// I do assume, that only OPEN, SHARED or LEAP is in the list!
		String[] allowedAuthAlgorithms = stringList.toArray(new String[stringList.size()]);
		return allowedAuthAlgorithms;
	}

	/**
	 * WPA is checked before WPA2, which fixes their order within the protocol part of the summary.
	 */
	private String[] fetchProtocols(WifiConfiguration wifiConfiguration) {
		List<String> stringList;
		String[] allowedProtocols;
		stringList = new ArrayList<String>();
		// Protocol.RSN is shown as WPA2.
		if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
			stringList.add("WPA");
		if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
			stringList.add("WPA2");
		allowedProtocols = stringList.toArray(new String[stringList.size()]);
		return allowedProtocols;
	}

	private String[] fetchKeyManagements(WifiConfiguration wifiConfiguration) {
		String[] allowedKeyManagements;
		List<String> stringList;
		stringList = new ArrayList<String>();
		// Listed in this order, EAP first.
		if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
			stringList.add("WPA-EAP");
		if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			stringList.add("WPA-PSK");
		if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			stringList.add("IEEE 802.1X");
		if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
			stringList.add("no key man.");
		allowedKeyManagements = stringList
				.toArray(new String[stringList.size()]);
		return allowedKeyManagements;
	}

	/**
	 * The summary joins auth algorithms with "/", then protocols with "/", then key managements
	 * with " or " inside parentheses, and separates these parts with spaces.
	 */
	private String formatWifiSecurityInfo(String[] allowedAuthAlgorithms,
			String[] allowedProtocols, String[] allowedKeyManagements) {
		List<String> securityStrings = new ArrayList<String>();
		securityStrings.add(StringUtil.join(allowedAuthAlgorithms, "/"));
		securityStrings.add(StringUtil.join(allowedProtocols, "/"));
		// With no key management flags set, the parenthesised part is left out entirely rather
		// than appearing as "()".
		if (allowedKeyManagements.length > 0) {
			securityStrings.add("("
					+ StringUtil.join(allowedKeyManagements, " or ") + ")");
		}
		return StringUtil.join(securityStrings, " ");
	}

	/**
	 * The context argument is not used; collection reuses the managers obtained in the
	 * constructor.
	 */
	@Override
	public void acquire(Context context) {
		fetchWifiConditionInfo();
	}
}
