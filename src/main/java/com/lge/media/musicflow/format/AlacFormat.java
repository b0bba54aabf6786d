/*
 * Opens a file as an ISO/MP4 container and reads the first sample entry of the first track's
 * sample description box. An "mp4a" entry is read through the parsing library and turns this
 * object into lossy AAC. An "alac" entry goes to readAlacConfig, which reopens the file, skips to
 * the entry's offset and decodes the channel count, sample size and sample rate from raw bytes.
 * Any other entry type still returns true and leaves the fields as they were.
 */
package com.lge.media.musicflow.format;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.util.Path;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AlacFormat extends AudioFormat {
    private static final String[] mimeTypes = {"audio/mp4"};

    public AlacFormat() {
        codecName = "Apple Lossless";
        compression = Compression.LOSSLESS;
    }

    @Override
    public boolean parseFile(String path) {
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(path);

            // Only the first track's first sample description box is examined, so later tracks in
            // the file are ignored.
            SampleDescriptionBox stsd = (SampleDescriptionBox) Path.getPath(isoFile, "/moov[0]/trak[0]/mdia[0]/minf[0]/stbl[0]/stsd[0]");
            if (stsd != null) {
                List<Box> codecBoxes = stsd.getBoxes();
                if (codecBoxes.size() > 0) {
                    Box box = codecBoxes.get(0);

                    if (box.getType().equals("mp4a")) {
                        AudioSampleEntry entry = (AudioSampleEntry) box;

                        channels = entry.getChannelCount();
                        sampleRate = entry.getSampleRate();
                        bitsPerSample = entry.getSampleSize();

                        codecName = "AAC";
                        compression = Compression.LOSSY;
                    } else if (box.getType().equals("alac")) {
                        // The entry's file offset is passed along so its raw bytes can be reread
                        // directly from that position.
                        if (!readAlacConfig(path, box.getOffset())) {
                            isoFile.close();
                            return false;
                        }
                    }

                    isoFile.close();
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    protected boolean readAlacConfig(String path, long offset) {
        // 36 bytes cover the 8-byte box header plus the standard audio sample entry fields,
        // through the end of the 32-bit sample rate.
        byte[] buffer = new byte[36];

        try (InputStream inputStream = new FileInputStream(path);
             BufferedInputStream bis = new BufferedInputStream(inputStream)) {

            // Seek to the ALAC sample entry
            bis.skip(offset);

            // Read ALAC configuration
            bis.read(buffer, 0, 36);

            codecName = "ALAC";
            compression = Compression.LOSSLESS;

            // Bytes 24 to 25 and 26 to 27 hold the big-endian channel count and sample size of the
            // audio sample entry.
            channels = ((buffer[24] & 0xff) << 8) | (buffer[25] & 0xff);
            bitsPerSample = ((buffer[26] & 0xff) << 8) | (buffer[27] & 0xff);

            // The sample rate is stored as 16.16 fixed point. Bytes BB 80 00 00 form a negative
            // int, yet the unsigned shift >>> still yields 0xBB80 = 48000, where >> would give a
            // negative rate.
            int sr = ((buffer[32] & 0xff) << 24) | ((buffer[33] & 0xff) << 16)
                    | ((buffer[34] & 0xff) << 8) | (buffer[35] & 0xff);
            sampleRate = sr >>> 16;

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }
}
