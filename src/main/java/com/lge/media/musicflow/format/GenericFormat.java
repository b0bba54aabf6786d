/*
 * Placeholder format keyed by whatever MIME type it is constructed with; parseFile always returns
 * false, so its fields keep their defaults.
 */
package com.lge.media.musicflow.format;

public class GenericFormat extends AudioFormat {
    private String mimeType;


    public GenericFormat() {
        mimeType = "audio/generic";
    }

    public GenericFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean parseFile(String path) {
        return false;
    }

    @Override
    protected String[] getMimeTypes() {
        return new String[] {mimeType};
    }
}
