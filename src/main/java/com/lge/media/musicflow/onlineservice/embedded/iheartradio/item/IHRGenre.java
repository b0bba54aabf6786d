/*
 * Genre record whose field initializers start name empty, id and sortIndex zero, and primary
 * false.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRGenre extends IHRItem {
    public int id = 0;
    public String name = "";
    public int sortIndex = 0;
    public boolean primary = false;
}
