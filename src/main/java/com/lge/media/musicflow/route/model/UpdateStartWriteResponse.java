package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UPDATE_START_WRITE Response
 * <p />
 *
 *{"header":{"msg":    "UPDATE_START_WRITE"} }
 */
public class UpdateStartWriteResponse extends MultiroomResponse<UpdateStartWriteResponse.Data> {

    /**
     * No fields, because the sample reply has only a header.
     */
    public class Data {
    }

}
