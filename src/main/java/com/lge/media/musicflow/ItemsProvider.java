/*
 * Contract for a source that returns a list of AudioItem entries.
 */
package com.lge.media.musicflow;

import com.lge.media.musicflow.common.AudioItem;

import java.util.List;

public interface ItemsProvider {

    List<AudioItem> getItems();
}
