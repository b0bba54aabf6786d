/*
 * Builds a popup menu of album and track actions anchored to a view and forwards each chosen
 * action to a RhapsodyCommon callback. The constructor only creates the empty PopupMenu.
 * createPopupWindow then inflates the full action menu and installs a click dispatcher. Next it
 * hides the entries that do not fit the given popup type and shows the menu. The callback supplies
 * the actual behaviour, so a fragment that implements RhapsodyCommon decides what each entry does.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService2;

public class RhapsodyPopupWindow {
    private PopupMenu mPopupMenu = null;
    private RhapsodyCommon mCallback = null;

    public RhapsodyPopupWindow(Context context, RhapsodyCommon callback, View view) {
        mCallback = callback;
        mPopupMenu = new PopupMenu(context, view);
    }

    /**
     * Each id must exist in the inflated menu: Menu.findItem returns null for an unknown id, and
     * setVisible would then throw a NullPointerException.
     */
    private void hideMenuItems(Menu menu, int... menuItemId) {
        for (int id : menuItemId) {
            menu.findItem(id).setVisible(false);
        }
    }

    /**
     * menuType is compared with the RhapsodyBaseFragment TYPE_POPUP_* constants; a value matching
     * none of them shows the whole inflated menu with nothing hidden.
     */
    public void createPopupWindow(int menuType) {
        Menu menu = mPopupMenu.getMenu();
        MenuInflater inflater = mPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.ab_rhapsody, menu);

        // The listener returns true only for the seven ids it forwards; any other item, such as
        // favorites or album and artist pages, returns false and triggers nothing here.
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.play:
                        mCallback.play();
                        return true;
                    case R.id.play_next:
                        mCallback.playInsert();
                        return true;
                    case R.id.add_to_now_playing_list:
                        mCallback.playAppend();
                        return true;
                    case R.id.add_to_playlist:
                        mCallback.addPlaylist();
                        return true;
                    case R.id.add_to_library:
                        mCallback.addLibrary();
                        return true;
                    case R.id.remove_from_playlist:
                        mCallback.removePlaylist();
                        return true;
                    case R.id.remove_from_library:
                        mCallback.removeLibrary();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        // Of the ids listed in this method, only play, play next, add to now playing list and
        // remove from library stay visible for library items.
        if (menuType == RhapsodyBaseFragment.TYPE_POPUP_LIBRARY) {
            hideMenuItems(menu,
                    R.id.add_to_playlist, R.id.add_to_favorite, R.id.add_to_tracks_you_love,
                    R.id.remove_from_favorite, R.id.remove_from_tracks_you_love,
                    R.id.remove_from_playlist, R.id.add_to_library, R.id.album_page, R.id.artist_page);
        } else if (menuType == RhapsodyBaseFragment.TYPE_POPUP_NORMAL_ALBUM) {
            // Normal albums and normal tracks hide the same set, leaving play, play next, add to
            // now playing list, add to playlist and add to library.
            hideMenuItems(menu,
                    R.id.add_to_favorite, R.id.add_to_tracks_you_love,
                    R.id.remove_from_favorite, R.id.remove_from_tracks_you_love,
                    R.id.remove_from_playlist, R.id.remove_from_library, R.id.album_page, R.id.artist_page);
        } else if (menuType == RhapsodyBaseFragment.TYPE_POPUP_NORMAL_TRACK) {
            hideMenuItems(menu,
                    R.id.add_to_favorite, R.id.add_to_tracks_you_love,
                    R.id.remove_from_favorite, R.id.remove_from_tracks_you_love,
                    R.id.remove_from_playlist, R.id.remove_from_library, R.id.album_page, R.id.artist_page);
        } else if (menuType == RhapsodyBaseFragment.TYPE_POPUP_PLAYLIST_ALBUM) {
            // For an album inside a playlist, remove from playlist is the only listed action left
            // visible.
            hideMenuItems(menu,
                    R.id.play, R.id.play_next, R.id.add_to_now_playing_list,
                    R.id.add_to_playlist,
                    R.id.add_to_favorite,
                    R.id.add_to_tracks_you_love,
                    R.id.remove_from_favorite,
                    R.id.remove_from_tracks_you_love,
                    R.id.add_to_library,
                    R.id.remove_from_library,
                    R.id.album_page, R.id.artist_page);
        } else if (menuType == RhapsodyBaseFragment.TYPE_POPUP_PLAYLIST_TRACK) {
            // While the playback service reports that it is playing, the three play actions are
            // hidden as well, so a playlist track then offers only add to library among the listed
            // ids.
            if (MediaBaseActivity.getMediaPlayService().isPlaying()) {
                hideMenuItems(menu,
                        R.id.play, R.id.play_next, R.id.add_to_now_playing_list);
            }

            hideMenuItems(menu,
                    R.id.add_to_playlist,
                    R.id.add_to_favorite,
                    R.id.add_to_tracks_you_love,
                    R.id.remove_from_favorite,
                    R.id.remove_from_tracks_you_love,
                    R.id.remove_from_playlist,
                    R.id.remove_from_library,
                    R.id.album_page, R.id.artist_page);
        }
        // Shown only after all hiding is done, so the popup opens with its final set of entries.
        mPopupMenu.show();
    }
}
