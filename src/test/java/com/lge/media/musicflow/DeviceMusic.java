package com.lge.media.musicflow;

import android.database.Cursor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import mediastore.MediaStoreProvider;

/**
 * What a real phone has and Robolectric's does not, for its music: the test audio files
 * (src/test/resources/music) on its storage, the media store that scanned them (the MediaStore
 * stand-in) and a decoder that knows their durations. The storage stays at one place for all tests
 * of a run, as a phone's does.
 */
public final class DeviceMusic {
    private static Path storage;

    private DeviceMusic() {
    }

    public static void setUp() throws IOException {
        Path from = Paths.get(System.getProperty("user.dir"), "src/test/resources/music");
        if (storage == null) {
            storage = Files.createTempDirectory("phone-storage");
            Path made = storage;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> files = Files.walk(made)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                } catch (IOException e) {
                    // left for the system's temp cleaning
                }
            }));
        }
        Path to = storage;
        ShadowEnvironment.setExternalStorageDirectory(to);
        Map<DataSource, String> paths = new HashMap<>();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    paths.put(DataSource.toDataSource(target.toString()), target.toString());
                }
            }
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(paths.get(source)), 0));
    }

    /** A phone without music: its storage holds no audio file. */
    public static void setUpEmpty() throws IOException {
        Path empty = Files.createTempDirectory("empty-storage");
        empty.toFile().deleteOnExit();
        ShadowEnvironment.setExternalStorageDirectory(empty);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static int duration(String path) {
        if (path == null) {
            return 0;
        }
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
