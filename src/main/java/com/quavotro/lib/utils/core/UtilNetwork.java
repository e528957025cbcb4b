/*
 * Static helpers for finding, formatting and classifying the host's IPv4 addresses. getInetAddress
 * walks every network interface to pick an address, and getIpStr and getIpInt turn its result into
 * text or an int array through splitIp. isIpPrivate feeds splitIp's octets to isEqualsIpRange for
 * each private or link-local block. The class holds no state, so calls can come in any order.
 */
package com.quavotro.lib.utils.core;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class UtilNetwork {
	public static String formatIp(String ip) {
		if (!UtilString.isEmpty(ip)) {
			char[] characters = ip.toCharArray();
			StringBuffer buff = new StringBuffer();
			for (int x = 0; x < characters.length; x++) {
				char character = characters[x];
				if (((character >= '0') && (character <= '9')) || (character == '.')) {
					buff.append(character);
				}
			}
			ip = buff.toString();
		}
		return ip;
	}

	/**
	 * Returns null when no interface owns the address, or when reading its addresses throws, which
	 * is logged.
	 */
	public static InetAddress getBroadcast(InetAddress inetAddr) {
		InetAddress broadcaste = null;
		try {
			NetworkInterface networkInterface = NetworkInterface
					.getByInetAddress(inetAddr);
			if (networkInterface == null) {
				return null;
			}
			List<InterfaceAddress> ins = networkInterface
					.getInterfaceAddresses();
			Iterator<InterfaceAddress> iterator = ins.iterator();
			// Keeps the first interface address's broadcast; IPv6 entries have none.
			while (iterator.hasNext() && broadcaste == null) {
				broadcaste = iterator.next()
						.getBroadcast();
			}
		} catch (SocketException e) {
			e.printStackTrace();
			System.err.println("UtilNetwork.getBroadcast" + e.getMessage());
		}
		return broadcaste;
	}

	/**
	 * With wifiOnly, returns the first non-loopback IPv4 address that is not private. Otherwise,
	 * returns the first private one on an interface that is neither point-to-point nor named with
	 * "rmnet", and only when isUseCustomPrivateIp is false. If none qualifies or an error is
	 * thrown, the last IPv4 candidate seen is returned, or null if there was none.
	 */
	public static InetAddress getInetAddress(boolean wifiOnly,
			boolean isUseCustomPrivateIp) {
		InetAddress inetAddress = null;
		Throwable tr = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			if ((en == null) || (!en.hasMoreElements())) {
				return null;
			}
			en = NetworkInterface.getNetworkInterfaces();

			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();

				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					boolean isIpPrivate = false;

					InetAddress inet = enumIpAddr.nextElement();
					if ((!inet.isLoopbackAddress())
							&& ((inet instanceof Inet4Address))) {
						isIpPrivate = isIpPrivate(inet.getHostAddress());
						// Remembered before the interface checks, so it is kept if they fail
						inetAddress = inet;
						if (wifiOnly) {
							if (!isIpPrivate) {
								return inet;
							}
						} else if ((isIpPrivate == true)
								&& (!isUseCustomPrivateIp)
								&& (!intf.isPointToPoint())
								&& (!isRmnet(intf.getName()))) {
							return inet;
						}
					}
				}

			}
		} catch (Throwable e) {
			tr = e;
		}
		// Errors are printed and not rethrown, so callers only ever see the fallback address.
		if (tr != null) {
			System.out.println("getInetAddress:\n" + tr.toString());
		}
		return inetAddress;
	}

	public static int[] getIpInt(boolean wifiOnly, boolean isUseCustomIp) {
		String currentIp = getIpStr(wifiOnly, isUseCustomIp);
		if (!UtilString.isEmpty(currentIp)) {
			return splitIp(currentIp);
		}
		return null;
	}

	public static String getIpStr(boolean wifiOnly, boolean isUseCustomIp) {
		InetAddress inetAddress = getInetAddress(wifiOnly, isUseCustomIp);
		if (inetAddress != null) {
			return inetAddress.getHostAddress();
		}
		return null;
	}

	public static String getIpStr(byte[] ip) {
		String currentIp = "";
		int len = 4;
		for (byte ipByte : ip) {
			currentIp += String.valueOf(ipByte & 0xFF);
			len--;
			if (len > 0) {
				currentIp += ".";
			}
		}
		return currentIp;
	}

	public static boolean isEqualsIpRange(int[] startIpRange, int[] endIpRange,
			int[] ip) {
		if ((ip[0] >= startIpRange[0]) && (ip[1] >= startIpRange[1])
				&& (ip[2] >= startIpRange[2]) && (ip[3] >= startIpRange[3])) {
			if ((ip[0] <= endIpRange[0]) && (ip[1] <= endIpRange[1])
					&& (ip[2] <= endIpRange[2]) && (ip[3] <= endIpRange[3])) {
				return true;
			}
			return false;
		}

		return false;
	}

	public static boolean isIpPrivate(String address) {
		if (!UtilString.isEmpty(address)) {
			int[] ip = splitIp(address);
			if (isEqualsIpRange(new int[] { 10, 0, 0, 0 }, new int[] { 10, 255,
					255, 255 }, ip)) {
				return true;
			}
			if (isEqualsIpRange(new int[] { 169, 254, 0, 0 }, new int[] { 169,
					254, 255, 255 }, ip)) {
				return true;
			}
			if (isEqualsIpRange(new int[] { 172, 16, 0, 0 }, new int[] { 172,
					31, 255, 255 }, ip)) {
				return true;
			}
			if (isEqualsIpRange(new int[] { 192, 168, 0, 0 }, new int[] { 192,
					168, 255, 255 }, ip)) {
				return true;
			}
			return false;
		}

		return false;
	}

	private static boolean isRmnet(String interfaceName) {
		if (!UtilString.isEmpty(interfaceName)) {
			if (interfaceName.indexOf("rmnet") != -1) {
				return true;
			}
			return false;
		}

		return false;
	}

	public static boolean isValidIp4Address(String ipAddress) {
		if ((ipAddress == null)
				|| !ipAddress.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(ipAddress);
			if (address instanceof Inet4Address) {
				return true;
			}
			return false;
		} catch (UnknownHostException uhe) {
		}
		return false;
	}

	public static boolean isValidIp6Address(String ipAddress) {
		// A string with no colon is rejected before getByName is reached.
		if ((ipAddress == null) || (ipAddress.indexOf(':') == -1)) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(ipAddress);
			if (address instanceof Inet6Address) {
				return true;
			}
			return false;
		} catch (UnknownHostException uhe) {
		}
		return false;
	}

	public static String[] split(String string, String expression) {
		return string.split(expression);
	}

	public static int[] splitIp(String ip) {
		int[] iIp = null;
		try {
			String[] temp = split(ip, "\\.");
			int tempLen = temp.length;
			if (tempLen > 1) {
				iIp = new int[tempLen];
				for (int i = 0; i < tempLen; i++) {
					iIp[i] = Integer.parseInt(temp[i]);
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return iIp;
	}
}
