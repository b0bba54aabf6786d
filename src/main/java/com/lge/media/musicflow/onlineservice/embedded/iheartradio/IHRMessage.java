package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;

/**
 * Maps message types to string resources and shows them as a short toast or as text in a list
 * layout.
 */
public class IHRMessage {

    public enum MessageType {
        AddTrackToLibrarySuccess,
        AddAlbumToLibrarySuccess,
        RemoveTrackToLibrarySuccess,
        RemoveAlbumToLibrarySuccess,
        NoContentInLibrary,
        GuideCreateRadio,
        BuildCreateCustomStation,
        BuildCreateCustomStationFail,
        FavoriteAdded,
        FavoriteDeleted,
        StationDeleted
    }

    public static void showMessage(Context c, MessageType messageType) {
        int rid = 0;
        // Only the types listed below get a string here. NoContentInLibrary and GuideCreateRadio
        // are handled by showTextToListView.
        switch (messageType) {
            case AddTrackToLibrarySuccess: // fall through
            case AddAlbumToLibrarySuccess:
                rid = R.string.rhapsody_info_added;
                break;

            case RemoveTrackToLibrarySuccess:
            case RemoveAlbumToLibrarySuccess:
                rid = R.string.rhapsody_info_removed;
                break;

            case BuildCreateCustomStation:
                rid = R.string.iheartradio_build_custom_radio;
                break;

            case BuildCreateCustomStationFail:
                rid = R.string.iheartradio_build_custom_radio_fail;
                break;

            case FavoriteAdded:
                rid = R.string.iheartradio_favorite_added;
                break;

            case FavoriteDeleted:
                rid = R.string.iheartradio_favorite_deleted;
                break;

            case StationDeleted:
                rid = R.string.iheartradio_station_deleted;
                break;
        }

        Toast.makeText(c, rid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Kept for callers; it does nothing.
     */
    @Deprecated
    public static void showMessage(EmbeddedBaseFragment f, MessageType messageType) {
    }

    /**
     * Replaces the layout's first child with a new TextView holding the message. The layout must
     * have at least one child, or removeViewAt fails.
     */
    @Deprecated
    public static void showTextToListView(EmbeddedBaseFragment f, MessageType messageType, ViewGroup layout) {
        TextView tv = new TextView(f.getActivity());
        int rid = 0;

        switch (messageType) {
            case NoContentInLibrary:
                rid = R.string.rhapsody_info_data_does_not_exist;
                break;

            case GuideCreateRadio:
                rid = R.string.iheartradio_guide_create_radio;
                // Padding is in pixels and the text size in sp; both apply to the guide text only.
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(16f);
                break;
        }

        tv.setText(rid);
        layout.removeViewAt(0);
        layout.addView(tv);
    }
}
