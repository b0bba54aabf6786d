/*
 * Builds the GROUP_COMPRESS_SET request, whose data holds the single groupcompress value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Sets the group compress mode: 0 auto, 1 none.
 */
public class GroupCompressSet extends MultiroomRequest<GroupCompressSet.Data> {
    class Data {
        /**
         * Gson writes the field name as the JSON key, so it must stay groupcompress.
         */
        int groupcompress;
    }

    public GroupCompressSet(int groupcompress) {
        super(RouteMessageType.GROUP_COMPRESS_SET.toString());
        data = new Data();
        data.groupcompress = groupcompress;
    }
}
