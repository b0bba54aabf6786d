/*
 * Holds one track's catalog fields and its list of links, and carries them across Android Parcels.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two
 * must change together. The two image getters fall back to scanning the links for a matching rel
 * and store the found href in the field, so a later parcel write carries it. The sample-play URL
 * is looked up in the links on every call and never stored.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

import java.util.ArrayList;
import java.util.Iterator;

public class JukeTrack extends JukeItem implements Parcelable, Thumbnailable {

    private String id;
    private ArrayList<JukeLink> links;

    /* element data*/
    private String name; //title of track
    private String artistName;
    private String albumName;
    private int lengthInSeconds;
    private String genre;
    private String label;
    private String releaseYear;
    private String thumbnailUrl;    //256*256
    private String image64x64url;

    /**
     * Reads must follow writeToParcel field for field; a missing or reordered read shifts every
     * later value. links is created empty before readTypedList fills it.
     */
    public JukeTrack(Parcel in) {
        id = in.readString();
        links = new ArrayList<>();
        in.readTypedList(links, JukeLink.CREATOR);
        name = in.readString();
        artistName = in.readString();
        albumName = in.readString();
        lengthInSeconds = in.readInt();
        genre = in.readString();
        label = in.readString();
        releaseYear = in.readString();
        thumbnailUrl = in.readString();
        image64x64url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getGenre() {
        return genre;
    }

    public String getId() {
        return id;
    }

    public String getImage64x64url() {
        // Null and empty both count as unset. If no link has rel "catalog:image-64x64", the field
        // keeps its old value, that value is returned, and the scan runs again on the next call.
        if(image64x64url == null || "".equals(image64x64url)) {
            for (Iterator<JukeLink> iterator = links.iterator(); iterator.hasNext();) {
                JukeLink link = iterator.next();
                if("catalog:image-64x64".equals(link.getRel())) {
                    image64x64url = link.getHref();
                    break;
                }
            }
        }
        return image64x64url;
    }

    public String getLabel() {
        return label;
    }

    public int getLengthInSeconds() {
        return lengthInSeconds;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the href of the first link whose rel is "play:track-sample", or an empty string when
     * no link matches.
     */
    public String getPlayTrackUrl() {
        String href = "";
        for (Iterator<JukeLink> iterator = links.iterator(); iterator.hasNext();) {
            JukeLink link = iterator.next();
            if("play:track-sample".equals(link.getRel())) {
                href = link.getHref();
                break;
            }
        }
        return href;
    }

    public String getReleaseYear() {
        return releaseYear;
    }

    @Override
    public String getThumbnailUrl() {
        // Same fallback as getImage64x64url, but for the "catalog:image-256x256" link; the first
        // match wins and is stored in thumbnailUrl.
        if(thumbnailUrl == null || "".equals(thumbnailUrl)) {
            for (Iterator<JukeLink> iterator = links.iterator(); iterator.hasNext();) {
                JukeLink link = iterator.next();
                if("catalog:image-256x256".equals(link.getRel())) {
                    thumbnailUrl = link.getHref();
                    break;
                }
            }
        }
        return thumbnailUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the image fields as currently held, so they include any href a getter stored
        // earlier.
        dest.writeString(id);
        dest.writeTypedList(links);
        dest.writeString(name);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeInt(lengthInSeconds);
        dest.writeString(genre);
        dest.writeString(label);
        dest.writeString(releaseYear);
        dest.writeString(thumbnailUrl);
        dest.writeString(image64x64url);
    }


    /**
     * Parcel uses this to rebuild tracks, including arrays of them through newArray.
     */
    public static final Creator<JukeTrack> CREATOR = new Creator<JukeTrack>() {
        @Override
        public JukeTrack createFromParcel(Parcel in) {
            return new JukeTrack(in);
        }

        @Override
        public JukeTrack[] newArray(int size) {
            return new JukeTrack[size];
        }
    };
}
