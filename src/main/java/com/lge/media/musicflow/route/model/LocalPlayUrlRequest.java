package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the speaker to play a url served by the phone (or a content provider item), from the given
 * position. metadata holds the track keys the caller put in (title, artist, albumart, play_index,
 * source, album_title, cp_type, object_id, ...) and goes out as a JSON object; position is sent
 * in seconds like every other position of the protocol.
 */
public class LocalPlayUrlRequest extends MultiroomRequest<LocalPlayUrlRequest.Data> {

    public LocalPlayUrlRequest(String url, JSONObject metadata, long positionMillis) {
        super(RouteMessageType.LOCAL_PLAY_URL.toString());
        data = new Data();

        data.url = url;
        data.metadata = new LinkedHashMap<>();
        Iterator<String> keys = metadata.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.metadata.put(key, metadata.opt(key));
        }
        data.position = (int) (positionMillis / 1000);
    }

    class Data {
        String url;
        Map<String, Object> metadata;
        int position;
    }
}
