/*
 * Contract for screens that act on a Rhapsody track list: three play modes, adding or removing it
 * from a playlist or the library, and setting or reading the list.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public interface RhapsodyCommon {
	void play();
	void playInsert();
	void playAppend();

	void addPlaylist();
	void removePlaylist();
	void addLibrary();
	void removeLibrary();

	void setTrackList(ArrayList<RhapsodyTrack> arrayList);
	ArrayList<RhapsodyTrack> getTrackList();

}
