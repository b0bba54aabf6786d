/*
 * One numbered slave entry with the speaker's textual IP and its model. The model is optional, so
 * a null model is left out of the XML.
 */
package com.lge.media.musicflow.route.model.GroupInfo;

import java.net.InetAddress;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "item")
public class SlaveItem {

	@Attribute(name = "id")
	public int index;

	@Element(name = "ipAddr")
	public String address;

	@Element(required = false)
	public String model;

	public SlaveItem(int index, InetAddress address, String model) {
		this.index = index;
		this.address = address.getHostAddress();
		this.model = model;
	}
}
