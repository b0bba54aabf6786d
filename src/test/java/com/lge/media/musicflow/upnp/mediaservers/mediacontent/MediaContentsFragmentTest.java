package com.lge.media.musicflow.upnp.mediaservers.mediacontent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.upnp.ServerUser;
import com.lge.media.musicflow.upnp.mediaservers.MediaServerListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import mediaserver.FolderMediaServer;
import speaker.Speaker;
import speaker.Speakers;

@RunWith(RobolectricTestRunner.class)
public class MediaContentsFragmentTest {
    /**
     * Source paths inside the shared test music, which copy() places into fresh folders; the
     * expected rows (Morning Light, Evening Tide, Demo Take) are these files' titles, not the
     * names they are copied under.
     */
    private static final String MORNING_LIGHT = "Music/Nocturnes/01 Morning Light.mp3";
    private static final String EVENING_TIDE = "Music/Nocturnes/02 Evening Tide.mp3";
    private static final String DEMO_TAKE = "Download/demo_take.mp3";

    private FolderMediaServer server;
    private Speakers speakers;

    /**
     * server is null once a test has stopped it itself; speakers is set only by the speaker test.
     */
    @After
    public void leave() {
        if (server != null) {
            server.stop();
        }
        ServerUser.leave();
        SpeakerUser.leave(speakers);
    }

    @Test
    public void browsesIntoAFolderBacksOutAndPlaysATrack() throws Exception {
        MediaContentsActivity contents = open(ServerUser.music(), "Home shelf");
        ServerUser.waitFor(() -> rows(contents).contains("Music"));
        LibraryUser.click(contents, "Music");
        ServerUser.waitFor(() -> rows(contents).containsAll(asList("Field Songs", "Nocturnes")));
        LibraryUser.click(contents, "Nocturnes");
        ServerUser.waitFor(() -> rows(contents).containsAll(asList("Morning Light", "Evening Tide")));
        assertEquals("/Music/Nocturnes", breadcrumb(contents));

        contents.onBackPressed();
        ServerUser.waitFor(() -> rows(contents).containsAll(asList("Field Songs", "Nocturnes")));
        assertEquals("/Music", breadcrumb(contents));

        LibraryUser.click(contents, "Field Songs");
        ServerUser.waitFor(() -> rows(contents).containsAll(asList("River Song", "Hills")));
        // Registers the length of each listed stream with the shadow media player before a track
        // is tapped.
        ServerUser.decodes(fragment(contents).getItems());
        LibraryUser.click(contents, "Hills");
        ServerUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        AudioItem playing = PlaybackService2.getCurrentTrack();
        assertEquals("Hills", playing.getTitle());
        // The playing item's URI must serve the file's bytes unchanged, compared in full against
        // the .ogg on disk.
        try (InputStream stream = new URL(playing.getDataUri().toString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(ServerUser.music(), "Music/Field Songs/02 Hills.ogg").toPath()),
                    stream.readAllBytes());
        }
    }

    @Test
    public void playsAServerTrackOnTheSpeakerPickedInTheChooser() throws Exception {
        speakers = Speakers.start(1);
        Speaker speaker = speakers.get(0);
        Device.joinHomeWifi();
        MediaContentsActivity contents = open(ServerUser.music(), "Speaker shelf");
        SpeakerUser.waitFor(() -> MediaRouteService.getDevices().size() == 1);
        ServerUser.waitFor(() -> rows(contents).contains("Music"));
        LibraryUser.click(contents, "Music");
        ServerUser.waitFor(() -> rows(contents).contains("Field Songs"));
        LibraryUser.click(contents, "Field Songs");
        ServerUser.waitFor(() -> rows(contents).containsAll(asList("River Song", "Hills")));
        LibraryUser.click(contents, "Hills");
        DialogFragment chooser = (DialogFragment) contents.getSupportFragmentManager().findFragmentByTag("select_speaker_dialog");
        SpeakerUser.tapRow(chooser.getDialog().getWindow().getDecorView(), "Speaker 1");
        SpeakerUser.waitFor(() -> speaker.getPlayState() == Speaker.PLAYING && MediaBaseActivity.getMediaPlayService().isPlaying());
        // The speaker receives the whole folder as its queue, and index 1 points at Hills, the
        // second of River Song and Hills.
        SpeakerUser.waitFor(() -> speaker.getQueue().equals(asList("River Song", "Hills")));
        assertEquals(1, speaker.getIndex());
        // The speaker's first fetch is recorded as the stream URI and a byte count; the expected
        // count is the whole file's length.
        assertEquals(PlaybackService2.getCurrentTrack().getDataUri() + " "
                + new File(ServerUser.music(), "Music/Field Songs/02 Hills.ogg").length(), speaker.getFetched().get(0));
    }

    @Test
    public void anEmptyServerShowsTheEmptyState() throws Exception {
        MediaContentsActivity contents = open(Files.createTempDirectory("empty").toFile(), "Empty shelf");
        View empty = fragment(contents).getView().findViewById(R.id.empty_view);
        ServerUser.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(contents.isFinishing());
    }

    @Test
    public void closesWhenTheServerLeaves() throws Exception {
        MediaContentsActivity contents = open(ServerUser.music(), "Leaving shelf");
        ServerUser.waitFor(() -> rows(contents).contains("Music"));
        // Stopping the server while its contents are shown must finish the activity; server is
        // cleared so that @After does not stop it again.
        server.stop();
        server = null;
        ServerUser.waitFor(contents::isFinishing);
    }

    @Test
    public void visitedFoldersAreListedFromTheTreeOthersFromTheServer() throws Exception {
        File root = Files.createTempDirectory("shelf").toFile();
        copy(root, "A/1.mp3", MORNING_LIGHT);
        copy(root, "B/1.mp3", EVENING_TIDE);
        MediaContentsActivity contents = open(root, "Cache shelf");
        ServerUser.waitFor(() -> rows(contents).equals(asList("A", "B")));
        LibraryUser.click(contents, "A");
        ServerUser.waitFor(() -> rows(contents).equals(asList("Morning Light")));
        contents.onBackPressed();
        ServerUser.waitFor(() -> rows(contents).equals(asList("A", "B")));

        // These files are added after A was browsed. A still lists only Morning Light because its
        // listing comes from what was fetched before. B, never opened, is fetched now and shows
        // both tracks.
        copy(root, "A/2.mp3", DEMO_TAKE);
        copy(root, "B/2.mp3", DEMO_TAKE);
        LibraryUser.click(contents, "A");
        ServerUser.waitFor(() -> rows(contents).equals(asList("Morning Light")));
        contents.onBackPressed();
        ServerUser.waitFor(() -> rows(contents).equals(asList("A", "B")));
        LibraryUser.click(contents, "B");
        ServerUser.waitFor(() -> rows(contents).equals(asList("Evening Tide", "Demo Take")));
    }

    @Test
    public void onlyAudioItemsWithADurationArePlayed() throws Exception {
        File root = Files.createTempDirectory("shelf").toFile();
        // Mixed holds two tracks, a subfolder with one track, a file that is not audio, and an
        // image; Pictures holds only an image.
        copy(root, "Mixed/1.mp3", MORNING_LIGHT);
        copy(root, "Mixed/2.mp3", EVENING_TIDE);
        copy(root, "Mixed/Live/1.mp3", DEMO_TAKE);
        Files.write(new File(root, "Mixed/broken.mp3").toPath(), "not audio".getBytes());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Mixed/cover.jpg"));
        new File(root, "Pictures").mkdir();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Pictures/cover.jpg"));
        MediaContentsActivity contents = open(root, "Mixed shelf");
        ServerUser.waitFor(() -> rows(contents).equals(asList("Mixed", "Pictures")));

        LibraryUser.click(contents, "Mixed");
        // The subfolder is listed before the tracks, and broken.mp3 and cover.jpg do not appear.
        ServerUser.waitFor(() -> rows(contents).equals(asList("Live", "Morning Light", "Evening Tide")));
        // Items 1 and 2 are the two tracks after the Live row, so only they get a known length.
        ServerUser.decodes(fragment(contents).getItems().subList(1, 3));
        LibraryUser.click(contents, "Evening Tide");
        ServerUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Evening Tide", PlaybackService2.getCurrentTrack().getTitle());
        // The queue is built only from the folder's tracks; the Live subfolder does not enter it.
        assertEquals(asList("Morning Light", "Evening Tide"),
                PlaybackService2.getPlaylist().stream().map(AudioItem::getTitle).collect(Collectors.toList()));

        contents.onBackPressed();
        ServerUser.waitFor(() -> rows(contents).equals(asList("Mixed", "Pictures")));
        LibraryUser.click(contents, "Pictures");
        // A folder with no audio is not entered: a no_song toast appears, the top level stays
        // listed, and the breadcrumb stays empty.
        ServerUser.waitFor(() -> contents.getString(R.string.no_song).equals(ShadowToast.getTextOfLatestToast()));
        ServerUser.waitFor(() -> rows(contents).equals(asList("Mixed", "Pictures")));
        assertEquals("", breadcrumb(contents));
    }

    @Test
    public void backClimbsOneFolderAPressAndLeavesAtTheTop() throws Exception {
        File root = Files.createTempDirectory("shelf").toFile();
        copy(root, "Disc/Disc/1.mp3", MORNING_LIGHT);
        copy(root, "Extra/1.mp3", EVENING_TIDE);
        MediaContentsActivity contents = open(root, "Deep shelf");
        ServerUser.waitFor(() -> rows(contents).equals(asList("Disc", "Extra")));
        LibraryUser.click(contents, "Disc");
        // A folder named like its parent is still a level of its own.
        ServerUser.waitFor(() -> rows(contents).equals(asList("Disc")));
        LibraryUser.click(contents, "Disc");
        ServerUser.waitFor(() -> rows(contents).equals(asList("Morning Light")));
        assertEquals("/Disc/Disc", breadcrumb(contents));

        contents.onBackPressed();
        ServerUser.waitFor(() -> rows(contents).equals(asList("Disc")));
        assertEquals("/Disc", breadcrumb(contents));
        // At the top the breadcrumb is empty and back does not leave yet; only the next press
        // finishes the activity.
        contents.onBackPressed();
        ServerUser.waitFor(() -> rows(contents).equals(asList("Disc", "Extra")));
        assertEquals("", breadcrumb(contents));
        assertFalse(contents.isFinishing());
        contents.onBackPressed();
        assertTrue(contents.isFinishing());
    }

    /** Starts the app, opens "Music server", waits for a stand-in server over the folder and opens it. */
    private MediaContentsActivity open(File folder, String name) throws Exception {
        MediaServerListFragment list = ServerUser.openMusicServers(ServerUser.start());
        // Kept in the field before the wait so that @After stops the server even if the wait times
        // out.
        server = new FolderMediaServer(folder, name);
        ServerUser.waitFor(() -> ServerUser.rows(list.getView()).contains(name));
        LibraryUser.click(list.getView(), name);
        return (MediaContentsActivity) LibraryUser.startNext(list.getActivity());
    }

    private static void copy(File root, String to, String from) throws Exception {
        File file = new File(root, to);
        file.getParentFile().mkdirs();
        // Files.copy without options throws if the target already exists, so each path can be
        // written only once in a folder.
        Files.copy(new File(ServerUser.music(), from).toPath(), file.toPath());
    }

    private static MediaContentsFragment fragment(MediaContentsActivity contents) {
        return (MediaContentsFragment) contents.getSupportFragmentManager().findFragmentByTag(MediaContentsFragment.TAG);
    }

    /**
     * Empty while the list still has layout or adapter work pending, so waits retry instead of
     * comparing stale rows.
     */
    private static List<String> rows(MediaContentsActivity contents) {
        return ServerUser.rows(fragment(contents).getView());
    }

    /**
     * The breadcrumb is the action bar's custom sub-title: "/Music/Nocturnes" two levels down, and
     * empty at the top.
     */
    private static String breadcrumb(MediaContentsActivity contents) {
        return ((TextView) contents.getSupportActionBar().getCustomView().findViewById(R.id.sub_title_text)).getText().toString();
    }
}
