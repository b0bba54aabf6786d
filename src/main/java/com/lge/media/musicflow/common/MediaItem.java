package com.lge.media.musicflow.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Base of the list models: a media id, a title and the selection flag of the multi-select mode.
 * Only the id and the title are parcelled; subclasses write their own fields after them.
 */
public abstract class MediaItem implements Parcelable {
    protected long mediaId = -1;
    protected String title = "";
    private boolean selected = false;

    protected MediaItem() {
    }

    protected MediaItem(long mediaId, String title) {
        this.mediaId = mediaId;
        this.title = title;
    }

    protected MediaItem(Parcel in) {
        this.mediaId = in.readLong();
        this.title = in.readString();
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggleSelected() {
        this.selected = !this.selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mediaId);
        dest.writeString(this.title);
    }

    /**
     * A container item (album, genre...) whose tracks are played or queued as one list.
     */
    public interface HasItems {
        List<AudioItem> getItems();
    }
}
