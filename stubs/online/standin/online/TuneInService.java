// Stand-in for TuneIn's OPML directory (opml.radiotime.com, render=json), as the app's tunein/ screen
// calls it: Browse.ashx (the directory tree of the catalog, and "presets" for the device serial),
// Search.ashx, Tune.ashx (a station's stream or playlist-file URL), Preset.ashx (add/remove a preset,
// kept in memory per serial) and the playlist files themselves (PLS, M3U, ASX, [Reference]).
// The links it hands out carry the request's partnerId and serial on.
package standin.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TuneInService implements OnlineServer.Service {
    static final String BASE = "http://opml.radiotime.com/";

    private final JsonArray root;
    private final JsonObject nodes;
    private final JsonObject stations;
    private final Map<String, List<String>> presets = new LinkedHashMap<>();

    TuneInService(JsonObject catalog) {
        root = catalog.getAsJsonArray("root");
        nodes = catalog.getAsJsonObject("nodes");
        stations = catalog.getAsJsonObject("stations");
    }

    /** The preset station ids of a device serial. */
    public synchronized List<String> presets(String serial) {
        return new ArrayList<>(presets.getOrDefault(serial, new ArrayList<>()));
    }

    @Override
    public synchronized OnlineServer.Reply handle(OnlineServer.Request r) {
        String path = r.path.replaceFirst("^/+", "");
        String serial = r.param("serial");
        String suffix = (r.param("partnerId") == null ? "" : "&partnerId=" + encode(r.param("partnerId")))
                + (serial == null ? "" : "&serial=" + encode(serial));
        JsonArray body = new JsonArray();
        switch (path) {
            case "Browse.ashx": {
                String id = r.param("id");
                if ("presets".equals(r.param("c"))) {
                    for (String station : presets.getOrDefault(serial, new ArrayList<>())) {
                        body.add(station(station, serial, suffix));
                    }
                } else if (id == null) {
                    for (JsonElement key : root) {
                        body.add(link(key.getAsString(), serial, suffix));
                    }
                } else if (nodes.has(id)) {
                    JsonObject node = nodes.getAsJsonObject(id);
                    if (node.has("sections")) {
                        for (JsonElement e : node.getAsJsonArray("sections")) {
                            JsonObject section = new JsonObject();
                            section.addProperty("element", "outline");
                            section.add("text", e.getAsJsonObject().get("text"));
                            JsonArray children = new JsonArray();
                            items(e.getAsJsonObject().getAsJsonArray("items"), serial, suffix, children);
                            section.add("children", children);
                            body.add(section);
                        }
                    } else {
                        items(node.getAsJsonArray("items"), serial, suffix, body);
                    }
                } else {
                    return reply(400, "Invalid id", body);
                }
                return reply(200, null, body);
            }
            case "Search.ashx": {
                String query = String.valueOf(r.param("query")).trim().toLowerCase(Locale.ROOT);
                for (String id : stations.keySet()) {
                    JsonObject s = stations.getAsJsonObject(id);
                    if (s.get("text").getAsString().toLowerCase(Locale.ROOT).contains(query)
                            || s.get("subtext").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                        body.add(station(id, serial, suffix));
                    }
                }
                return reply(200, null, body);
            }
            case "Tune.ashx": {
                JsonObject s = stations.getAsJsonObject(String.valueOf(r.param("id")));
                if (s == null) {
                    return reply(400, "Invalid station", body);
                }
                String format = s.get("playlist").getAsString();
                JsonObject audio = new JsonObject();
                audio.addProperty("element", "audio");
                audio.addProperty("url", format.isEmpty() ? s.getAsJsonArray("streams").get(0).getAsString()
                        : BASE + "Playlist/" + r.param("id") + (format.equals("ref") ? ".asx" : "." + format));
                // Reliability 99 and bitrate 128 are fixed for every station in this stub, while
                // TuneIn reports the values of each station's own stream.
                audio.addProperty("reliability", 99);
                audio.addProperty("bitrate", 128);
                audio.addProperty("media_type", format.equals("asx") || format.equals("ref") ? "wma" : "mp3");
                audio.addProperty("is_direct", format.isEmpty());
                if (!format.isEmpty()) {
                    audio.addProperty("playlist_type", format.equals("ref") ? "asx" : format);
                }
                body.add(audio);
                return reply(200, null, body);
            }
            case "Preset.ashx": {
                String id = r.param("id");
                String command = r.param("c");
                if (serial == null || id == null || !stations.has(id) || !("add".equals(command) || "remove".equals(command))) {
                    return reply(400, "Invalid request", body);
                }
                List<String> list = presets.computeIfAbsent(serial, k -> new ArrayList<>());
                if (command.equals("add") == list.contains(id)) {
                    return reply(400, command.equals("add") ? "Already a preset" : "Not a preset", body);
                }
                if (command.equals("add")) {
                    list.add(id);
                } else {
                    list.remove(id);
                }
                return reply(200, null, body);
            }
            default:
                return path.startsWith("Playlist/") ? playlist(path.substring(9)) : null;
        }
    }

    /** The playlist file of a station, in the format the catalog gives it. */
    private OnlineServer.Reply playlist(String file) {
        String id = file.replaceFirst("\\.[a-z0-9]+$", "");
        JsonObject s = stations.getAsJsonObject(id);
        if (s == null) {
            return null;
        }
        JsonArray streams = s.getAsJsonArray("streams");
        String title = s.get("text").getAsString();
        StringBuilder text = new StringBuilder();
        switch (s.get("playlist").getAsString()) {
            case "pls":
                text.append("[playlist]\nNumberOfEntries=").append(streams.size()).append('\n');
                for (int i = 0; i < streams.size(); i++) {
                    text.append("File").append(i + 1).append('=').append(streams.get(i).getAsString()).append('\n')
                            .append("Title").append(i + 1).append('=').append(title).append('\n')
                            .append("Length").append(i + 1).append("=-1\n");
                }
                text.append("Version=2\n");
                return OnlineServer.Reply.text("audio/x-scpls", text.toString());
            case "m3u":
                text.append("#EXTM3U\r\n");
                for (JsonElement stream : streams) {
                    text.append("#EXTINF:-1,").append(title).append("\r\n").append(stream.getAsString()).append("\r\n");
                }
                return OnlineServer.Reply.text("audio/x-mpegurl", text.toString());
            case "asx":
                text.append("<asx version=\"3.0\">\n<title>").append(title).append("</title>\n");
                for (JsonElement stream : streams) {
                    text.append("<entry>\n<ref href=\"").append(stream.getAsString()).append("\"/>\n</entry>\n");
                }
                return OnlineServer.Reply.text("video/x-ms-asf", text.append("</asx>\n").toString());
            case "ref":
                text.append("[Reference]\n");
                for (int i = 0; i < streams.size(); i++) {
                    text.append("Ref").append(i + 1).append('=').append(streams.get(i).getAsString()).append('\n');
                }
                return OnlineServer.Reply.text("video/x-ms-asf", text.toString());
            default:
                return null;
        }
    }

    private void items(JsonArray ids, String serial, String suffix, JsonArray into) {
        for (JsonElement e : ids) {
            String id = e.getAsString();
            into.add(stations.has(id) ? station(id, serial, suffix) : link(id, serial, suffix));
        }
    }

    private JsonObject link(String key, String serial, String suffix) {
        JsonObject o = new JsonObject();
        o.addProperty("element", "outline");
        o.addProperty("type", "link");
        o.addProperty("text", key.equals("presets") ? "My Presets" : nodes.getAsJsonObject(key).get("text").getAsString());
        o.addProperty("URL", BASE + "Browse.ashx?" + (key.equals("presets") ? "c=presets" : "id=" + key) + suffix);
        o.addProperty("key", key);
        return o;
    }

    private JsonObject station(String id, String serial, String suffix) {
        JsonObject s = stations.getAsJsonObject(id);
        JsonObject o = new JsonObject();
        o.addProperty("element", "outline");
        o.addProperty("type", "audio");
        o.addProperty("text", s.get("text").getAsString());
        o.addProperty("URL", BASE + "Tune.ashx?id=" + id + suffix);
        // Bitrate 128, reliability 99 and formats "mp3" are the same for every station in this
        // stub, while TuneIn lists each station's own values.
        o.addProperty("bitrate", 128);
        o.addProperty("reliability", 99);
        o.addProperty("guide_id", id);
        o.addProperty("subtext", s.get("subtext").getAsString());
        o.addProperty("formats", "mp3");
        o.addProperty("item", "station");
        o.addProperty("image", "http://cdn-radiotime-logos.tunein.com/" + id + "q.png");
        o.addProperty("now_playing_id", id);
        o.addProperty("preset_id", id);
        o.addProperty("is_preset", presets.getOrDefault(serial, new ArrayList<>()).contains(id));
        return o;
    }

    private static OnlineServer.Reply reply(int status, String fault, JsonArray body) {
        JsonObject head = new JsonObject();
        head.addProperty("status", String.valueOf(status));
        if (fault != null) {
            head.addProperty("fault", fault);
        }
        JsonObject reply = new JsonObject();
        reply.add("head", head);
        reply.add("body", body);
        return OnlineServer.Reply.json(reply);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
