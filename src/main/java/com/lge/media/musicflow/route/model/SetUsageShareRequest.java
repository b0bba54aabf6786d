/*
 * Builds a USAGE_SHARE_SET request whose payload carries the share flag, unchanged, in its sharing
 * field.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * 스피커의 사용 데이터 공유 설정
 */
public class SetUsageShareRequest extends MultiroomRequest<SetUsageShareRequest.Data> {

    public SetUsageShareRequest(boolean share) {
        super(RouteMessageType.USAGE_SHARE_SET.toString());

        data = new Data();
        data.sharing = share;
    }

    @SuppressWarnings("unused")
    class Data {

        boolean sharing;

    }

}
