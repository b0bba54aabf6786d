/*
 * Turns a MessageType into text the user sees. showMessage maps the type to a string resource and
 * shows it as a short Toast. showTextToListView puts the message into a new TextView that replaces
 * the first child of a given layout. Each method handles its own subset of the enum's types.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;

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

    public static void showMessage(Context context, MessageType messageType) {
        int messageResId = 0;
        switch (messageType) {
            // Track and album additions share one string, and the two removals below share
            // another.
            case AddTrackToLibrarySuccess: // fall through
            case AddAlbumToLibrarySuccess:
                messageResId = R.string.rhapsody_info_added;
                break;

            case RemoveTrackToLibrarySuccess:
            case RemoveAlbumToLibrarySuccess:
                messageResId = R.string.rhapsody_info_removed;
                break;

            case BuildCreateCustomStation:
                messageResId = R.string.iheartradio_build_custom_radio;
                break;

            case BuildCreateCustomStationFail:
                messageResId = R.string.iheartradio_build_custom_radio_fail;
                break;

            case FavoriteAdded:
                messageResId = R.string.iheartradio_favorite_added;
                break;

            case FavoriteDeleted:
                messageResId = R.string.iheartradio_favorite_deleted;
                break;

            case StationDeleted:
                messageResId = R.string.iheartradio_station_deleted;
                break;
        }

        // messageResId is a string resource id, so the Toast shows the localized text for the
        // current locale.
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    public static void showMessage(EmbeddedBaseFragment fragment, MessageType messageType) {
    }

    @Deprecated
    public static void showTextToListView(EmbeddedBaseFragment fragment, MessageType messageType, ViewGroup layout) {
        // The view is built with the fragment's activity as its context, so the fragment must be
        // attached when this is called.
        TextView textView = new TextView(fragment.getActivity());
        int messageResId = 0;

        switch (messageType) {
            case NoContentInLibrary:
                messageResId = R.string.rhapsody_info_data_does_not_exist;
                break;

            case GuideCreateRadio:
                messageResId = R.string.iheartradio_guide_create_radio;
                // The guide text gets 20 px padding on every side and a 16 sp size; the no-content
                // message keeps the TextView defaults.
                textView.setPadding(20, 20, 20, 20);
                textView.setTextSize(16f);
                break;
        }

        textView.setText(messageResId);
        // The child at index 0 is removed and the text view is appended, so the layout needs at
        // least one child. If it has several children, the text lands after the remaining ones.
        layout.removeViewAt(0);
        layout.addView(textView);
    }
}
