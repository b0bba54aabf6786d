/*
 * Show record built from a title: the constructor stores the given title, sets the other strings
 * and the three Object fields to empty strings and the numbers to zero, and leaves the three
 * episode arrays and categories null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRShowRestValue extends IHRItem {
    public IHREpisode[] allepisodes;
    public Object associationWeight;
    public Object broadcaster;
    public int[] categories;
    public String description;
    public String email;
    public IHREpisode[] episodeclips;
    public IHREpisode[] fullepisodes;
    public int globalRank;
    public int id;
    public String imagePath;
    public String phone;
    public float score;
    public String slug;
    public Object socialMediaInfo;
    public String subtitle;
    public String title;
    public String url;

    /**
     * title is stored as given with no check, so passing null leaves title null while every other
     * string is empty.
     */
    public IHRShowRestValue(String title) {
        this.id = 0;
        this.title = title;
        this.subtitle = "";
        this.description = "";
        this.url = "";
        this.imagePath = "";
        this.slug = "";
        this.email = "";
        this.phone = "";
        this.globalRank = 0;
        // associationWeight, broadcaster and socialMediaInfo are declared Object; they start as
        // String instances, so check with instanceof before casting them to any other type.
        this.associationWeight = "";
        this.broadcaster = "";
        this.score = 0;
        this.socialMediaInfo = "";
        this.allepisodes = null;
        this.fullepisodes = null;
        this.episodeclips = null;
        this.categories = null;
    }
}
