package com.lge.media.musicflow.onlineservice.embedded.tunein.items;

/**
 * Base interface for parsed TuneIn items.
 */
public interface TuneInItem {
}
