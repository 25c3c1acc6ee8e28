/*
 * Decides whether an address names a private or loopback IPv4 host. It strips any scheme, port and
 * path, then checks the first two of four numeric octets.
 */
package com.syrerel.rice.plugins;

/**
 * 判断地址是否内网地址(10.x, 172.16-31.x, 192.168.x, 127.x)
 */
public class InnerIp {

	/**
	 * 地址可带协议、端口和路径, 如 "http://192.168.1.5:8080/mia"; 主机名不解析, 返回 false
	 */
	public static boolean isInnerIP(String address) {
		String host = address.trim();
		int i = host.indexOf("://");
		if (i >= 0) host = host.substring(i + 3);
		host = host.split("[:/]")[0];
		String[] p = host.split("\\.");
		if (p.length != 4) return false;
		int[] n = new int[4];
		try {
			for (i = 0; i < 4; i++) {
				n[i] = Integer.parseInt(p[i]);
				if (n[i] < 0 || n[i] > 255) return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return n[0] == 10 || n[0] == 127
				|| (n[0] == 172 && n[1] >= 16 && n[1] <= 31)
				|| (n[0] == 192 && n[1] == 168);
	}
}
