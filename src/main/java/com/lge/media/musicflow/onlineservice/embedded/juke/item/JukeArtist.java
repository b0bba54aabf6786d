/*
 * Holds an artist's name, id and links and flattens them to and from an Android Parcel in the
 * order name, id, links; the constructor and writeToParcel must keep that order in step.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JukeArtist extends JukeItem implements Parcelable{

    private String name;
    private String id;
    private ArrayList<JukeLink> links;

    public String getId() {
        return id;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public void setId(String id) {
        this.id = id;
    }

    /**
     * Starts links as a fresh empty list so readTypedList can fill it with JukeLink objects built
     * by JukeLink.CREATOR.
     */
    public JukeArtist(Parcel source) {
        name = source.readString();
        id = source.readString();
        links = new ArrayList<>();
        source.readTypedList(links, JukeLink.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeTypedList(links);
    }

    public static final Creator<JukeArtist> CREATOR = new Creator<JukeArtist>() {
        @Override
        public JukeArtist createFromParcel(Parcel source) {
            return new JukeArtist(source);
        }

        @Override
        public JukeArtist[] newArray(int size) {
            return new JukeArtist[size];
        }
    };
}
