package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol SpkInfoModify Response.
 * <p />
 *
 * Sample Response Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key": "0",
 *            "msg": "SPK_INFO_MODIFY"},
 * "data": {"error": "null", "result": "success" } }
 *
 *
 * @see SpeakerInfoModifyRequest
 */
public class SpeakerInfoModifyResponse extends MultiroomResponse<SpeakerInfoModifyResponse.Data> {

    /**
     * Declares no fields, so the error and result values in the sample reply are not read.
     */
    public class Data {
    }

}
