/*
 * Social links record whose three strings start empty, so an unset link reads as empty, not null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRSocial extends IHRItem {
    public String facebook;
    public String instagram;
    public String twitter;

    public IHRSocial() {
        this.twitter = "";
        this.instagram = "";
        this.facebook = "";
    }
}
