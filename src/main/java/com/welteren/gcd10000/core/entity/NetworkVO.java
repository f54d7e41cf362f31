package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A network card setting of the device ("wire" or wireless): DHCP ("true"/"false"), address,
 * netmask, gateway, MAC and DNS servers. The field names are the keys of the device's netcard
 * JSON.
 */
public class NetworkVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String dhcp;
	private String ip;
	private String netmask;
	private String gw;
	private String mac;
	private String dns1;
	private String dns2;

	public NetworkVO(String type, String dhcp, String ip, String netmask, String gw, String mac, String dns1,
			String dns2) {
		this.type = type;
		this.dhcp = dhcp;
		this.ip = ip;
		this.netmask = netmask;
		this.gw = gw;
		this.mac = mac;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}

	public String getType() {
		return type;
	}

	public String getDhcp() {
		return dhcp;
	}

	public String getIp() {
		return ip;
	}

	public String getNetmask() {
		return netmask;
	}

	public String getGw() {
		return gw;
	}

	public String getMac() {
		return mac;
	}

	public String getDns1() {
		return dns1;
	}

	public String getDns2() {
		return dns2;
	}
}
