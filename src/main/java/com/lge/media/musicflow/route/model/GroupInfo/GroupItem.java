/*
 * One "gr" group entry that bundles a group id, a color, the master, the slaves and the deletions,
 * written in that fixed order. groupIndex defaults to 1 and is written as the id attribute.
 */
package com.lge.media.musicflow.route.model.GroupInfo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "gr")
@Order(elements = { "groupid", "grcol", "master", "slave", "del" })
public class GroupItem {

	@Attribute(name = "id")
	public int groupIndex = 1;

	@Element(name = "groupid")
	public String groupId;

	@Element(name = "grcol")
	public int groupColor;

	@Element
	public Master master;

	@Element
	public Slave slave;

	@Element
	public Delete del;

}
