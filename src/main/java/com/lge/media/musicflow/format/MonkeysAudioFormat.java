/*
 * Registers "audio/ape" with a lossless Monkey's Audio label but never reads the file: parseFile
 * always returns false.
 */
package com.lge.media.musicflow.format;

public class MonkeysAudioFormat extends AudioFormat {
    private static final String[] mimeTypes = {"audio/ape"};


    public MonkeysAudioFormat() {
        codecName = "Monkey's Audio";
        compression = Compression.LOSSLESS;
    }

    @Override
    public boolean parseFile(String path) {
        return false;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }
}
