package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol Surround Set Response.
 * <p />
 *
 * Sample Response Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg":  "SURROUND_SET"},
 * "data": {"reason": "success" } }
 *
 *
 * @see SurroundSetRequest
 */
public class SurroundSetResponse extends MultiroomResponse<SurroundSetResponse.Data> {

    /**
     * Holds the reason text of the reply, which reads success in the sample.
     */
    class Data {
        String reason;
    }


}
