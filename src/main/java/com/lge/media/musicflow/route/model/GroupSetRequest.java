package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.GroupInfo.GroupSet;

import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * Sets up a multiroom group. The group is sent as its XML form in grinfo, as SurroundSetRequest
 * does; isAllWired tells that every speaker of the group is on a wired connection.
 */
public class GroupSetRequest extends MultiroomRequest<GroupSetRequest.Data> {

    public GroupSetRequest(GroupSet grInfo, boolean isAllWired) {
        super(RouteMessageType.GROUP_SET.toString());
        data = new Data();

        StringWriter xml = new StringWriter();
        Serializer serializer = new Persister(new Format(0));
        try {
            serializer.write(grInfo, xml);
        } catch (Exception e) {
            e.printStackTrace();
        }

        data.grinfo = xml.toString();
        data.isAllWired = isAllWired;
    }

    class Data {
        String grinfo;
        boolean isAllWired;
    }
}
