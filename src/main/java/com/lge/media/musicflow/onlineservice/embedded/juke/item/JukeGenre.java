/*
 * Holds a genre's name, links and two image URLs, and round-trips them through an Android Parcel
 * in the order name, links, 64x64 URL, thumbnail URL. Both image getters fill their cached field
 * lazily from links and keep the result, so a URL they resolve is also what writeToParcel carries.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

import java.util.ArrayList;

public class JukeGenre extends JukeItem implements Parcelable, Thumbnailable {
    private ArrayList<JukeLink> links;
    private String name;
    private String image64x64url;
    private String thumbnailUrl;

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    /**
     * Looks only for rel catalog:image-256x256 and stores the first match.
     */
    @Override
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order here must mirror writeToParcel.
     */
    public JukeGenre(Parcel source) {
        name = source.readString();
        links = new ArrayList<>();
        source.readTypedList(links, JukeLink.CREATOR);
        image64x64url = source.readString();
        thumbnailUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(links);
        dest.writeString(image64x64url);
        dest.writeString(thumbnailUrl);
    }

    public static final Parcelable.Creator<JukeGenre> CREATOR = new Parcelable.Creator<JukeGenre>() {
        @Override
        public JukeGenre createFromParcel(Parcel source) {
            return new JukeGenre(source);
        }

        @Override
        public JukeGenre[] newArray(int size) {
            return new JukeGenre[size];
        }
    };

    /**
     * Two passes: first the 64x64 link, then, only if that left the field null or empty, the
     * 128x128 link. Example: links [{rel catalog:image-128x128, href C}] give C, which stays in
     * image64x64url, so later calls and the parcel return C even though it is the larger image.
     * links must be non-null.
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

        if (image64x64url == null || "".equals(image64x64url)) {
            for (JukeLink link : links) {
                if ("catalog:image-128x128".equals(link.getRel())) {
                    image64x64url = link.getHref();
                    break;
                }
            }
        }

        return image64x64url;
    }

    public void setName(String name) {
        this.name = name;
    }
}
