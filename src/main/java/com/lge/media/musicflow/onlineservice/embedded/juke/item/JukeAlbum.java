/*
 * Holds one album's catalog data, including its links and tracks, and can be flattened into an
 * Android Parcel and rebuilt from one. The two image getters resolve a URL lazily: when the cached
 * field is null or empty they scan links for a matching rel and store the first match, so later
 * calls return it without scanning. writeToParcel and the Parcel constructor must handle fields in
 * the same order, and the nested lists are rebuilt through the CREATOR fields of JukeLink and
 * JukeTrack.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

import java.util.ArrayList;

public class JukeAlbum extends JukeItem implements Parcelable, Thumbnailable {
    private String id;
    private ArrayList<JukeLink> links;
    private String name;
    private String releaseYear;
    private int lengthInSeconds;
    private ArrayList<JukeTrack> tracks;
    private int trackCount;
    private String genre;
    private String artistName;
    private String label;
    private String thumbnailUrl;
    /**
     * Cached 64x64 image URL, filled on demand by getImage64x64Url and carried through the parcel
     * like the other fields.
     */
    private String image64x64url;

    public String getArtistName() {
        return artistName;
    }

    public String getGenre() {
        return genre;
    }

    public String getId() {
        return id;
    }

    /**
     * Needs links to be non-null, since the loop iterates it. Example: with links [{rel
     * catalog:image-256x256, href A}, {rel catalog:image-64x64, href B}] the call returns B and
     * keeps it; if no link matches, the field stays null or empty and each later call scans again.
     */
    public String getImage64x64Url() {
        if (image64x64url == null || "".equals(image64x64url)) {
            for (JukeLink link : links) {
                if ("catalog:image-64x64".equals(link.getRel())) {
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

    public String getReleaseYear() {
        return releaseYear;
    }

    @Override
    public String getThumbnailUrl() {
        // Same lazy lookup as getImage64x64Url, but matching rel catalog:image-256x256 only.
        if (thumbnailUrl == null || "".equals(thumbnailUrl)) {
            for (JukeLink link : links) {
                if ("catalog:image-256x256".equals(link.getRel())) {
                    thumbnailUrl = link.getHref();
                    break;
                }
            }
        }

        return thumbnailUrl;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public ArrayList<JukeTrack> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<JukeTrack> tracks) {
        this.tracks = tracks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch would make later
     * reads pick up another field's data. Both lists start empty so readTypedList can fill them.
     */
    public JukeAlbum(Parcel source) {
        id = source.readString();
        links = new ArrayList<>();
        source.readTypedList(links, JukeLink.CREATOR);
        name = source.readString();
        releaseYear = source.readString();
        lengthInSeconds = source.readInt();
        tracks = new ArrayList<>();
        source.readTypedList(tracks, JukeTrack.CREATOR);
        trackCount = source.readInt();
        genre = source.readString();
        artistName = source.readString();
        label = source.readString();
        thumbnailUrl = source.readString();
        image64x64url = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeTypedList(links);
        dest.writeString(name);
        dest.writeString(releaseYear);
        dest.writeInt(lengthInSeconds);
        dest.writeTypedList(tracks);
        dest.writeInt(trackCount);
        dest.writeString(genre);
        dest.writeString(artistName);
        dest.writeString(label);
        dest.writeString(thumbnailUrl);
        dest.writeString(image64x64url);
    }

    /**
     * Android looks up this public static field to rebuild JukeAlbum instances from a Parcel.
     */
    public static final Parcelable.Creator<JukeAlbum> CREATOR = new Parcelable.Creator<JukeAlbum>() {
        @Override
        public JukeAlbum createFromParcel(Parcel source) {
            return new JukeAlbum(source);
        }

        @Override
        public JukeAlbum[] newArray(int size) {
            return new JukeAlbum[size];
        }
    };
}
