/*
 * Holds a collection's name and links and round-trips them through an Android Parcel, writing the
 * name and then the links and reading them back in that same order.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JukeCollection extends JukeItem implements Parcelable {
    private String name;
    private ArrayList<JukeLink> links;

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates a fresh links list before readTypedList fills it, so a rebuilt collection has a
     * non-null list.
     */
    public JukeCollection(Parcel source) {
        name = source.readString();
        links = new ArrayList<>();
        source.readTypedList(links, JukeLink.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(links);
    }

    /**
     * Android rebuilds JukeCollection instances through this field.
     */
    public static final Creator<JukeCollection> CREATOR = new Creator<JukeCollection>() {
        @Override
        public JukeCollection createFromParcel(Parcel source) {
            return new JukeCollection(source);
        }

        @Override
        public JukeCollection[] newArray(int size) {
            return new JukeCollection[size];
        }
    };
}
