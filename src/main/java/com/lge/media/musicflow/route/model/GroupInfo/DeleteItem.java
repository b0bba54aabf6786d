/*
 * One numbered removal entry. The id becomes an attribute and the address is stored in its textual
 * IP form, so the address passed in must not be null.
 */
package com.lge.media.musicflow.route.model.GroupInfo;

import java.net.InetAddress;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "item")
public class DeleteItem {

	@Attribute(name = "id")
	public int index;

	@Element(name = "ipAddr")
	public String address;

	public DeleteItem(int index, InetAddress address) {
		this.index = index;
		this.address = address.getHostAddress();
	}
}
