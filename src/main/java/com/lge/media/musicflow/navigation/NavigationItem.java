package com.lge.media.musicflow.navigation;

/**
 * One row of the music-source dialog: its title, icon resource and the menu id it stands for.
 */
public class NavigationItem {
    private String title;
    private int icon;
    private int id;

    public NavigationItem(String title, int icon, int id) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }
}
