/*
 * Writes debug log banners under a fixed tag: printSection puts a section name between two
 * asterisk separator lines.
 */
package com.lge.media.musicflow.util;

import android.util.Log;

public class SectionLogger {
    private final String tag;
    private final String label;

    public SectionLogger(String tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    public void printSeparator() {
        Log.d(this.tag, "**************************************************");
    }

    public void printSection(String sectionName) {
        printSeparator();
        Log.d(this.tag, sectionName);
        printSeparator();
    }

    public void log(String message) {
    }

    public void logWithLevel(String message, int level) {
    }
}
