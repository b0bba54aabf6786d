package com.lge.media.musicflow.format;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.c.b.j;

public class OggFormat extends AudioFormat {
    /**
     * Every listed type maps to the same shared instance.
     */
    private static final String[] mimeTypes = {
            "application/ogg",
            "audio/ogg",
            "audio/vorbis",
            "audio/opus",
            "audio/speex",
            "audio/x-oggpcm",
            "audio/x-oggflac"
    };

    public OggFormat() {
        codecName = "Ogg Vorbis";
        compression = Compression.LOSSY;
    }

    /**
     * Returns null when reader.b().a() yields null, and parseFile then reports the file as not
     * Ogg.
     */
    protected String readCodecName(org.c.b.d reader) throws IOException {
        org.c.b.e bo = reader.b().a();
        if (bo == null) {
            System.out.println("not OGG format file.");
            return null;
        }

        return j.a(bo).a;
    }

    @Override
    public boolean parseFile(String path) {
        try {
            FileInputStream input = new FileInputStream(path);
            FileChannel channel = input.getChannel();
            org.c.b.d oggFile = new org.c.b.d(input);

            // Reading through oggFile advances the shared file position. So the channel is rewound
            // before each pass, letting both passes start at byte 0.
            channel.position(0);
            // This local shadows the field. The field is set only through this.codecName in
            // parseCodecHeader.
            String codecName = readCodecName(oggFile);
            if (codecName != null) {
                channel.position(0);
                // An unrecognised codec makes parseCodecHeader return false, but parseFile still
                // returns true and the default or earlier name stays.
                parseCodecHeader(oggFile, codecName);
                oggFile.a();

                return true;
            }

            oggFile.a();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only the fields each codec supplies are set. Opus, FLAC and PCM leave bitRate unchanged, so
     * this shared instance can keep values from an earlier file.
     */
    protected boolean parseCodecHeader(org.c.b.d reader, String codecName)
            throws IOException {

        if (codecName.equals(j.e_3.a)) {
            // Ogg Vorbis
            this.codecName = "Vorbis";

            org.c.f.c vorbisReader = new org.c.f.c(reader);
            org.c.f.d vorbisInfo = vorbisReader.a();

            sampleRate = vorbisInfo.c();
            bitRate = vorbisInfo.d();
            channels = vorbisInfo.a();
        } else if (codecName.equals(j.h.a)) {
            // Speex
            this.codecName = "Speex";

            org.c.e.b speexReader = new org.c.e.b(reader);
            org.c.e.c speexInfo = speexReader.a();

            sampleRate = speexInfo.a();
            bitRate = speexInfo.d();
            channels = speexInfo.c();
        } else if (codecName.equals(j.f_3.a)) {
            // Opus
            this.codecName = "Opus";

            org.c.c.b opusReader = new org.c.c.b(reader);
            org.c.c.c opusInfo = opusReader.a();

            sampleRate = opusInfo.c();
            channels = opusInfo.a();
        } else if (codecName.equals(j.l.a)) {
            // Flac
            this.codecName = "Flac";

            org.c.a.g flacReader = new org.c.a.g(reader);
            org.c.a.d flacInfo = flacReader.a();

            sampleRate = flacInfo.a();
            bitsPerSample = flacInfo.c();
            channels = flacInfo.b();
        } else if (codecName.equals(j.j_3.a)) {
            // PCM
            this.codecName = "PCM";

            System.out.println("ogg_pcm");
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

    /**
     * Prints bit rate where the base class prints bit depth. Streams whose branch doesn't set
     * bitRate show the default or an earlier value.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        if (!codecName.isEmpty()) {
            result.append(String.format("%s\n", codecName));
        }

        if ((sampleRate % 1000) > 0) {
            result.append(String.format("%.1f kHz\n", sampleRate * 0.001f));
        } else {
            result.append(String.format("%.0f kHz\n", sampleRate * 0.001f));
        }

        result.append(String.format("%d kbps", bitRate));

        return result.toString();
    }
}
