/*
 * Holds a radio station's name, links and two image URLs resolved lazily from those links; unlike
 * JukeGenre, it is not Parcelable.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

import java.util.ArrayList;

public class JukeRadio extends JukeItem implements Thumbnailable {
    private String name;
    private ArrayList<JukeLink> links;
    private String image64x64url;
    private String thumbnailUrl;

    /**
     * First looks for rel catalog:image-64x64, then falls back to catalog:image-128x128 if the
     * field is still null or empty, and caches whichever href it finds in image64x64url. Example:
     * a single 128x128 link with href D gives D on every call, with no further scans after the
     * first.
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

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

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
}
