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
        InputStream inputStream = new FileInputStream(new File(path));
        try {
            org.c.a.f flacReader = new org.c.a.f(inputStream);
            org.c.a.d metainfo = flacReader.a();

            sampleRate = metainfo.a();
            channels = metainfo.b();
            bitsPerSample = metainfo.c();
            // Reset before the lookup because registry instances are shared, so lyrics from a
            // previous file must not carry over. getLyrics turns null into "".
            lyrics = null;

            org.c.a.h comments = flacReader.b();
            if (comments != null) {
                List<String> content = comments.b("lyrics");
                if (content != null && !content.isEmpty()) {
                    // Each carriage return becomes a newline, so CRLF text ends up with doubled
                    // line breaks.
                    lyrics = content.get(0).replaceAll("\r", "\n");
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
