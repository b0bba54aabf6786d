/*
 * Makes the test data of the MediaStore stand-in (stubs/java/mediastore/MediaStoreProvider): a few
 * short silent audio files with tags, laid out as on a phone's storage, written with the libraries
 * the app itself uses (mp3agic for the ID3 tags, vorbis-java for Ogg Opus). Run once:
 *   java -cp mp3agic-0.9.1.jar:vorbis-java-core-0.8.jar stubs/mediastore/MakeTestAudio.java src/test/resources/music
 */

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes seven short silent audio files under the folder given as the first argument: four MP3s
 * built from repeated 144-byte frames with an ID3v2.4 tag, one native FLAC assembled byte by byte
 * with its own CRC-8 and CRC-16 checks, and two Ogg Opus files of 20 ms packets. The files differ
 * in what they carry: the third MP3 has no cover, the demo take has no album, track, year or
 * genre, and the ping has only a title and lies under Notifications. Lengths follow from the
 * counts, e.g. 30 frames × 36 ms = 1080 ms, 88200 samples at 44.1 kHz = 2 s, and 75 packets × 20
 * ms = 1.5 s.
 */
public class MakeTestAudio {
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        byte[] art = jpeg(new Color(0x2e, 0x7d, 0x32), new Color(0xff, 0xca, 0x28));

        mp3(new File(root, "Music/Nocturnes/01 Morning Light.mp3"), 30, "Morning Light", "Ada Lane", "Nocturnes", "1", "2019", "Jazz", art,
                "Morning comes\nlight on the water");
        mp3(new File(root, "Music/Nocturnes/02 Evening Tide.mp3"), 45, "Evening Tide", "Ada Lane", "Nocturnes", "2", "2019", "Jazz", art, null);
        mp3(new File(root, "Music/Nocturnes/Live/03 Morning Light (Live).mp3"), 25, "Morning Light (Live)", "Ada Lane", "Nocturnes", "3", "2020",
                "Jazz", null, null);
        flac(new File(root, "Music/Field Songs/01 River Song.flac"), 44100 * 2, "River Song", "Bo Finch", "Field Songs", "1", "2021", "Folk",
                "Down by the river");
        opus(new File(root, "Music/Field Songs/02 Hills.ogg"), 75, "Hills", "Bo Finch", "Field Songs", "2", "2021", "Folk");
        mp3(new File(root, "Download/demo_take.mp3"), 20, "Demo Take", "Cy Moss", null, null, null, null, null, null);
        opus(new File(root, "Notifications/ping.ogg"), 10, "Ping", null, null, null, null, null);
    }

    private static byte[] jpeg(Color back, Color disc) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(back);
        g.fillRect(0, 0, 48, 48);
        g.setColor(disc);
        g.fillOval(8, 8, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** MPEG-1 Layer III, 32 kHz mono 32 kbps: silent 144-byte frames of 36 ms, then an ID3v2.4 tag. */
    private static void mp3(File file, int frames, String title, String artist, String album, String track, String year,
                            String genre, byte[] art, String lyrics) throws Exception {
        File raw = File.createTempFile("raw", ".mp3");
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xc0;
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        if (album != null) {
            tag.setAlbum(album);
            tag.setTrack(track);
            tag.setYear(year);
        }
        if (genre != null) {
            tag.setGenreDescription(genre);
        }
        if (art != null) {
            tag.setAlbumImage(art, "image/jpeg");
        }
        if (lyrics != null) {
            tag.setLyrics(lyrics);
        }
        mp3.setId3v2Tag(tag);
        file.getParentFile().mkdirs();
        mp3.save(file.getPath());
        raw.delete();
    }

    /** Native FLAC, 44.1 kHz mono 16 bit: STREAMINFO, VORBIS_COMMENT, PADDING, then silent frames of 4096 samples. */
    private static void flac(File file, int samples, String title, String artist, String album, String track, String year,
                             String genre, String lyrics) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("fLaC".getBytes(StandardCharsets.US_ASCII));

        byte[] info = new byte[34];
        info[0] = 0x10; // min block size 4096
        info[2] = 0x10; // max block size 4096
        long packed = (44100L << 44) | (0L << 41) | (15L << 36) | samples; // rate, channels-1, bits-1, samples
        for (int i = 0; i < 8; i++) {
            info[10 + i] = (byte) (packed >>> (56 - 8 * i));
        }
        block(out, 0, false, info);

        ByteArrayOutputStream comments = new ByteArrayOutputStream();
        String[] entries = {"TITLE=" + title, "ARTIST=" + artist, "ALBUM=" + album, "TRACKNUMBER=" + track, "DATE=" + year,
                "GENRE=" + genre, "LYRICS=" + lyrics};
        le32(comments, "MakeTestAudio".length());
        comments.write("MakeTestAudio".getBytes(StandardCharsets.UTF_8));
        le32(comments, entries.length);
        for (String entry : entries) {
            byte[] bytes = entry.getBytes(StandardCharsets.UTF_8);
            le32(comments, bytes.length);
            comments.write(bytes);
        }
        block(out, 4, false, comments.toByteArray());
        block(out, 1, true, new byte[16]); // padding, as encoders leave

        for (int n = 0, left = samples; left > 0; n++, left -= 4096) {
            int size = Math.min(4096, left);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0xff);
            f.write(0xf8);
            f.write(size == 4096 ? 0xc9 : 0x79); // block size 4096 or 16-bit (size-1) at end; 44.1 kHz
            f.write(0x08); // mono, 16 bit
            f.write(n); // frame number (UTF-8, below 128)
            if (size != 4096) {
                f.write((size - 1) >> 8);
                f.write(size - 1);
            }
            f.write(crc8(f.toByteArray()));
            f.write(0x00); // CONSTANT subframe
            f.write(0x00);
            f.write(0x00); // value 0
            int crc = crc16(f.toByteArray());
            f.write(crc >> 8);
            f.write(crc);
            out.write(f.toByteArray());
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void block(ByteArrayOutputStream out, int type, boolean last, byte[] data) throws IOException {
        out.write((last ? 0x80 : 0) | type);
        out.write(data.length >> 16);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    /** Ogg Opus, mono 48 kHz: 20 ms silent CELT packets. */
    private static void opus(File file, int packets, String title, String artist, String album, String track, String year,
                             String genre) throws IOException {
        OpusInfo info = new OpusInfo();
        info.setNumChannels(1);
        info.setSampleRate(48000);
        info.setPreSkip(312);
        OpusTags tags = new OpusTags();
        tags.addComment(OpusTags.KEY_TITLE, title);
        if (artist != null) {
            tags.addComment(OpusTags.KEY_ARTIST, artist);
        }
        if (album != null) {
            tags.addComment(OpusTags.KEY_ALBUM, album);
            tags.addComment(OpusTags.KEY_TRACKNUMBER, track);
            tags.addComment(OpusTags.KEY_DATE, year);
        }
        if (genre != null) {
            tags.addComment(OpusTags.KEY_GENRE, genre);
        }
        file.getParentFile().mkdirs();
        try (OpusFile opus = new OpusFile(new FileOutputStream(file), info, tags)) {
            for (int i = 1; i <= packets; i++) {
                OpusAudioData data = new OpusAudioData(new byte[]{(byte) 0xf8, (byte) 0xff, (byte) 0xfe});
                data.setGranulePosition(312 + 960L * i);
                opus.writeAudioData(data);
            }
        }
    }
}
