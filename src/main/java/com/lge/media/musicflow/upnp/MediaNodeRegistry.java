/*
 * Keeps a process-wide static map from object id to MediaNode that MusicContentDirectory looks up
 * by id. The map is seeded with a root container under id 0.
 */
package com.lge.media.musicflow.upnp;

import java.util.HashMap;

import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

public class MediaNodeRegistry {

	/**
	 * Declared before root so the map exists when createRoot puts the root into it during static
	 * initialization.
	 */
	private static HashMap<String, MediaNode> nodes = new HashMap<String, MediaNode>();
	private static MediaNode root = createRoot();
	
	protected static MediaNode createRoot() {
		final Container rootContainer = new Container();
		rootContainer.setId("0");
		rootContainer.setParentID("-1");
		rootContainer.setTitle("Music Flow Media Server root directory");
		rootContainer.setCreator("Example Vendor");
		rootContainer.setRestricted(true);
		rootContainer.setSearchable(true);
		rootContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
		rootContainer.setChildCount(0);
		
		final MediaNode root = new MediaNode("0", rootContainer);
		nodes.put("0", root);
		return root;
	}
	
	public static MediaNode find(String id) {
		if(nodes.containsKey(id)) {
			return nodes.get(id);
		}
		return null;
	}
	
	/**
	 * A repeated id replaces the earlier node.
	 */
	public static void register(String id, MediaNode node) {
		nodes.put(id, node);
	}
	
	public static MediaNode getRoot() {
		return root;
	}
	
	public static boolean contains(String id) {
		return nodes.containsKey(id);
	}

	/**
	 * Puts the same root object back under id 0, for example after clear, which removes it along
	 * with everything else.
	 */
	public static void restoreRoot() {
		nodes.put("0", root);
	}

	public static void clear() {
		nodes.clear();
	}
}
