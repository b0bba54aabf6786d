/*
 * Represents one positioned entry with a name, links, a nested JukeTrack and a lazily found
 * 128x128 image URL, and round-trips through an Android Parcel. The track is written with
 * writeParcelable and read back with JukeTrack's class loader, so it travels as its own Parcelable
 * inside the entry.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JukeEntry extends JukeItem implements Parcelable {

    /**
     * Package-private, unlike the other fields, so classes in this package can reach it directly.
     */
    ArrayList<JukeLink> links;
    private String name;
    private int position;
    private JukeTrack track;
    private String image128x128url;

    /**
     * Scans links while the cache is null or empty and keeps the first href whose rel is
     * catalog:image-128x128; with no match it rescans on every call. links must be non-null.
     */
    public String getImage128x128url() {
        if (image128x128url == null || "".equals(image128x128url)) {
            for (JukeLink link : links) {
                if ("catalog:image-128x128".equals(link.getRel())) {
                    image128x128url = link.getHref();
                    break;
                }
            }
        }

        return image128x128url;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public JukeTrack getTrack() {
        return track;
    }

    public void setTrack(JukeTrack track) {
        this.track = track;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JukeEntry(Parcel parcel) {
        links = new ArrayList<>();
        parcel.readTypedList(links, JukeLink.CREATOR);
        name = parcel.readString();
        position= parcel.readInt();
        image128x128url = parcel.readString();
        // Comes last to match writeToParcel; the class loader lets Android find JukeTrack when
        // unpacking the nested object.
        track = parcel.readParcelable(JukeTrack.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(links);
        dest.writeString(name);
        dest.writeInt(position);
        dest.writeString(image128x128url);
        dest.writeParcelable(track, flags);
    }

    public static final Creator<JukeEntry> CREATOR = new Creator<JukeEntry>() {
        @Override
        public JukeEntry createFromParcel(Parcel source) {
            return new JukeEntry(source);
        }

        @Override
        public JukeEntry[] newArray(int size) {
            return new JukeEntry[size];
        }
    };
}
