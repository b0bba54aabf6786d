/*
 * Base type for per-codec readers: each subclass fills the shared protected fields in parseFile,
 * and toString and getLyrics report them. forMimeType keeps one instance per MIME type in a static
 * map built on first use. As a result, every caller asking for the same type receives the same
 * object and sees the fields left by its most recent parseFile call.
 */
package com.lge.media.musicflow.format;

import java.io.FileNotFoundException;
import java.util.HashMap;

public abstract class AudioFormat {
    public enum Compression {
        UNCOMPRESSED("Uncompressed"),
        LOSSY("Lossy"),
        LOSSLESS("Lossless");

        private final String label;

        Compression(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Null until the first forMimeType call; it maps each MIME string to one instance, and a later
     * registration replaces an earlier one for the same key.
     */
    private static HashMap<String, AudioFormat> registry;

    protected int bitRate = 0;
    protected int bitsPerSample = 0;
    protected long sampleRate = 0;
    protected int channels = 0;
    protected String codecName = "";
    protected String lyrics = "";

    protected AudioFormat.Compression compression = Compression.UNCOMPRESSED;


    private static void register(AudioFormat audioFormat) {
        String[] names = audioFormat.getMimeTypes();

        for (String name : names) {
            AudioFormat.registry.put(name, audioFormat);
        }
    }

    public static AudioFormat forMimeType(String mimeType) {
        if (registry == null) {
            registry = new HashMap<>();

            register(new AacFormat());
            register(new AlacFormat());
            register(new MonkeysAudioFormat());
            register(new FlacFormat());
            register(new GenericFormat());
            register(new Mp3Format());
            register(new OggFormat());
        }

        // Unknown mime types get a generic format registered on demand
        if (!registry.containsKey(mimeType)) {
            // A null mimeType is stored as well, since HashMap accepts a null key.
            register(new GenericFormat(mimeType));
        }

        return registry.get(mimeType);
    }

    public abstract boolean parseFile(String path) throws FileNotFoundException;

    public String getLyrics() {
        // Subclasses reset lyrics to null before searching tags, so a file without lyrics yields
        // "".
        if (lyrics == null)
            return "";

        return lyrics;
    }

    protected abstract String[] getMimeTypes();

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

        // For a 44100 Hz, 16-bit format the text ends with "44.1 kHz\n16 bits".
        result.append(String.format("%d bits", bitsPerSample));

        return result.toString();
    }
}
