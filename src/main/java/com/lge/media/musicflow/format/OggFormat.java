/*
 * Identifies the codec of an Ogg file from its first packet, then reads that codec's header
 * through the matching gagravarr reader. This fills the sample rate and channel count, plus bit
 * rate or bit depth where the codec reports them. parseFile opens the file once, asks
 * readCodecName for the stream's MIME type, rewinds, and passes that type to parseCodecHeader,
 * which sets the display name in the codecName field. toString prints that name, the sample rate
 * and the bit rate in kbps.
 */
package com.lge.media.musicflow.format;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.gagravarr.ogg.OggStreamIdentifier;

public class OggFormat extends AudioFormat {
    /**
     * Every Ogg-carried type maps to this one shared instance; the actual codec is decided per
     * file from its first packet.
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
     * Returns null when reader.getPacketReader().getNextPacket() yields null, and parseFile then reports the file as not
     * Ogg.
     */
    protected String readCodecName(org.gagravarr.ogg.OggFile reader) throws IOException {
        org.gagravarr.ogg.OggPacket firstPacket = reader.getPacketReader().getNextPacket();
        if (firstPacket == null) {
            System.out.println("not OGG format file.");
            return null;
        }

        // The returned string is a MIME type, which parseCodecHeader compares against the
        // OggStreamIdentifier constants.
        return OggStreamIdentifier.identifyType(firstPacket).mimetype;
    }

    @Override
    public boolean parseFile(String path) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(path);
            // The channel shares its position with the input stream, so setting the channel's
            // position moves where the stream's next read starts.
            FileChannel channel = input.getChannel();
            org.gagravarr.ogg.OggFile oggFile = new org.gagravarr.ogg.OggFile(input);

            channel.position(0);
            // This local shadows the field and holds a MIME type, not the display name; the field
            // is assigned only inside parseCodecHeader.
            String codecName = readCodecName(oggFile);
            if (codecName != null) {
                // Reading the first packet advanced the file, so this moves the shared file
                // position back to byte 0 before the codec reader consumes the stream.
                channel.position(0);
                parseCodecHeader(oggFile, codecName);
                oggFile.close();

                return true;
            }

            oggFile.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Matches the MIME type against five known Ogg codecs and returns false for any other. Fields
     * a branch does not assign keep whatever value they already had, such as bitRate for Opus, or
     * everything but the name for PCM.
     */
    protected boolean parseCodecHeader(org.gagravarr.ogg.OggFile reader, String codecName)
            throws IOException {

        if (codecName.equals(OggStreamIdentifier.OGG_VORBIS.mimetype)) {
            // Ogg Vorbis
            this.codecName = "Vorbis";

            org.gagravarr.vorbis.VorbisFile vorbisReader = new org.gagravarr.vorbis.VorbisFile(reader);
            org.gagravarr.vorbis.VorbisInfo vorbisInfo = vorbisReader.getInfo();

            sampleRate = vorbisInfo.getRate();
            bitRate = vorbisInfo.getBitrateNominal();
            channels = vorbisInfo.getNumChannels();
        } else if (codecName.equals(OggStreamIdentifier.SPEEX_AUDIO.mimetype)) {
            // Speex
            this.codecName = "Speex";

            org.gagravarr.speex.SpeexFile speexReader = new org.gagravarr.speex.SpeexFile(reader);
            org.gagravarr.speex.SpeexInfo speexInfo = speexReader.getInfo();

            sampleRate = speexInfo.getRate();
            bitRate = speexInfo.getBitrate();
            channels = speexInfo.getNumChannels();
        } else if (codecName.equals(OggStreamIdentifier.OPUS_AUDIO.mimetype)) {
            // Opus
            this.codecName = "Opus";

            org.gagravarr.opus.OpusFile opusReader = new org.gagravarr.opus.OpusFile(reader);
            org.gagravarr.opus.OpusInfo opusInfo = opusReader.getInfo();

            sampleRate = opusInfo.getRate();
            channels = opusInfo.getNumChannels();
        } else if (codecName.equals(OggStreamIdentifier.OGG_FLAC.mimetype)) {
            // Flac
            this.codecName = "Flac";

            org.gagravarr.flac.FlacOggFile flacReader = new org.gagravarr.flac.FlacOggFile(reader);
            org.gagravarr.flac.FlacInfo flacInfo = flacReader.getInfo();

            sampleRate = flacInfo.getSampleRate();
            bitsPerSample = flacInfo.getBitsPerSample();
            channels = flacInfo.getNumChannels();
        } else if (codecName.equals(OggStreamIdentifier.OGG_PCM.mimetype)) {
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

        // Integer division truncates: a bitRate of 128000 prints "128 kbps" and 96500 prints "96
        // kbps".
        result.append(String.format("%d kbps", bitRate / 1000));

        return result.toString();
    }
}
