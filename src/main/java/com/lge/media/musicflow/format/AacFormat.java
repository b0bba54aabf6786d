/*
 * Reads the first eight bytes of a file as an ADTS frame header. If the header starts with the
 * sync pattern, it fills the inherited codec name, sample rate and channel count from the header's
 * bit fields. parseFile must run before toString, which prints the name and sample rate but leaves
 * out the base class's bits-per-sample line.
 */
package com.lge.media.musicflow.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AacFormat extends AudioFormat {
    private static final String[] mimeTypes = {"audio/aac"};

    // ADTS sampling frequency table, indexed by the 4-bit sampling frequency index
    private static final int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, -1};

    public AacFormat() {
        codecName = "Advanced Audio";
        compression = Compression.LOSSY;
    }

    /**
     * True when the first twelve bits are all set: bytes 0xFF 0xF1 give 0xFFF1, which masks to
     * 0xFFF0, a match.
     */
    private boolean isSyncWord(byte[] buffer) {
        int word = (buffer[0] & 0xFF);
        word    = (word << 8) + (buffer[1] & 0xFF);
        return (word & 0xFFF0) == 0xFFF0;
    }

    @Override
    public boolean parseFile(String path) throws FileNotFoundException {
        InputStream input = new FileInputStream(new File(path));

        try {
            byte[] buffer = new byte[8];
            input.read(buffer);

            if (!isSyncWord(buffer)) {
                // Not AAC format
                return false;
            }

            // Bit 3 of the second byte: 0xF1 gives 0 and 0xF9 gives 1.
            int version = (buffer[1] & 0x08) >> 3;     // 0 : MPEG-4, 1: MPEG-2
            if (version == 0)
                codecName = "MPEG-4 AAC";
            else if (version == 1)
                codecName = "MPEG-2 AAC";

            // Four bits at positions 5 to 2 of the third byte; 0x50 masks to 0x10, shifts to 4 and
            // picks 44100 from the table.
            int sampleRateIndex = (buffer[2] & 0x3C) >> 2;
            sampleRate = sampleRates[sampleRateIndex];

            // The 3-bit channel field spans the low bit of byte 2 and the top two bits of byte 3;
            // with 0x50 and 0x80 this is 0 + 2 = 2.
            channels = ((buffer[2] & 0x01) << 2) + ((buffer[3] & 0xC0) >> 6);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                input.close();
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

    @Override
    public String getLyrics() {
        return "";
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        if (!codecName.isEmpty()) {
            result.append(String.format("%s\n", codecName));
        }

        // 44100 leaves a remainder of 100 and prints "44.1 kHz"; 48000 leaves 0 and prints "48
        // kHz".
        if ((sampleRate % 1000) > 0) {
            result.append(String.format("%.1f kHz\n", sampleRate * 0.001f));
        } else {
            result.append(String.format("%.0f kHz\n", sampleRate * 0.001f));
        }

        return result.toString();
    }
}
