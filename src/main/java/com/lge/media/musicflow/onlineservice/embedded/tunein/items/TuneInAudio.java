/*
 * Plain data holder for one TuneIn audio stream: URL, media and playlist types, bitrate,
 * reliability and a direct flag.
 */
package com.lge.media.musicflow.onlineservice.embedded.tunein.items;

public class TuneInAudio implements TuneInItem {
    public long bitrate;
    public boolean is_direct;
    public String media_type;
    public String playlist_type;
    public long reliability;
    public String url;

    public TuneInAudio() {
        this.reliability = 0L;
        this.bitrate = 0L;
        this.is_direct = false;
    }
}
