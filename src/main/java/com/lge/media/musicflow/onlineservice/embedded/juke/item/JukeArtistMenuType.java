/*
 * Plain holder for one menu entry tied to an artist: artist id, order, rel and title. The fields
 * are package-private; rel has a getter but, unlike the other three, no setter.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

public class JukeArtistMenuType extends JukeItem {
    String artistId;
    int order;
    String rel;
    String title;

    public String getArtistId() {
        return artistId;
    }

    public int getOrder() {
        return order;
    }

    public String getRel() {
        return rel;
    }

    public String getTitle() {
        return title;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
