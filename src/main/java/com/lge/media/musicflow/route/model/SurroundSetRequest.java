/*
 * Builds a surround-set request whose grinfo field carries the given group set serialized as XML,
 * together with the all-wired flag and a channel value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.GroupInfo.GroupSet;

import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * <br><br>
 *  Multiroomd Protocol Surround Set Request
 * <p />
 *
 * Sample Request Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg": "SURROUND_SET"},
 *            "data":{"grinfo":"<grouped> <senderuuid>ZQDF23455</senderuuid>" +
 *                                     "<receiveruuid>ADGKHKI5464e</receiveruuid><channel>1</channel>"}}
 */
public class SurroundSetRequest extends MultiroomRequest<SurroundSetRequest.Data> {

    /**
     * Channel Definition.
     */
    public static final int CHANNEL_LEFT = 1;
    /**
     * These are the channel values meant for ch: 0 for stereo, 1 for left, 2 for right. The
     * constructor does not check its argument against them.
     */
    public static final int CHANNEL_RIGHT = 2;
    public static final int CHANNEL_STEREO = 0;

    public SurroundSetRequest(GroupSet grInfo, boolean isAllWired, int channel) {
        super(RouteMessageType.SURROUND_SET.toString());
        data = new Data();

        StringWriter xml = new StringWriter();
        // Format(0) writes the XML with no indentation.
        Serializer serializer = new Persister(new Format(0));
        // Serialize simple object

        try {
            serializer.write(grInfo, xml);
        } catch (Exception e) {
            // On failure the exception is only printed, and grinfo then takes whatever the writer
            // holds, possibly an empty string.
            e.printStackTrace();
        }
        // Result kept in xml
        data.grinfo = xml.toString();
        data.isAllWired = isAllWired;
        data.ch = channel;
    }

    class Data {
        String grinfo;
        boolean isAllWired;
        int ch;
    }


}
