package com.lge.media.musicflow.upnp.mediaservers;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.upnp.ServerUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mediaserver.FolderMediaServer;

@RunWith(RobolectricTestRunner.class)
public class MediaServerListFragmentTest {
    private FolderMediaServer shelf;

    @After
    public void leave() {
        if (shelf != null) {
            shelf.stop();
        }
        ServerUser.leave();
    }

    @Test
    public void listsThePhoneAndTheServersThatAppearAndLeave() throws Exception {
        MediaServerListFragment list = ServerUser.openMusicServers(ServerUser.start());
        ServerUser.waitFor(() -> ServerUser.rows(list.getView()).stream().anyMatch(title -> title.startsWith("Music Flow Media Server")));

        shelf = new FolderMediaServer(ServerUser.music(), "Shelf");
        ServerUser.waitFor(() -> ServerUser.rows(list.getView()).contains("Shelf"));
        Cursor row = row(list, "Shelf");
        assertEquals(FolderMediaServer.MANUFACTURER, row.getString(row.getColumnIndex("manufacturer")));
        assertEquals(shelf.getUdn().toString(), row.getString(row.getColumnIndex("udn")));
        HttpURLConnection icon = (HttpURLConnection) new URL(row.getString(row.getColumnIndex("album_art"))).openConnection();
        try (InputStream in = icon.getInputStream()) {
            assertEquals("image/png", icon.getContentType());
        }

        shelf.stop();
        // Cleared so that the @After step does not stop the server a second time.
        shelf = null;
        ServerUser.waitFor(() -> !ServerUser.rows(list.getView()).contains("Shelf")
                && ServerUser.rows(list.getView()).stream().anyMatch(title -> title.startsWith("Music Flow Media Server")));
    }

    /**
     * Walks the adapter's cursors by position and returns the first one whose title column
     * matches; a missing title fails the test instead of returning null.
     */
    private static Cursor row(MediaServerListFragment list, String title) {
        MediaServerAdapter adapter = (MediaServerAdapter) ((RecyclerView) list.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Cursor cursor = (Cursor) adapter.getCursorAt(i);
            if (title.equals(cursor.getString(cursor.getColumnIndex("title")))) {
                return cursor;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
