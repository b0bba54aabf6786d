/*
 * Builds the "del" XML element listing speakers to remove by IP address. Simple XML writes num
 * first, then each item directly under del with no wrapper element.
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

@Root(name = "del")
@Order(elements = { "num", "item" })
public class Delete {

	@Element(name = "num")
	public int count = 0;

	@ElementList(inline = true)
	public ArrayList<DeleteItem> items;

	// Only speakers with an address get an entry, and the ids stay consecutive. For speakers A, B
	// and C where B's route has no address, the items get ids 1 and 2 and count ends at 2.
	public Delete(ArrayList<SpeakerInfo2> speakers,
			Map<UUID, MusicFlowRoute> routes) {
		this.items = new ArrayList<DeleteItem>();

		MusicFlowRoute route;
		InetAddress address;

		for (SpeakerInfo2 speaker : speakers) {
			route = routes.get(speaker.deviceUuid);

			address = route.getAddress();

			if (address != null) {
				items.add(new DeleteItem(++count, address));
			}
		}
	}
}
