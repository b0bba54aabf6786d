/*
 * Holds the same fields as TuneInChildrenItem plus a children list, so a parent outline entry can
 * carry its child entries. The constructor starts children as an empty ArrayList rather than null,
 * numeric fields at zero and is_preset at false, while every string starts null.
 */
package com.lge.media.musicflow.onlineservice.embedded.tunein.items;

import java.util.ArrayList;
import java.util.List;

public class TuneInParentItem implements TuneInItem {
    public long bitrate;
    public List<TuneInChildrenItem> children;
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

    public TuneInParentItem() {
        this.children = new ArrayList<>();
        this.bitrate = 0L;
        this.reliability = 0L;
        this.is_preset = false;
    }
}
