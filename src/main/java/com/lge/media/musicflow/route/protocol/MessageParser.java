/*
 * Turns one received advertisement buffer into the speaker addresses it names. The buffer is read
 * as UTF-8, trimmed and parsed as a JSON object, and each entry of its "hosts" array is resolved
 * in order.
 */
package com.lge.media.musicflow.route.protocol;

import com.koushikdutta.async.ByteBufferList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the speakers' "I am alive" advertisement (UDP port 20000): a JSON object listing the
 * speakers' IP addresses, e.g. {"hosts":["192.168.0.10","192.168.0.11"]}.
 */
public class MessageParser {

    public static List<InetAddress> parse(ByteBufferList data) {
        List<InetAddress> hosts = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(data.readString(StandardCharsets.UTF_8).trim()).getJSONArray("hosts");
            for (int i = 0; i < array.length(); i++) {
                hosts.add(InetAddress.getByName(array.getString(i)));
            }
        } catch (JSONException | UnknownHostException e) {
            // A malformed payload or an unresolvable entry ends the loop, but addresses resolved
            // before it stay in the returned list, which is empty if none were.
            e.printStackTrace();
        }
        return hosts;
    }
}
