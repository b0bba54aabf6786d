/*
 * Category record that keeps its shows in an ArrayList; the empty constructor leaves shows null,
 * not an empty list.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class IHRCategory extends IHRItem {
    public int categoryId;
    public String description;
    public String name;
    public ArrayList<IHRShow> shows;

    public IHRCategory() {
    }
}
