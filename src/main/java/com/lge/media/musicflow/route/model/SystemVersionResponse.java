/*
 * Carries a device's firmware component versions and whether a newer version is available. The
 * data is either filled from a received message or built directly by the constructor. Getters read
 * the fields as they stand, and setBackendVersion is the only mutator.
 */
package com.lge.media.musicflow.route.model;

import java.io.Serializable;

/**
 * <br><br>
 * Multiroomd Protocol System Version Response.
 <p />

 *Data.be:	String backend version.
 *Data.hdmi:	String HDMI version.
 *Data.micom: String Micom version.
 *Data.dsp: String DSP version.
 {"header":{"uuid": "S8ZF2716090090",
 *         "msg": "SYSTEM_VER_RESP"},
 *         "data":{"needable": false,
 *                 "be": "26",
 *                 "hdmi": "13",
 *                 "micom": "12051700",
 *                 "dsp": "12050500"}}
 */
public class SystemVersionResponse extends MultiroomResponse<SystemVersionResponse.Data> implements Serializable{

    /**
     * Builds a response locally, without a received message. demomusic, meq and c4a stay null
     * here, so their getters return null for an instance made this way.
     */
    public SystemVersionResponse(boolean hasNew, String backend, String micom, String dsp, String hdmi) {
        data = new Data();
        data.needable = hasNew;
        data.be = backend;
        data.micom = micom;
        data.dsp = dsp;
        data.hdmi = hdmi;
    }

    /**
     * Field names match the keys of the sample message; be, micom, dsp and hdmi are version
     * strings kept unparsed.
     */
    public class Data {
        public boolean needable;
        public String be;
        public String micom;
        public String hdmi;
        public String dsp;
        public String demomusic;
        public String meq;
        public String c4a;

    }

    /**
     * Returns the needable flag, which is false unless it was set.
     */
    public boolean getNewVersionFound() {
        return data.needable;
    }

    public String getBackendVersion() {
        return data.be;
    }

    /**
     * Overwrites the backend version in place, so later calls to getBackendVersion return the new
     * name.
     */
    public void setBackendVersion(String versionName) {
        data.be = versionName;
    }

    public String getMicomVersion() {
        return data.micom;
    }

    public String getDspBersion() {
        return data.dsp;
    }

    public String getHdmiVersion() {
        return data.hdmi;
    }

    /**
     * Returns null unless a parsed message supplied this key.
     */
    public String getDemoMusicVersion() {
        return data.demomusic;
    }

    public String getEQVersion() {
        return data.meq;
    }

    public String getGoogleCast() {
        return data.c4a;
    }
}
