/*
 * Plays a local album track and moves it between the phone and two speakers through the speaker
 * choosers. The test waits until the route service lists two devices, opens an album and chooses
 * the phone in the chooser shown before playing. send then switches targets through the player's
 * send-to-speaker button. It returns the title playing at the moment of sending, so that title can
 * be matched against the LOCAL_PLAY_URL metadata the speaker received. The album field is shared
 * so the helpers can reach the player controls and find dialog fragments by tag.
 */
package com.lge.media.musicflow.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.tracks.AlbumTracksActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The speaker choosers. Before playing, the chooser keeps playback on the phone; the player's
 * "send to speaker" chooser moves what plays from the phone to a speaker, on to another speaker (the
 * first one is paused) and back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
// the player blurs its art: bitmaps with pixels, as on a phone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupRouteDialogTest {
    private Speakers speakers;
    private AlbumTracksActivity album;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void playbackMovesBetweenPhoneAndSpeakers() throws Exception {
        // Two speakers are needed to check a move from one speaker to another.
        speakers = Speakers.start(2);
        Speaker one = speakers.get(0);
        Speaker two = speakers.get(1);
        Device.joinHomeWifi();
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        // The choosers are used only once the route service lists both speakers.
        SpeakerUser.waitFor(() -> MediaRouteService.getDevices().size() == 2);
        RecyclerView albums = library.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> LibraryUser.find(albums, "Nocturnes") != null);
        LibraryUser.click(albums, "Nocturnes");
        album = (AlbumTracksActivity) LibraryUser.startNext(library);
        RecyclerView tracks = album.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> LibraryUser.find(tracks, "Evening Tide") != null);

        LibraryUser.click(tracks, "Evening Tide");
        SpeakerUser.tapRow(chooser("select_speaker_dialog"), "This phone");
        SpeakerUser.waitFor(() -> MediaBaseActivity.getPlaybackService().isPlaying());
        // Choosing the phone must send nothing to either speaker.
        assertTrue(one.received("LOCAL_PLAY_URL").isEmpty() && two.received("LOCAL_PLAY_URL").isEmpty());

        String playing = send("Speaker 1");
        // Moving playback to a speaker stops phone playback, and the speaker's title must be the
        // one playing when the move was sent.
        SpeakerUser.waitFor(() -> one.getPlayState() == Speaker.PLAYING && !MediaBaseActivity.getPlaybackService().isPlaying());
        assertEquals(playing, title(one));

        playing = send("Speaker 2");
        // The first speaker is left paused, not stopped, when playback moves on to the second.
        SpeakerUser.waitFor(() -> two.getPlayState() == Speaker.PLAYING && one.getPlayState() == Speaker.PAUSED);
        assertEquals(playing, title(two));

        send("This phone");
        // Once playback is back on the phone, the speaker it left is paused.
        SpeakerUser.waitFor(() -> MediaBaseActivity.getPlaybackService().isPlaying() && two.getPlayState() == Speaker.PAUSED);
    }

    /** The player's send-to-speaker button, then the speaker in its chooser; the title playing when sent. */
    private String send(String to) {
        // The chooser is opened only after any device scan has finished.
        SpeakerUser.waitFor(() -> !MediaRouteService.isScanning());
        album.findViewById(R.id.playback_collapsed_panel_send_to_speaker).performClick();
        View chooser = chooser("send_to_speaker_dialog");
        // The title is read before the tap, so it names what was playing when the move began.
        String playing = PlaybackService2.getCurrentTrack().getTitle();
        SpeakerUser.tapRow(chooser, to);
        return playing;
    }

    private static String title(Speaker speaker) {
        // The first LOCAL_PLAY_URL is taken; in this test each speaker receives playback exactly
        // once.
        return speaker.received("LOCAL_PLAY_URL").get(0).getAsJsonObject("metadata").get("title").getAsString();
    }

    private View chooser(String tag) {
        LibraryUser.idle();
        // Idling first lets the dialog fragment be added before the lookup by tag; a missing
        // fragment throws NullPointerException here.
        return ((DialogFragment) album.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }
}
