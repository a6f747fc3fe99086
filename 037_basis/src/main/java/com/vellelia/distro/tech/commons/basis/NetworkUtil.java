package com.vellelia.distro.tech.commons.basis;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络信息工具
 */
public class NetworkUtil {

	/**
	 * The local host name, or null when it cannot be found.
	 */
	public static String getHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The MAC address (e.g. "00-1A-2B-3C-4D-5E") of the first interface that is up and not a
	 * loopback, or "" when there is none.
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isUp() && !ni.isLoopback() && null != mac && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
					}
					return sb.toString();
				}
			}
		} catch (Exception e) {
			// no usable interface
		}
		return "";
	}
}
