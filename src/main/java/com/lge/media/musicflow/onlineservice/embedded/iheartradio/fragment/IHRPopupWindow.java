/*
 * Wraps a support PopupMenu anchored to one view. createPopupWindow inflates the ab_ihr menu and
 * routes its add-favorite, remove-favorite and remove-station items to the matching IHRCommon
 * callback. It then hides items according to the type constant and shows the popup.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.R;

/**
 * Popup menu with favorite and station actions for a list item.
 */

public class IHRPopupWindow {
    public static final int TYPE_POPUP_FAVORITE = 0;
    public static final int TYPE_POPUP_NO_FAVORITE = 1;
    public static final int TYPE_POPUP_ONLY_DEL_FAVORITE = 2;

    private PopupMenu mPopupMenu;
    private IHRCommon mCallback = null;

    public IHRPopupWindow(Context context, IHRCommon callback, View anchorView) {
        mCallback = callback;

        mPopupMenu = new PopupMenu(context, anchorView);
    }

    /**
     * Inflation adds items to the existing menu, so calling this twice on the same instance would
     * list each item twice.
     */
    public void createPopupWindow(int type) {
        Menu menu = mPopupMenu.getMenu();
        mPopupMenu.getMenuInflater().inflate(R.menu.ab_ihr, menu);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_favorite:
                        mCallback.addToFavorite();
                        return true;
                    case R.id.remove_from_favorite:
                        mCallback.removeFromFavorite();
                        return true;
                    case R.id.remove_station:
                        mCallback.removeStation();
                        return true;
                }
                // Items with other ids return false, leaving the click unhandled by this listener.
                return false;
            }
        });

        // FAVORITE hides "add", NO_FAVORITE hides "remove from favorite", and ONLY_DEL_FAVORITE
        // hides both "add" and "remove station". Any other type value leaves every item visible.
        if (type == TYPE_POPUP_FAVORITE) {
            MenuItem item = menu.findItem(R.id.add_to_favorite);
            item.setVisible(false);
        } else if (type == TYPE_POPUP_NO_FAVORITE) {
            MenuItem item = menu.findItem(R.id.remove_from_favorite);
            item.setVisible(false);
        } else if (type == TYPE_POPUP_ONLY_DEL_FAVORITE) {
            menu.findItem(R.id.add_to_favorite).setVisible(false);
            MenuItem item = menu.findItem(R.id.remove_station);
            item.setVisible(false);
        }
        mPopupMenu.show();
    }
}
