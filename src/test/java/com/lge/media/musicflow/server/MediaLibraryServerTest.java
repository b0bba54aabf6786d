/*
 * Checks the media server the phone runs on Wi-Fi. A track from the local Songs tab is fetched
 * over HTTP and compared byte for byte with its file. Its album art is fetched and checked for a
 * JPEG start marker. MusicContentDirectory is browsed directly to count container children. The
 * polling helpers turn connection errors and browse failures into values or assertion errors, so
 * they can run inside waitFor conditions.
 */
package com.lge.media.musicflow.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.LocalLibraryFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.tracks2.TrackListFragment;
import com.lge.media.musicflow.upnp.MusicContentDirectory;

import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.model.BrowseFlag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * On Wi-Fi the phone serves its library as a UPnP media server, the files over HTTP on port
 * 8192 at its Wi-Fi address, where speakers fetch the tracks the app sends them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLibraryServerTest {
    /**
     * Fails on any status other than 200 or a different content type prefix, then reads the whole
     * body. The 5-second timeouts keep a stalled server from hanging the test.
     */
    private static byte[] get(String url, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        assertEquals(url, 200, connection.getResponseCode());
        assertTrue(connection.getContentType(), connection.getContentType().startsWith(type));
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * HEAD checks availability without fetching a body. Returning -1 on an I/O error lets waitFor
     * keep polling while the server is still starting.
     */
    private static int status(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** What a UPnP client browsing the phone's ContentDirectory finds in a container. */
    private static long children(String container) {
        try {
            // The checked ContentDirectoryException becomes an AssertionError, so this can be
            // called from a BooleanSupplier, which cannot throw checked exceptions.
            return new MusicContentDirectory().browse(container, BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null).getCountLong();
        } catch (ContentDirectoryException e) {
            throw new AssertionError(e);
        }
    }

    /** Each track and each album's art is listed once. */
    @Test
    public void phoneServesTrackAndAlbumArtOnItsWifiAddress() throws Exception {
        Device.joinHomeWifi();
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        LibraryUser.openTab(library, R.string.tab_songs, TrackListFragment.class);
        TrackListFragment songs = LibraryUser.pageFragment(LibraryUser.fragment(library, LocalLibraryFragment.class), TrackListFragment.class);
        // The sample library holds six tracks; the one at index 3 is used below.
        LibraryUser.waitFor(() -> songs.getItems().size() == 6);
        AudioItem track = songs.getItems().get(3);
        assertEquals("Morning Light", track.getTitle());

        String stream = track.getStreamUrl(RuntimeEnvironment.getApplication());
        // The path begins with audio-item-, the server UUID and a dash, so a URL minted by another
        // server instance would not match.
        assertTrue(stream, stream.startsWith("http://127.0.0.1:8192/audio-item-" + MediaLibraryServer.getServerUuid() + "-"));
        String artUrl = track.getArtUrl(RuntimeEnvironment.getApplication());
        // The server comes up asynchronously, so the test waits until container 2 shows six
        // children, container 3 shows one, and the art URL answers 200.
        LibraryUser.waitFor(() -> children("2") == 6 && children("3") == 1 && status(artUrl) == 200);
        assertArrayEquals(Files.readAllBytes(new File(track.getDataUri().getPath()).toPath()), get(stream, "audio/mpeg"));

        byte[] art = get(artUrl, "image/jpeg");
        // 0xFF 0xD8 is the JPEG start-of-image marker. The & 0xff turns the signed byte into 0 to
        // 255 so it compares with these ints.
        assertEquals(0xff, art[0] & 0xff);
        assertEquals(0xd8, art[1] & 0xff);
        assertTrue(new MusicContentDirectory().browse("2", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null).getResult()
                .contains("Morning Light"));
    }
}
