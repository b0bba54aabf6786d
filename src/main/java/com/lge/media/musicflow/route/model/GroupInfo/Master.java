/*
 * Describes the group's master speaker by textual IP, name and device id, written in that order.
 * The constructor needs a non-null address because it calls getHostAddress on it.
 */
package com.lge.media.musicflow.route.model.GroupInfo;

import java.net.InetAddress;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "master")
@Order(elements = { "ipAddr", "name", "device_id" })
public class Master {

	@Element(name = "ipAddr")
	public String address;

	@Element(name = "name")
	public String name;

	@Element(name = "device_id")
	public String deviceId;

	public Master(InetAddress address, String name, String deviceId) {
		this.address = address.getHostAddress();
		this.name = name;
		this.deviceId = deviceId;
	}
}
