/*
 * Talk show record with no constructor, so fields start null or zero. Its episode arrays match
 * IHRShowRestValue, but here categories and globalRank are Object and broadcaster is a String.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRTalkShow extends IHRItem {
    public IHREpisode[] allepisodes;
    public Object associationWeight;
    public String broadcaster;
    public Object categories;
    public String description;
    public String email;
    public IHREpisode[] episodeclips;
    public IHREpisode[] fullepisodes;
    public Object globalRank;
    public int id;
    public String imagePath;
    public String phone;
    public float score;
    public String slug;
    public Object socialMediaInfo;
    public String subtitle;
    public String title;
    public String url;
}
