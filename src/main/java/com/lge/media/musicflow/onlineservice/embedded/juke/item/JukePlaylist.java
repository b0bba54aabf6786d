/*
 * Holds a playlist's metadata, links and list of JukeEntry objects, and round-trips all of them
 * through an Android Parcel. The thumbnail and 64x64 getters scan links lazily for a matching rel
 * and cache the first href. Entries are written with writeTypedList, so each JukeEntry, with the
 * track inside it, is flattened by its own writeToParcel and rebuilt by JukeEntry.CREATOR.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JukePlaylist extends JukeItem implements Parcelable {

    /**
     * Initialised here, before any constructor body runs, so the Parcel constructor can read
     * straight into it.
     */
    private ArrayList<JukeLink> links = new ArrayList<JukeLink>();

    private String id;
    private String name;
    private String description;
    private String visibility;
    /**
     * Timestamps are kept as strings; this class does no parsing of them.
     */
    private String createdAt;
    private String lastModified;
    private String thumbnailUrl;
    private String image64x64url;
    private ArrayList<JukeEntry> entries;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<JukeEntry> getEntries() {
        return entries;
    }

    public String getId() {
        return id;
    }

    /**
     * Same lazy scan as getThumbnailUrl below, but for rel catalog:image-64x64; a miss leaves the
     * field unset and the next call scans again.
     */
    public String getImage64x64url() {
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

    public String getLastModified() {
        return lastModified;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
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

    public String getVisibility() {
        return visibility;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * links already exists from its initialiser, so it is filled directly, while entries gets a
     * fresh list. The order is links, then eight strings from id to image64x64url, then entries,
     * and it must match writeToParcel exactly.
     */
    public JukePlaylist(Parcel source) {
        source.readTypedList(links, JukeLink.CREATOR);
        id = source.readString();
        name = source.readString();
        description = source.readString();
        visibility = source.readString();
        createdAt = source.readString();
        lastModified = source.readString();
        thumbnailUrl = source.readString();
        image64x64url = source.readString();
        entries = new ArrayList<>();
        source.readTypedList(entries, JukeEntry.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(links);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(visibility);
        dest.writeString(createdAt);
        dest.writeString(lastModified);
        dest.writeString(thumbnailUrl);
        dest.writeString(image64x64url);
        dest.writeTypedList(entries);
    }

    public static final Parcelable.Creator<JukePlaylist> CREATOR = new Parcelable.Creator<JukePlaylist>() {
        @Override
        public JukePlaylist createFromParcel(Parcel source) {
            return new JukePlaylist(source);
        }

        @Override
        public JukePlaylist[] newArray(int size) {
            return new JukePlaylist[size];
        }
    };
}
