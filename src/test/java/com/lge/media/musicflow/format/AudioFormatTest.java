package com.lge.media.musicflow.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketWriter;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;
import org.gagravarr.vorbis.VorbisComments;
import org.gagravarr.vorbis.VorbisFile;
import org.gagravarr.vorbis.VorbisInfo;
import org.gagravarr.vorbis.VorbisSetup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Audio-format / lyrics parsing. Every file is built by the test at run time.
 */
public class AudioFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // ---- helpers -------------------------------------------------------------------------

    private String write(String name, byte[]... parts) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file.getPath();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] be(int bytes, long value) {
        byte[] result = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            result[i] = (byte) (value >> (8 * (bytes - 1 - i)));
        }
        return result;
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** ISO BMFF box: 32-bit size, four-character type, payload. */
    private static byte[] box(String type, byte[]... payload) {
        byte[] body = cat(payload);
        return cat(be(4, 8 + body.length), ascii(type), body);
    }

    /** Audio sample entry (box header + 28 bytes) as it sits inside stsd. */
    private static byte[] sampleEntry(String type, int channels, int bits, int rate) {
        return box(type, new byte[6], be(2, 1), new byte[8], be(2, channels), be(2, bits),
                new byte[4], be(4, (long) rate << 16));
    }

    private String m4a(byte[] entry) throws IOException {
        byte[] stsd = box("stsd", be(4, 0), be(4, 1), entry);
        byte[] moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", stsd)))));
        return write("track.m4a", box("ftyp", ascii("M4A "), be(4, 0)), moov);
    }

    /** Twenty MPEG-1 Layer III frames, 128 kbps, 44.1 kHz, no padding (417 bytes each). */
    private String mp3(String name) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 20; i++) {
            out.write(frame, 0, frame.length);
        }
        return write(name, out.toByteArray());
    }

    /** Native FLAC: "fLaC", STREAMINFO, optionally a VORBIS_COMMENT block, then PADDING (last). */
    private String flac(String name, String comment) throws IOException {
        long packed = (44100L << 44) | (1L << 41) | (15L << 36);   // 44.1 kHz, 2 ch, 16 bit
        byte[] streamInfo = cat(be(2, 4096), be(2, 4096), new byte[6], be(8, packed), new byte[16]);
        byte[] blocks = cat(be(1, 0), be(3, streamInfo.length), streamInfo);
        if (comment != null) {
            byte[] vendor = ascii("test");
            byte[] text = ascii(comment);
            byte[] tags = cat(le32(vendor.length), vendor, le32(1), le32(text.length), text);
            blocks = cat(blocks, be(1, 4), be(3, tags.length), tags);
        }
        return write(name, ascii("fLaC"), blocks, be(1, 0x80 | 1), be(3, 8), new byte[8]);
    }

    // ---- MP3 ------------------------------------------------------------------------------

    @Test
    public void mp3ReadsStreamInfoAndUsltLyrics() throws Exception {
        Mp3File plain = new Mp3File(mp3("plain.mp3"));
        ID3v24Tag tag = new ID3v24Tag();
        tag.setLyrics("first line\nsecond line");
        plain.setId3v2Tag(tag);
        String tagged = new File(tmp.getRoot(), "tagged.mp3").getPath();
        plain.save(tagged);

        AudioFormat format = AudioFormat.forMimeType("audio/mpeg");
        assertTrue(format instanceof Mp3Format);
        assertTrue(format.parseFile(tagged));

        assertEquals("first line\nsecond line", format.getLyrics());
        assertEquals("Mpeg 1.0", format.codecName);
        assertEquals(128, format.bitRate);
        assertEquals(44100, format.sampleRate);
        assertTrue(format.toString().endsWith("\n128 kbps\n44.1 kHz"));
    }

    @Test
    public void mp3LyricsFromAnEarlierFileDoNotCarryOver() throws Exception {
        Mp3File plain = new Mp3File(mp3("plain.mp3"));
        ID3v24Tag tag = new ID3v24Tag();
        tag.setLyrics("old lyrics");
        plain.setId3v2Tag(tag);
        String tagged = new File(tmp.getRoot(), "tagged.mp3").getPath();
        plain.save(tagged);

        AudioFormat format = AudioFormat.forMimeType("audio/mpeg");
        assertTrue(format.parseFile(tagged));
        assertTrue(format.parseFile(mp3("untagged.mp3")));

        assertEquals("", format.getLyrics());
    }

    @Test
    public void mp3WithoutMpegFramesOrMissingIsRejected() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/mpeg");

        assertFalse(format.parseFile(write("noise.mp3", new byte[2048])));     // InvalidDataException
        assertFalse(format.parseFile(new File(tmp.getRoot(), "gone.mp3").getPath())); // IOException
    }

    // ---- FLAC -----------------------------------------------------------------------------

    @Test
    public void flacReadsStreamInfoAndLyricsComment() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/flac");
        assertSame(format, AudioFormat.forMimeType("audio/x-flac"));

        assertTrue(format.parseFile(flac("song.flac", "LYRICS=one\rtwo")));

        assertEquals("one\ntwo", format.getLyrics());
        assertEquals(2, format.channels);
        assertEquals("FLAC\n44.1 kHz\n16 bits", format.toString());

        // a CRLF pair is one line break
        assertTrue(format.parseFile(flac("crlf.flac", "LYRICS=one\r\ntwo")));
        assertEquals("one\ntwo", format.getLyrics());
    }

    @Test
    public void flacWithoutCommentBlockGivesEmptyLyrics() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/flac");
        assertTrue(format.parseFile(flac("with.flac", "LYRICS=stale")));

        assertTrue(format.parseFile(flac("without.flac", null)));

        assertEquals("", format.getLyrics());
    }

    @Test(expected = FileNotFoundException.class)
    public void flacMissingFileThrows() throws Exception {
        AudioFormat.forMimeType("audio/flac").parseFile(new File(tmp.getRoot(), "gone.flac").getPath());
    }

    // ---- Ogg ------------------------------------------------------------------------------

    @Test
    public void oggVorbisReadsRateChannelsAndBitrateInKbps() throws Exception {
        File file = tmp.newFile("song.ogg");
        VorbisInfo info = new VorbisInfo();
        info.setRate(44100);
        info.setChannels(2);
        info.setBitrateNominal(128000);
        VorbisSetup setup = new VorbisSetup(new OggPacket(cat(be(1, 5), ascii("vorbis"), new byte[9])));
        new VorbisFile(new FileOutputStream(file), info, new VorbisComments(), setup).close();

        AudioFormat format = AudioFormat.forMimeType("audio/ogg");
        assertTrue(format.parseFile(file.getPath()));

        assertEquals(2, format.channels);
        assertEquals("Vorbis\n44.1 kHz\n128 kbps", format.toString());
    }

    @Test
    public void oggOpusReadsRateAndChannels() throws Exception {
        File file = tmp.newFile("song.opus");
        OpusInfo info = new OpusInfo();
        info.setSampleRate(48000);
        info.setNumChannels(2);
        new OpusFile(new FileOutputStream(file), info, new OpusTags()).close();

        AudioFormat format = AudioFormat.forMimeType("audio/opus");
        assertTrue(format.parseFile(file.getPath()));

        assertEquals("Opus", format.codecName);
        assertEquals(48000, format.sampleRate);
        assertEquals(2, format.channels);
    }

    @Test
    public void oggWithUnknownCodecIsAcceptedButKeepsDefaultName() throws Exception {
        File file = tmp.newFile("data.ogg");
        OggFile ogg = new OggFile(new FileOutputStream(file));
        OggPacketWriter writer = ogg.getPacketWriter();
        writer.bufferPacket(new OggPacket(ascii("no codec here")), true);
        writer.close();
        ogg.close();

        OggFormat format = new OggFormat();
        assertTrue(format.parseFile(file.getPath()));
        assertEquals("Ogg Vorbis", format.codecName);
    }

    @Test
    public void nonOggFileIsRejected() throws Exception {
        assertFalse(AudioFormat.forMimeType("application/ogg").parseFile(write("x.ogg", new byte[300])));
    }

    // ---- AAC (ADTS) -----------------------------------------------------------------------

    @Test
    public void adtsHeaderGivesMpegVersionRateAndChannels() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/aac");

        // 0xFFF1: ID bit 0 (MPEG-4), no CRC. 0x50: sampling index 4. 0x80: channel config 2.
        assertTrue(format.parseFile(write("a.aac", be(4, 0xFFF15080L), new byte[4])));
        assertEquals("MPEG-4 AAC\n44.1 kHz\n", format.toString());
        assertEquals(2, format.channels);

        // 0xFFF9: ID bit 1 (MPEG-2). 0x4C: sampling index 3. 0x40: channel config 1.
        assertTrue(format.parseFile(write("b.aac", be(4, 0xFFF94C40L), new byte[4])));
        assertEquals("MPEG-2 AAC\n48 kHz\n", format.toString());
        assertEquals(1, format.channels);
    }

    @Test
    public void aacWithoutSyncWordIsRejected() throws Exception {
        assertFalse(AudioFormat.forMimeType("audio/aac").parseFile(write("x.aac", ascii("ID3\u0004\0\0\0\0"))));
    }

    // ---- MP4 (ALAC / AAC) -----------------------------------------------------------------

    @Test
    public void mp4WithAlacEntryReadsConfigFromFile() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/mp4");

        assertTrue(format.parseFile(m4a(sampleEntry("alac", 2, 24, 48000))));

        assertEquals("ALAC\n48 kHz\n24 bits", format.toString());
        assertEquals(2, format.channels);
        assertEquals(AudioFormat.Compression.LOSSLESS, format.compression);
    }

    @Test
    public void mp4WithMp4aEntryIsLabelledLossyAac() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/mp4");

        assertTrue(format.parseFile(m4a(sampleEntry("mp4a", 1, 16, 44100))));

        assertEquals("AAC\n44.1 kHz\n16 bits", format.toString());
        assertEquals(1, format.channels);
        assertEquals(AudioFormat.Compression.LOSSY, format.compression);
    }

    @Test
    public void mp4WithoutSampleDescriptionIsRejected() throws Exception {
        String path = write("empty.m4a", box("ftyp", ascii("M4A "), be(4, 0)), box("moov"));
        assertFalse(AudioFormat.forMimeType("audio/mp4").parseFile(path));
    }

    // ---- formats without a parser ---------------------------------------------------------

    @Test
    public void unknownMimeTypeGetsOneGenericFormatThatNeverParses() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/x-unknown");

        assertTrue(format instanceof GenericFormat);
        assertSame(format, AudioFormat.forMimeType("audio/x-unknown"));
        assertFalse(format.parseFile(mp3("any.mp3")));
    }

    @Test
    public void monkeysAudioIsRecognisedButNotParsed() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/ape");

        assertTrue(format instanceof MonkeysAudioFormat);
        assertFalse(format.parseFile(write("song.ape", ascii("MAC "))));
    }
}
