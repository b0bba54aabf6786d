/*
 * Holds one feed string, which is set to empty so it starts non-null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRFeed extends IHRItem {
    public String feed;

    public IHRFeed() {
        this.feed = "";
    }
}
