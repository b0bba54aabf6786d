/*
 * Holds four alternative stream strings for a live station, each set to empty, so a stream that
 * was never assigned reads as empty rather than null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRStream extends IHRItem {

    public String shoutcast_stream;
    public String pls_stream;
    public String hls_stream;
    public String stw_stream;

    public IHRStream() {
        shoutcast_stream = "";
        pls_stream = "";
        hls_stream = "";
        stw_stream = "";
    }
}
