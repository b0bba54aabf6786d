/*
 * Plain data holder for one TuneIn outline entry with text, image, ids and stream details, and no
 * children. Numeric fields start at zero, is_preset at false, and every string at null.
 */
package com.lge.media.musicflow.onlineservice.embedded.tunein.items;

public class TuneInChildrenItem implements TuneInItem {
    public long bitrate;
    public String current_track;
    public String formats;
    public String guide_id;
    public String URL;
    public String genre_id;
    public String image;
    public String key;
    public boolean is_preset;
    public String item;
    public String now_playing_id;
    public String preset_id;
    public long reliability;
    public String show_id;
    public String subtext;
    public String text;
    public String type;

    public TuneInChildrenItem() {
        this.bitrate = 0L;
        this.reliability = 0L;
        this.is_preset = false;
    }
}
