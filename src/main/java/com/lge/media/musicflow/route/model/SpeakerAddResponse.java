package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol Speaker Add Response.
 *
 */
public class SpeakerAddResponse extends MultiroomResponse<SpeakerAddResponse.Data> {

    /**
     * Holds no fields, so nothing from the reply data is read.
     */
    class Data {
        // "nickname": "LG Stereo0",
        // "nameindex": "1" ...... Not available
    }
}
