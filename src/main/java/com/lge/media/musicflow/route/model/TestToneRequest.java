package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Test Tone Request
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg": "TEST_TONE"},
 * "data": {"stat": 0 }}
 *
 */
public class TestToneRequest extends MultiroomRequest<TestToneRequest.Data> {

    /**
     * Both true and false go out as stat, and the result is read back through TestToneResponse.
     */
    public TestToneRequest(boolean test) {
        super(RouteMessageType.TEST_TONE.toString());
        data = new Data();
        data.stat = test;
    }

    class Data {
        boolean stat;
    }


}
