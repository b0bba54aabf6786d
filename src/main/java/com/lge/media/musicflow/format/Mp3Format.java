/*
 * Reads an MP3 through mp3agic, taking the MPEG version, bit rate and sample rate. Lyrics come
 * from the first USLT (unsynchronised lyrics) frame of an ID3v2 tag, if one is present. Bits per
 * sample stays at the constructor's 16, and channels is never set. Any of the library's three
 * exceptions makes parseFile return false.
 */
package com.lge.media.musicflow.format;

import com.mpatric.mp3agic.ID3v2CommentFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

public class Mp3Format extends AudioFormat {
    private static final String[] mimeTypes = {"audio/mpeg"};

    public Mp3Format() {
        bitsPerSample = 16;             // default sample size: 16 bits
        compression = Compression.LOSSY;
    }

    @Override
    public boolean parseFile(String path) {
        try {
            Mp3File mp3Data = new Mp3File(path);

            codecName = "Mpeg " + mp3Data.getVersion();
            bitRate = mp3Data.getBitrate();
            sampleRate = mp3Data.getSampleRate();

            // Reset so that an ID3v2 tag without a USLT frame leaves getLyrics returning "" rather
            // than an earlier file's lyrics.
            lyrics = null;
            if (mp3Data.hasId3v2Tag()) {
                // Check ID3 tag
                ID3v2FrameSet frameSet = mp3Data.getId3v2Tag().getFrameSets().get("USLT");
                // Only the first USLT frame in the set supplies lyrics; the loop breaks right
                // after it.
                if (frameSet != null) {
                    for (ID3v2Frame item : frameSet.getFrames()) {
                        if (item.getId().equals("USLT")) {
                            ID3v2CommentFrameData field = new ID3v2CommentFrameData(true, item.getData());
                            lyrics = field.getComment().toString();
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedTagException e) {
            e.printStackTrace();
            return false;
        } catch (InvalidDataException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

    @Override
    public String toString() {
        String result = "";

        // At 44100 Hz the rate prints as "44.1 kHz" and at 48000 Hz as "48 kHz". bitRate prints
        // unchanged before "kbps", unlike the Ogg output, which divides by 1000.
        if ((sampleRate % 1000) != 0) {
            result = String.format("Layer %s\n%d kbps\n%.1f kHz",
                    codecName, bitRate, sampleRate * 0.001);
        } else {
            result = String.format("Layer %s\n%d kbps\n%d kHz",
                    codecName, bitRate, (int) (sampleRate * 0.001));
        }

        return result;
    }
}
