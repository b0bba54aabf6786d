package com.lge.media.musicflow.format;

import com.c.a.n;
import com.c.a.o;
import com.c.a.p;
import com.c.a.s;
import com.c.a.t;
import com.c.a.x;

import java.io.IOException;

public class Mp3Format extends AudioFormat {
    private static final String[] mimeTypes = {"audio/mpeg"};

    public Mp3Format() {
        // Stays 16 because parseFile never sets bitsPerSample.
        bitsPerSample = 16;             // default sample size: 16 bits
        compression = Compression.LOSSY;
    }

    @Override
    public boolean parseFile(String path) {
        try {
            t mp3Data = new t(path);

            codecName = "Mpeg " + mp3Data.d();
            bitRate = mp3Data.b();
            sampleRate = mp3Data.c();

            // Cleared on every parse because the registry shares this instance across files.
            lyrics = null;
            if (mp3Data.g()) {
                // Check ID3 tag
                p frame = (p) mp3Data.h().a().get("USLT");
                if (frame != null) {
                    // Takes the first item keyed "USLT" and ignores any later ones.
                    for (o item : frame.b()) {
                        if (item.b().equals("USLT")) {
                            n field = new n(true, item.d());
                            lyrics = field.a().toString();
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (x e) {
            e.printStackTrace();
            return false;
        } catch (s e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

    /**
     * Whole-kHz rates print with no decimals. For example, 48000 gives "48 kHz" and 44100 gives
     * "44.1 kHz". No bit-depth line is printed.
     */
    @Override
    public String toString() {
        String result = "";

        if ((sampleRate % 1000) != 0) {
            result = String.format("Layer %s\n%d kbps\n%.1f kHz",
                    codecName, bitRate, (double) sampleRate * 0.001);
        } else {
            result = String.format("Layer %s\n%d kbps\n%d kHz",
                    codecName, bitRate, (int) ((double) sampleRate * 0.001));
        }

        return result;
    }
}
