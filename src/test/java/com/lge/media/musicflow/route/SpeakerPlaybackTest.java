package com.lge.media.musicflow.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.tracks.AlbumTracksActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/**
 * A library track is played on the speaker picked in the chooser; the speaker fetches it from the
 * phone's media server; play/pause/next/seek from the player, next on the speaker itself and the queue
 * stay in step both ways.
 */
@RunWith(RobolectricTestRunner.class)
// the player blurs its art: bitmaps with pixels, as on a phone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeakerPlaybackTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void libraryTrackPlaysOnThePickedSpeakerInStep() throws Exception {
        speakers = Speakers.start(2);
        Speaker speaker = speakers.get(1);
        Device.joinHomeWifi();
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        // Both speakers must be discovered before a track is tapped, or the chooser could open
        // without a Speaker 2 row.
        SpeakerUser.waitFor(() -> MediaRouteService.getDevices().size() == 2);
        RecyclerView albums = library.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> LibraryUser.find(albums, "Nocturnes") != null);
        LibraryUser.click(albums, "Nocturnes");
        AlbumTracksActivity album = (AlbumTracksActivity) LibraryUser.startNext(library);
        RecyclerView tracks = album.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> LibraryUser.find(tracks, "Morning Light") != null);

        LibraryUser.click(tracks, "Morning Light");
        // The track tap opens this dialog; it is looked up by tag, and the row is searched for in
        // its window's views.
        DialogFragment chooser = (DialogFragment) album.getSupportFragmentManager().findFragmentByTag("select_speaker_dialog");
        SpeakerUser.tapRow(chooser.getDialog().getWindow().getDecorView(), "Speaker 2");
        SpeakerUser.waitFor(() -> speaker.getPlayState() == Speaker.PLAYING && MediaBaseActivity.getMediaPlayService().isPlaying());
        // the speaker got the phone's stream URL and fetched the whole track file from the phone
        String url = speaker.received("LOCAL_PLAY_URL").get(0).get("url").getAsString();
        assertTrue(url.startsWith("http://127.0.0.1:8192/"));
        File file = new File(PlaybackService2.getPlaylist().get(0).getDataUri().getPath());
        // Each fetched entry is a URL and a byte count joined by a space. Matching the local
        // file's length ties the first fetch to the first playlist item.
        assertEquals(url + " " + file.length(), speaker.getFetched().get(0));
        List<String> queue = titles(PlaybackService2.getPlaylist());
        assertEquals("Morning Light", queue.get(0));
        // At least three entries are needed: the next button moves to index 1, and the speaker's
        // own next moves to index 2.
        assertTrue(queue.size() > 2);
        SpeakerUser.waitFor(() -> speaker.getQueue().equals(queue));

        album.findViewById(R.id.playback_play_pause_button).performClick();
        SpeakerUser.waitFor(() -> speaker.getPlayState() == Speaker.PAUSED && MediaBaseActivity.getMediaPlayService().isPaused());
        album.findViewById(R.id.playback_play_pause_button).performClick();
        SpeakerUser.waitFor(() -> speaker.getPlayState() == Speaker.PLAYING && MediaBaseActivity.getMediaPlayService().isPlaying());

        album.findViewById(R.id.playback_next_button).performClick();
        // Waiting on both sides makes sure the speaker and the app land on the same index, not
        // just one of them.
        SpeakerUser.waitFor(() -> speaker.getIndex() == 1 && PlaybackService2.getCurrentIndex() == 1);
        assertEquals(queue.get(1), PlaybackService2.getCurrentTrack().getTitle());
        // A second fetch shows the speaker downloaded the new track from the phone, rather than
        // only changing its index.
        assertEquals(2, speaker.getFetched().size());

        SeekBar bar = album.findViewById(R.id.playback_playtime_seekbar);
        bar.setProgress(bar.getMax());
        // setProgress does not call onStopTrackingTouch. The test calls the listener the shadow
        // holds, as the end of a drag would, and then waits for the seek message.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        SpeakerUser.waitFor(() -> speaker.received("LOCAL_TIME_SEARCH").size() == 1);
        // The speaker gets the bar value divided by 1000, truncated; for example, a max of 180500
        // would arrive as 180.
        assertEquals(bar.getMax() / 1000, speaker.received("LOCAL_TIME_SEARCH").get(0).get("position").getAsInt());

        // on the speaker itself: next, and a track another phone adds to its queue
        speaker.next();
        // Next pressed on the speaker flows back, and the app's current index must follow it to 2
        // without any phone input.
        SpeakerUser.waitFor(() -> PlaybackService2.getCurrentIndex() == 2);
        assertEquals(queue.get(2), PlaybackService2.getCurrentTrack().getTitle());
        speaker.enqueue("Radio Song", "http://radio.example/song.mp3");
        List<String> more = new ArrayList<>(queue);
        more.add("Radio Song");
        // The expected list is the old queue with Radio Song appended, so the added track must
        // land after every existing entry, in order.
        SpeakerUser.waitFor(() -> titles(PlaybackService2.getPlaylist()).equals(more));
    }

    /**
     * Maps playlist items to their titles in playlist order. An empty playlist gives an empty
     * list.
     */
    private static List<String> titles(List<AudioItem> items) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
