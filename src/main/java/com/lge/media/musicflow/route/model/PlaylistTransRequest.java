package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Requests the playlist loaded on the speaker.
 */
public class PlaylistTransRequest extends MultiroomRequest<PlaylistTransRequest.Data> {

    /**
     * Asks for the whole playlist in one message, starting at index 0.
     */
    public PlaylistTransRequest() {
        this(0, true);
    }

    /**
     * Asks for one page starting at startidx. The next page starts at
     * PlaylistTransResponse.getNextItemIndex().
     */
    public PlaylistTransRequest(int startidx) {
        this(startidx, false);
    }

    public PlaylistTransRequest(int startidx, boolean all) {
        super(RouteMessageType.PLAYLIST_TRANS_REQ.toString());

        data = new Data();
        data.startidx = startidx;
        data.all = all;
    }

    /**
     * startidx is the first index to send. all asks for the whole loaded playlist at once.
     */
    @SuppressWarnings("unused")
    class Data {

        /**
         * 전송 받을 플레이리스트의 시작 인덱스
         */
        int startidx;

        /**
         * 스피커에 로드된 전체 플레이리스트를 한번에 트랜스퍼할지 여부
         */
        boolean all;

    }

}
