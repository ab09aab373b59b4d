package com.garvolio.common.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {
	private static final Logger LOG = LoggerFactory.getLogger(NetworkUtil.class);

	/**
	 * This host's IPv4 address that other machines reach: the first non-loopback IPv4 address of
	 * an interface that is up, else the host name's address, else 127.0.0.1. Never throws.
	 */
	public static String getLocalServerIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			LOG.debug("fail to get the local server ip", e);
			return "127.0.0.1";
		}
	}

	/**
	 * True when ip lies in the inclusive range startIp..endIp; false for a missing or malformed
	 * address.
	 */
	public static boolean isRangeIpV4Address(String startIp, String endIp, String ip) {
		try {
			long value = toLong(ip);
			return toLong(startIp) <= value && value <= toLong(endIp);
		} catch (Exception e) {
			LOG.debug("invalid ipv4 address [{}|{}|{}]", startIp, endIp, ip);
			return false;
		}
	}

	private static long toLong(String ip) {
		String[] octets = ip.trim().split("\\.", -1);
		if (octets.length != 4) {
			throw new IllegalArgumentException(ip);
		}
		long value = 0;
		for (String octet : octets) {
			int n = Integer.parseInt(octet);
			if (n < 0 || n > 255) {
				throw new IllegalArgumentException(ip);
			}
			value = (value << 8) | n;
		}
		return value;
	}
}
