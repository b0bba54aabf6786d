package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol Test Tone Response
 * <p />
 * Sample Response Message:
 * {"header":{"uuid": "S8ZF2716090090",
 * "key":  "0",
 * "msg": "TEST_TONE"},
 * "data": {"stat": 1}}
 *
 */
public class TestToneResponse extends MultiroomResponse<TestToneResponse.Data> {

    class Data {
        boolean stat;
    }

    /**
     * Returns stat as reported. As a primitive, it never returns null.
     */
    public boolean getTestToneStatus() {
        return data.stat;
    }
}
