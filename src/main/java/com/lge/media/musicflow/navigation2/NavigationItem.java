/*
 * Plain holder for one menu row: icon and title resource ids, the menu id reported when the row is
 * tapped, and whether the row is drawn as selected.
 */
package com.lge.media.musicflow.navigation2;

public class NavigationItem {
    public NavigationItem(int iconRes, int titleRes, int itemId, boolean selected) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.itemId = itemId;
        this.selected = selected;
    }

    int iconRes;
    int titleRes;
    int itemId;
    boolean selected;

}
