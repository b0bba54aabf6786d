/*
 * Show record with an empty constructor, so every field starts null or zero. Here allepisodes and
 * fullepisodes are plain strings while episodeclips is an ArrayList of IHREpisode, unlike
 * IHRShowRestValue, where all three are IHREpisode arrays.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class IHRShow extends IHRItem {
    public String allepisodes;
    public int associationWeight;
    public String broadcaster;
    public int[] categories;
    public String description;
    public String email;
    public ArrayList<IHREpisode> episodeclips;
    public String fullepisodes;
    public int globalRank;
    public int id;
    public String imagePath;
    public String phone;
    public int score;
    public String slug;
    public String socialMediaInfo;
    public String subtitle;
    public String title;
    public String url;

    public IHRShow() {
    }
}
