/*
 * Reads a native FLAC file through the gagravarr library. It copies the sample rate, channel count
 * and bit depth from the stream info, and takes lyrics from the first "lyrics" Vorbis comment. The
 * stream opened here is closed in the finally block whatever the outcome, and a read error returns
 * false.
 */
package com.lge.media.musicflow.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FlacFormat extends AudioFormat {
    private static final String[] mimeTypes = {"audio/flac", "audio/x-flac"};

    public FlacFormat() {
        codecName = "FLAC";
        compression = Compression.LOSSLESS;
    }

    @Override
    public boolean parseFile(String path) throws FileNotFoundException {
        // Opening happens before the try, so a missing file throws FileNotFoundException to the
        // caller instead of returning false.
        InputStream inputStream = new FileInputStream(new File(path));
        try {
            org.gagravarr.flac.FlacNativeFile flacReader = new org.gagravarr.flac.FlacNativeFile(inputStream);
            org.gagravarr.flac.FlacInfo metainfo = flacReader.getInfo();

            sampleRate = metainfo.getSampleRate();
            channels = metainfo.getNumChannels();
            bitsPerSample = metainfo.getBitsPerSample();
            // Cleared first so lyrics from a file parsed earlier by this shared instance don't
            // carry over; getLyrics turns null into "".
            lyrics = null;

            org.gagravarr.flac.FlacTags comments = flacReader.getTags();
            if (comments != null) {
                List<String> content = comments.getComments("lyrics");
                if (content != null && !content.isEmpty()) {
                    // Each CRLF pair or lone carriage return becomes a single newline.
                    lyrics = content.get(0).replaceAll("\r\n?", "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return true;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }
}
