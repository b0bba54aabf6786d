/*
 * Builds the overflow popup menu for a catalog item. It shows a subset of one shared menu
 * resource, chosen by the popup type, and translates the chosen item into one of the MENU_ codes
 * for a single click listener. Callers construct it with the fragment, anchor view, type and the
 * item's links, then call createPopupWindow, which inflates the menu, shows it for known types and
 * installs the click handler. The go-to-artist and go-to-album entries appear only when the links
 * contain a matching catalog relation, or when there are no links at all. The token and favorite
 * process objects created here are used by subclasses that query the service.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.popup;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeFavoriteProcess;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeTokenProcess;

import java.util.ArrayList;

public class JukePopupWindow {
    /**
     * Codes handed to OnPopupMenuClickListener. They are separate from the menu resource IDs, and
     * the mapping is done in the click handler inside createPopupWindow.
     */
    public static final int MENU_GO_TO_ARTIST = 1;
    public static final int MENU_GO_TO_ALBUM = 2;
    public static final int MENU_PLAY_ALBUM = 3;
    public static final int MENU_ADD_TO_PLAYLIST = 4;
    public static final int MENU_ADD_TO_MY_MUSIC = 5;
    public static final int MENU_PLAY_PLAYLIST = 6;
    public static final int MENU_REMOVE_FROM_MY_MUSIC = 7;
    public static final int MENU_PLAY = 8;
    public static final int MENU_PLAY_NEXT = 9;
    public static final int MENU_ADD_TO_QUEUE = 10;
    public static final int MENU_RENAME_PLAYLIST = 11;
    public static final int MENU_REMOVE_PLAYLIST = 12;
    public static final int MENU_REMOVE_FROM_PLAYLIST = 13;

    /**
     * Selects the entry set in createPopupWindow. A value outside 1 to 12 hits the default case,
     * so the menu is inflated but never shown.
     */
    public static final int TYPE_BY_ALBUM = 1;
    public static final int TYPE_BY_TRACK = 2;
    public static final int TYPE_BY_ALBUM_TRACK = 3;
    public static final int TYPE_BY_PLAYLIST = 4;
    public static final int TYPE_BY_PLAYLIST_TRACK = 5;
    public static final int TYPE_BY_ARTIST_ALBUM = 6;
    public static final int TYPE_BY_ARTIST_TRACK = 7;
    public static final int TYPE_BY_MY_MUSIC_ALBUM_LIST = 8;
    public static final int TYPE_BY_MY_MUSIC_TRACK_LIST = 9;
    public static final int TYPE_BY_MY_PLAYLIST = 10;
    public static final int TYPE_BY_MY_PLAYLIST_TRACK = 11;
    public static final int TYPE_BY_MY_MUSIC_ALBUM_TRACK = 12;

    protected EmbeddedBaseFragment mFragment;
    protected View mView;
    protected PopupMenu mPopupMenu;
    protected int mPopupType;
    /**
     * May be null. In that case both go-to checks report true, so those entries are shown whenever
     * the type allows them.
     */
    protected ArrayList<JukeLink> mLinks;
    protected JukeTokenProcess mTokenProcess;
    protected JukeFavoriteProcess mFavoriteProcess;

    /**
     * Only one listener is held at a time. It is read when a click happens, not when the menu is
     * built.
     */
    OnPopupMenuClickListener mOnMenuItemClickListener;

    public JukePopupWindow(EmbeddedBaseFragment fragment, View v, int type, ArrayList<JukeLink> links) {
        mFragment = fragment;
        mView = v;
        mPopupType = type;
        mLinks = links;

        // The token process comes from a shared getInstance, while each popup gets its own
        // favorite process. Both take the fragment's activity at construction time.
        mTokenProcess = JukeTokenProcess.getInstance(fragment.getActivity());
        mFavoriteProcess = new JukeFavoriteProcess(fragment.getActivity());
    }

    /**
     * Scans until a link's rel equals "catalog:album". The loop index equals the list size only
     * when nothing matched. For example, 3 links with none matching leave i at 3, so the method
     * returns false.
     */
    private boolean isGoToAlbumValid() {
        if (mLinks == null) return true;

        int i = 0;
        for (; i < mLinks.size(); i++) {
            if (mLinks.get(i).getRel().equals("catalog:album")) {
                break;
            }
        }

        return i != mLinks.size();
    }

    /**
     * Same scan as isGoToAlbumValid, looking for "catalog:artist" instead.
     */
    private boolean isGoToArtistValid() {
        if (mLinks == null) return true;

        int i = 0;
        for (; i < mLinks.size(); i++) {
            if (mLinks.get(i).getRel().equals("catalog:artist")) {
                break;
            }
        }

        return i != mLinks.size();
    }

    /**
     * mPopupMenu is null until this runs, so subclass callbacks that edit the menu rely on it
     * having been called first. Each call builds a fresh menu.
     */
    public void createPopupWindow() {
        mPopupMenu = new PopupMenu(mFragment.getActivity(), mView);
        // Each case below only turns items on. Items a case does not touch keep the visibility the
        // menu resource gives them.
        mPopupMenu.getMenuInflater().inflate(R.menu.ab_juke, mPopupMenu.getMenu());

        switch (mPopupType) {
            // For types that offer both add and remove, the remove entry is made visible before
            // show() and hidden right after it. The open menu therefore offers add only, and
            // JukeAlbumListPopupWindow may later turn remove on and add off once its favorites
            // check passes.
            case TYPE_BY_ALBUM:
                mPopupMenu.getMenu().findItem(R.id.play_album).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }

                mPopupMenu.show();
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(false);
                break;
            // Plain tracks and playlist tracks share one entry set, including both go-to entries.
            case TYPE_BY_TRACK:
            case TYPE_BY_PLAYLIST_TRACK:
                mPopupMenu.getMenu().findItem(R.id.play).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.play_next).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }
                if (isGoToAlbumValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_album).setVisible(true);
                }

                mPopupMenu.show();
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(false);
                break;
            // Same as a plain track except that there is no go-to-album entry.
            case TYPE_BY_ALBUM_TRACK:
                mPopupMenu.getMenu().findItem(R.id.play).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.play_next).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }

                mPopupMenu.show();
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(false);
                break;
            // Has no go-to-artist or go-to-album entry.
            case TYPE_BY_ARTIST_ALBUM:
                mPopupMenu.getMenu().findItem(R.id.play_album).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);

                mPopupMenu.show();
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(false);
                break;
            // Offers go-to-album but not go-to-artist.
            case TYPE_BY_ARTIST_TRACK:
                mPopupMenu.getMenu().findItem(R.id.play).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.play_next).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToAlbumValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_album).setVisible(true);
                }

                mPopupMenu.show();
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(false);
                break;
            // Only play and add-to-playlist, with no My Music toggle.
            case TYPE_BY_PLAYLIST:
                mPopupMenu.getMenu().findItem(R.id.play_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);

                mPopupMenu.show();
                break;
            // The item is already in My Music, so only remove is offered and it stays visible
            // after show(). JukeAlbumListPopupWindow skips its favorites request for this type.
            case TYPE_BY_MY_MUSIC_ALBUM_LIST:
                mPopupMenu.getMenu().findItem(R.id.play_album).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }

                mPopupMenu.show();
                break;
            // Like the My Music album list: remove only, and it stays visible, with both go-to
            // entries when the links allow them.
            case TYPE_BY_MY_MUSIC_TRACK_LIST:
                mPopupMenu.getMenu().findItem(R.id.play).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.play_next).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }
                if (isGoToAlbumValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_album).setVisible(true);
                }
                mPopupMenu.show();
                break;
            // The play-playlist entry gets a different title here, and the user's own playlists
            // can also be renamed or deleted.
            case TYPE_BY_MY_PLAYLIST:
                mPopupMenu.getMenu().findItem(R.id.play_playlist).setTitle(R.string.juke_play_playlist);
                mPopupMenu.getMenu().findItem(R.id.play_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.rename_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_playlist).setVisible(true);
                mPopupMenu.show();
                break;
            // Offers removal from the playlist and the My Music toggle. As with catalog tracks,
            // the My Music remove entry is hidden once the menu is shown.
            case TYPE_BY_MY_PLAYLIST_TRACK:
                mPopupMenu.getMenu().findItem(R.id.play).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.play_next).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }
                if (isGoToAlbumValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_album).setVisible(true);
                }
                mPopupMenu.show();
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(false);
                break;
            // Same entry set as the My Music track list.
            case TYPE_BY_MY_MUSIC_ALBUM_TRACK:
                mPopupMenu.getMenu().findItem(R.id.play).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.play_next).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_queue).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(true);
                mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                if (isGoToArtistValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_artist).setVisible(true);
                }
                if (isGoToAlbumValid()) {
                    mPopupMenu.getMenu().findItem(R.id.go_to_album).setVisible(true);
                }
                mPopupMenu.show();
                break;
            default:
                break;
        }

        // Installed after show(), but before any tap can reach it. For an unknown type it is
        // installed on a menu that is never shown.
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no listener, every click returns false and is left to the menu's default
                // handling.
                if (mOnMenuItemClickListener!= null) {
                    // -1 marks an item ID with no MENU_ code. Such clicks return false and are not
                    // forwarded.
                    int menuType = -1;
                    int itemId = item.getItemId();
                    if (itemId == R.id.go_to_artist) {
                        menuType = MENU_GO_TO_ARTIST;
                    } else if (itemId == R.id.go_to_album) {
                        menuType = MENU_GO_TO_ALBUM;
                    } else if (itemId == R.id.play_album) {
                        menuType = MENU_PLAY_ALBUM;
                    } else if (itemId == R.id.add_to_playlist) {
                        menuType = MENU_ADD_TO_PLAYLIST;
                    } else if (itemId == R.id.add_to_my_music) {
                        menuType = MENU_ADD_TO_MY_MUSIC ;
                    } else if (itemId == R.id.remove_from_my_music) {
                        menuType = MENU_REMOVE_FROM_MY_MUSIC ;
                    } else if (itemId == R.id.play_playlist) {
                        menuType = MENU_PLAY_PLAYLIST ;
                    } else if (itemId == R.id.play) {
                        menuType = MENU_PLAY ;
                    } else if (itemId == R.id.play_next) {
                        menuType = MENU_PLAY_NEXT ;
                    } else if (itemId == R.id.add_to_queue) {
                        menuType = MENU_ADD_TO_QUEUE;
                    } else if (itemId == R.id.rename_playlist) {
                        menuType = MENU_RENAME_PLAYLIST;
                    } else if (itemId == R.id.remove_playlist) {
                        menuType = MENU_REMOVE_PLAYLIST;
                    } else if (itemId == R.id.remove_from_playlist) {
                        menuType = MENU_REMOVE_FROM_PLAYLIST;
                    }
                    if (menuType == -1) {
                        return false;
                    } else {
                        // Forwards the code along with the anchor view and reports the click as
                        // handled.
                        mOnMenuItemClickListener.onPopupMenuClick(menuType, mView);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Can be called before or after createPopupWindow, because the click handler reads the field
     * at click time.
     */
    public void setOnMenuItemClickListener(OnPopupMenuClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /**
     * Receives one of the MENU_ codes and the anchor view the popup was opened from.
     */
    public interface OnPopupMenuClickListener {
        void onPopupMenuClick(int type, View v);
    }
}
