/*
 * Root "envelope" that holds a group count followed by the group entries inline. The list starts
 * empty, and groupCount is set apart from the list with a default of 1.
 */
package com.lge.media.musicflow.route.model.GroupInfo;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "envelope")
@Order(elements = { "grnum", "gr" })
public class GroupSet {

    @Element(name = "grnum")
    public int groupCount = 1;

    @ElementList(inline = true)
    public ArrayList<GroupItem> gr;

    public GroupSet() {
        this.gr = new ArrayList<GroupItem>();
    }
}
