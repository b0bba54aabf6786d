/*
 * Persists the playback queue, the current track index and the playback position in a private
 * SharedPreferences file, one key per field with the queue index appended, and rebuilds them into
 * a PlaybackState. saveState clears the file and rewrites it asynchronously through apply.
 * loadState reads the size key and then each indexed entry, building a TrackIdItem when the stored
 * subtype is 3 and a plain AudioItem otherwise. Missing keys fall back to defaults, so an empty
 * file loads as an empty list with current track -1 and position 0.
 */
package com.lge.media.musicflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.TrackIdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores/restores settings/state from/to SharedPreferences.
 */
public class MediaPreferences {
    private SharedPreferences preferences = null;

    public MediaPreferences(Context context) {
        preferences = context.getSharedPreferences("media_preferences", Context.MODE_PRIVATE);
    }

    public PlaybackState loadState() {
        if (preferences == null)
            return null;

        // The default of -1 stands for no current track when nothing has been saved.
        int currentTrack = preferences.getInt("media_preferences_current_track", -1);
        int playlistSize = preferences.getInt("media_preferences_playlist_size", 0);
        long currentPosition = preferences.getLong("media_preferences_current_position", 0);

        List<AudioItem> tracks = new ArrayList<>(playlistSize);

        for (int index = 0; index < playlistSize; ++index) {
            long mediaId = preferences.getLong("media_preferences_track_id-" + index, -1);
            String title = preferences.getString("media_preferences_title-" + index, "");
            String album = preferences.getString("media_preferences_album-" + index, "");
            // When saveState skipped this key because the Uri was null, this parses the default
            // instead of restoring null; the data path below behaves the same way.
            Uri artUri = Uri.parse(preferences.getString("media_preferences_cover_art-" + index, ""));
            String artist = preferences.getString("media_preferences_artist-" + index, "");
            long duration = preferences.getLong("media_preferences_duration-" + index, 0);
            long albumId = preferences.getLong("media_preferences_album_id-" + index, -1);
            Uri dataUri = Uri.parse(preferences.getString("media_preferences_data_path-" + index, ""));
            long size = preferences.getLong("media_preferences_size-" + index, 0);
            String mimeType = preferences.getString("media_preferences_mime_type-" + index, "");

            int cpType = preferences.getInt("media_preferences_cp_type-" + index, 0);

            AudioItem item = null;
            // Subtype 3 is rebuilt as a TrackIdItem from the title, album, art, artist, duration,
            // data Uri and the stored subtitle and track id; its other text fields are empty, and
            // the stored media id, album id, size and mime type are not used for it.
            if (cpType == 3) {
                String subTitle = preferences.getString("media_preferences_contents_type-" + index, "");
                String trackId = preferences.getString("media_preferences_cp_track_id_type-" + index, "");

                item = new TrackIdItem(title, album, artUri, artist, duration, subTitle, "", "", "", trackId,
                        "", "", dataUri);
            } else {
                item = new AudioItem(mediaId, title, album, artUri, artist, duration, albumId, dataUri, size,
                        mimeType);
            }
            tracks.add(item);
        }

        return new PlaybackState(tracks, currentTrack, currentPosition);
    }

    /**
     * state must not be null; the current track and position are written even when the queue is
     * empty.
     */
    public void saveState(PlaybackState state) {
        List<AudioItem> tracks = state.tracks;
        int currentTrack = state.currentTrack;

        // The file holds only the keys this class writes, so the clear below wipes just those.
        SharedPreferences.Editor editor = preferences.edit();
        // clear old preferences..
        editor.clear();

        // Because the editor was cleared, shrinking from five tracks to three leaves no stale keys
        // ending in -3 or -4, and loadState reads only indices below the size key anyway.
        if (tracks != null && tracks.size() > 0) {
            editor.putInt("media_preferences_playlist_size", tracks.size());

            for (int index = 0; index < tracks.size(); ++index) {
                AudioItem item = tracks.get(index);
                editor.putLong("media_preferences_track_id-" + index, item.getMediaId());
                editor.putString("media_preferences_title-" + index, item.getTitle());
                editor.putString("media_preferences_album-" + index, item.getAlbum());
                if (item.getArtUri() != null)
                    editor.putString("media_preferences_cover_art-" + index, item.getArtUri().toString());
                editor.putString("media_preferences_artist-" + index, item.getArtist());
                editor.putLong("media_preferences_duration-" + index, item.getDuration());
                editor.putLong("media_preferences_album_id-" + index, item.getAlbumId());
                if (item.getDataUri() != null)
                    editor.putString("media_preferences_data_path-" + index, item.getDataUri().toString());
                editor.putLong("media_preferences_size-" + index, item.getSize());
                editor.putString("media_preferences_mime_type-" + index, item.getMimeType());

                // loadState compares this subtype with 3, but the subtitle and track id are
                // written only for TrackIdItem objects, so a subtype-3 item of another class loads
                // with both empty.
                editor.putInt("media_preferences_cp_type-" + index, item.getMediaSubType());

                if (item instanceof TrackIdItem) {
                    editor.putString("media_preferences_contents_type-" + index, ((TrackIdItem) item).getTitle3());
                    editor.putString("media_preferences_cp_track_id_type-" + index, ((TrackIdItem) item).getTrackId());
                }
            }
        } else {
            editor.putInt("media_preferences_playlist_size", 0);
        }

        editor.putInt("media_preferences_current_track", currentTrack);
        editor.putLong("media_preferences_current_position", state.currentPosition);

        // apply commits to memory at once and writes to disk in the background, with no result
        // reported.
        editor.apply();
    }

    public void clearPreferences() {
        // Logged at error level; after the wipe, the next load gives an empty queue with current
        // track -1.
        Log.e("MediaPreferences", "MediaPreferences.clearPreferences()");
        SharedPreferences.Editor editor = preferences.edit();
        // clear old preferences..
        editor.clear();
        editor.apply();
    }

    /**
     * A mutable holder whose public fields are read directly by saveState and set by loadState.
     */
    public static class PlaybackState {
        public List<AudioItem> tracks = null;
        public int currentTrack = 0;
        public long currentPosition = 0;

        public PlaybackState(List<AudioItem> tracks, int currentTrack, long currentPosition) {
            this.tracks = tracks;
            this.currentTrack = currentTrack;
            this.currentPosition = currentPosition;
        }
    }
}
