/*
 * Builds the "slave" element: a count followed by inline numbered items, each holding a speaker's
 * IP and model.
 */
package com.lge.media.musicflow.route.model.GroupInfo;

import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.speaker.SpeakerInfo2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "slave")
@Order(elements = { "num", "item" })
public class Slave {

	@Element(name = "num")
	public int count;

	@ElementList(inline = true)
	public ArrayList<SlaveItem> items;

	// Reserves room for count items but adds none. count is written as given, whatever items later
	// holds.
	public Slave(int count) {
		this.count = count;
		this.items = new ArrayList<SlaveItem>(count);
	}

	// Keeps only checked speakers that have a route with an address, numbering them from 1. With
	// checked A, unchecked B and checked C, A gets id 1, C gets id 2 and count is 2.
	public Slave(ArrayList<SpeakerInfo2> slaves, Map<UUID, MusicFlowRoute> routes) {
		this.count = 0;
		this.items = new ArrayList<SlaveItem>();

		MusicFlowRoute route;
		InetAddress address;

		for (SpeakerInfo2 speaker : slaves) {
			if (!speaker.checked)
				continue;

			route = routes.get(speaker.deviceUuid);

			if (route != null) {
				address = route.getAddress();

				if (address != null) {
					items.add(new SlaveItem(++count, address, route
							.getModelName()));
				}
			}
		}
	}
}
