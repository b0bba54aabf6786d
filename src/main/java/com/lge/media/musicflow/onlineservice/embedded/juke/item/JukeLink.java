/*
 * Pairs an href with a rel, the relation name other items match when searching their link lists,
 * and parcels them as href then rel.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

public class JukeLink extends JukeItem implements Parcelable {
    private String href;
    private String rel;

    public String getHref() {
        return href;
    }

    public String getRel() {
        return rel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JukeLink(Parcel source) {
        href = source.readString();
        rel = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(href);
        dest.writeString(rel);
    }

    /**
     * Passed to readTypedList by the classes that hold JukeLink lists, so each list element is
     * rebuilt through this factory.
     */
    public static final Parcelable.Creator<JukeLink> CREATOR = new Parcelable.Creator<JukeLink>() {
        @Override
        public JukeLink createFromParcel(Parcel source) {
            return new JukeLink(source);
        }

        @Override
        public JukeLink[] newArray(int size) {
            return new JukeLink[size];
        }
    };
}
