/*
 * Serializable holder for a single publisher_id string, which starts empty rather than null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRAdswizz extends IHRItem {
    public String publisher_id;

    public IHRAdswizz() {
        publisher_id = "";
    }
}
