/*
 * A node in the served media tree that holds either a Container or an Item, with an optional
 * parent, id, item key and child list.
 */
package com.lge.media.musicflow.upnp;

import java.util.ArrayList;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class MediaNode {

	private MediaNode parent;
	private Container container;
	private Item item;
	private boolean isItem;
	private ArrayList<MediaNode> children;
	private String id, itemKey;
	
	/**
	 * The id constructors set no parent, and the parent constructors set no id or key.
	 */
	public MediaNode(String id, Container container) {
		this.id = id;
		this.container = container;
		itemKey = null;
		isItem = false;
	}

	public MediaNode(MediaNode parent, Container container) {
		this.parent = parent;
		this.container = container;
		isItem = false;
	}

	public Container getContainer() {
		return container;
	}
	
	/**
	 * The list is created on the first add, so getChildren returns null for a node that has no
	 * children.
	 */
	public void addChild(MediaNode child) {
		if(children == null) {
			children = new ArrayList<MediaNode>();
		}
		
		children.add(child);
	}
	
	public MediaNode(String id, Item item, String key) {
		this.id = id;
		this.item = item;
		this.itemKey = key;
		isItem = true;
	}
	
	public MediaNode(MediaNode parent, Item item) {
		this.parent = parent;
		this.item = item;
		isItem = true;
	}
	
	public Item getItem() {
		return item;
	}
	
	public String getItemKey() {
		// Null for container nodes and for items built without a key.
		if(this.isItem && this.itemKey != null) {
			return this.itemKey;
		}
		return null;
	}

	public boolean isItem() {
		return isItem;
	}

	public MediaNode getParent() {
		return parent;
	}
	
	public ArrayList<MediaNode> getChildren() {
		return children;
	}
}
