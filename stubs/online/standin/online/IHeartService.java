// Stand-in for iHeartRadio's web API and image scaler (api.iheart.com, img.iheart.com), as the app's
// iheartradio/ screens call it. The app names no API host or path scheme for this service, so the app's
// IHRRequest and this stand-in agree on one: https://api.iheart.com/api/<version>/<category>
// [/<profileId>[/<stationId>]]/<method>, where a category "name_vN" asks for version vN (else v1); the
// search text goes as "keywords", GET parameters in the query, POST parameters as a form. Sign-in
// (profile/login) accepts the credentials given and returns a profile id and a session id; a profile's
// stations (custom radio, talk, live radio), favorites and thumbs are kept in memory, starting from the
// catalog's "profile". Lists, searches, next tracks/episodes and stream URLs are computed from the catalog
// ("iheartradio" in catalog.json); the playlist files (.pls) and streams are served under /stream/.
package standin.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IHeartService implements OnlineServer.Service {
    static final String API = "http://api.iheart.com/";

    /** A station of a profile: custom radio ("CR"), talk ("CT") or live radio ("LR"). */
    public static final class Station {
        public final String type;
        public final String id;
        public final String name;
        /** ARTIST or TRACK for custom radio, else "". */
        public final String stationType;
        /** Artist, track, show or live station the station is made from. */
        public final int seed;
        public boolean favorite;
        public long lastPlayed;
        public final List<String> thumbsUp = new ArrayList<>();
        public final List<String> thumbsDown = new ArrayList<>();
        int next;

        Station(String type, String id, String name, String stationType, int seed) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.stationType = stationType;
            this.seed = seed;
        }
    }

    /** A signed-in listener: made at the first sign-in with a name. */
    public static final class Profile {
        public final int id;
        public final String userName;
        public String sessionId;
        public final JsonObject preferences;
        public final List<Station> stations = new ArrayList<>();

        Profile(int id, String userName, JsonObject preferences) {
            this.id = id;
            this.userName = userName;
            this.preferences = preferences;
        }
    }

    private final JsonObject catalog;
    private final Map<Integer, JsonArray> states = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> cities = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> genres = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> stations = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> artists = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> tracks = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> categories = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> shows = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> episodes = new LinkedHashMap<>();
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private int nextProfile;
    private int nextStation = 1;
    private int sessions;
    private long clock;

    IHeartService(JsonObject catalog) {
        this.catalog = catalog;
        index("states", states);
        index("cities", cities);
        index("genres", genres);
        index("stations", stations);
        index("artists", artists);
        index("tracks", tracks);
        index("categories", categories);
        index("shows", shows);
        index("episodes", episodes);
        nextProfile = catalog.get("firstProfileId").getAsInt();
    }

    private void index(String key, Map<Integer, JsonArray> into) {
        for (JsonElement e : catalog.getAsJsonArray(key)) {
            into.put(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray());
        }
    }

    /** The profile made for the user name at its sign-in, or null. */
    public synchronized Profile profile(String userName) {
        return profiles.get(userName);
    }

    @Override
    public synchronized OnlineServer.Reply handle(OnlineServer.Request r) {
        if (r.host.equals("img.iheart.com")) {
            return r.path.equals("/api/imscale") && r.param("img") != null ? OnlineServer.Reply.image(r.param("img")) : null;
        }
        if (r.path.startsWith("/stream/")) {
            return stream(r.path.substring(8));
        }
        String[] p = r.path.replaceFirst("^/+", "").split("/");
        if (p.length < 4 || !p[0].equals("api")) {
            return null;
        }
        String api = p[2] + ("v1".equals(p[1]) ? "" : "_" + p[1]);
        int at = 3;
        Profile profile = null;
        if (p.length > 4 && p[3].matches("-?\\d+")) {
            profile = byId(Integer.parseInt(p[3]));
            if (profile == null || r.param("sessionId") != null && !r.param("sessionId").equals(profile.sessionId)) {
                return error(401, "not signed in");
            }
            at = 4;
        }
        String rest = String.join("/", java.util.Arrays.copyOfRange(p, at, p.length));
        JsonObject out = new JsonObject();
        switch (api) {
            case "profile":
                if (profile == null && rest.equals("login")) {
                    return login(r);
                }
                if (profile == null || !rest.equals("getProfile")) {
                    return null;
                }
                out.addProperty("profileId", profile.id);
                out.addProperty("preferences", profile.preferences.toString());
                return json(out);
            case "profile_v2":
                return profile == null ? null : favorites(profile, rest, r);
            case "content":
                return content(rest, r);
            case "catalog":
                return catalogCall(rest, r);
            case "talk":
                return profile == null ? talkCatalog(rest, r) : station(profile, "CT", rest, r);
            case "radio":
                return profile == null ? null : station(profile, "CR", rest, r);
            case "liveRadio":
                return profile == null ? null : station(profile, "LR", rest, r);
            case "subscription":
                return rest.equals("getStreamUrl") ? streamUrl(r) : null;
            default:
                return null;
        }
    }

    private OnlineServer.Reply login(OnlineServer.Request r) {
        String user = r.param("userName");
        // Any non-empty user name and password pass, and the password is never compared with
        // anything, so a wrong password still signs in, unlike the real service, which refuses
        // wrong credentials.
        if (user == null || user.isEmpty() || r.param("password") == null || r.param("password").isEmpty()) {
            return error(401, "invalid credentials");
        }
        Profile profile = profiles.get(user);
        if (profile == null) {
            JsonObject prefs = catalog.getAsJsonObject("preferences");
            profile = new Profile(nextProfile++, user, (prefs.has(user) ? prefs.get(user) : prefs.get("default")).getAsJsonObject().deepCopy());
            JsonObject start = catalog.getAsJsonObject("profile");
            for (JsonElement e : start.getAsJsonArray("stations")) {
                JsonArray s = e.getAsJsonArray();
                Station station = add(profile, s.get(0).getAsString(), s.get(1).getAsString(), s.get(2).getAsInt());
                station.favorite = s.get(3).getAsBoolean();
            }
            profiles.put(user, profile);
        }
        profile.sessionId = "session-" + profile.id + "-" + (++sessions);
        JsonObject out = new JsonObject();
        out.addProperty("profileId", profile.id);
        out.addProperty("sessionId", profile.sessionId);
        return json(out);
    }

    private Profile byId(int id) {
        for (Profile profile : profiles.values()) {
            if (profile.id == id) {
                return profile;
            }
        }
        return null;
    }

    /** The profile's station of that kind and seed, made if it has none yet. */
    private Station add(Profile profile, String type, String stationType, int seed) {
        for (Station s : profile.stations) {
            if (s.type.equals(type) && s.stationType.equals(stationType) && s.seed == seed) {
                return s;
            }
        }
        String name;
        switch (type) {
            case "LR":
                name = stations.get(seed).get(1).getAsString();
                break;
            case "CT":
                name = shows.get(seed).get(1).getAsString();
                break;
            default:
                name = stationType.equals("ARTIST") ? artists.get(seed).get(1).getAsString() + " Radio"
                        : tracks.get(seed).get(1).getAsString() + " Radio";
        }
        Station station = new Station(type, type.equals("LR") ? String.valueOf(seed) : type.toLowerCase(Locale.ROOT) + (nextStation++),
                name, stationType, seed);
        profile.stations.add(station);
        return station;
    }

    private static Station find(Profile profile, String type, String id) {
        for (Station s : profile.stations) {
            if (s.type.equals(type) && s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private OnlineServer.Reply favorites(Profile profile, String rest, OnlineServer.Request r) {
        JsonObject out = new JsonObject();
        if (rest.equals("favorites")) {
            JsonArray values = new JsonArray();
            int offset = r.intParam("offset", 0);
            int limit = r.intParam("limit", 100);
            int i = 0;
            for (Station s : profile.stations) {
                if (s.favorite && i++ >= offset && values.size() < limit) {
                    values.add(favorite(s));
                }
            }
            out.add("values", values);
            return json(out);
        }
        String[] p = rest.split("/");
        if (p.length < 4 || !p[0].equals("favorites") || !p[1].equals("station") || !"POST".equals(r.method)) {
            return null;
        }
        Station s = find(profile, p[2], p[3]);
        if (s == null && p[2].equals("LR") && p.length == 4 && p[3].matches("\\d+") && stations.containsKey(Integer.parseInt(p[3]))) {
            s = add(profile, "LR", "", Integer.parseInt(p[3]));
        }
        if (s == null) {
            return error(404, "no such station");
        }
        if (p.length > 5 || p.length == 5 && !p[4].equals("delete")) {
            return null;
        }
        s.favorite = p.length == 4;
        return json(favorite(s));
    }

    private JsonObject favorite(Station s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("type", s.type);
        o.addProperty("stationType", s.stationType);
        o.addProperty("artistSeed", s.stationType.equals("ARTIST") ? s.seed : 0);
        o.addProperty("trackSeed", s.stationType.equals("TRACK") ? s.seed : 0);
        o.addProperty("seedShow", s.type.equals("CT") ? s.seed : 0);
        o.addProperty("favorite", s.favorite);
        return o;
    }

    private OnlineServer.Reply content(String method, OnlineServer.Request r) {
        JsonArray hits = new JsonArray();
        switch (method) {
            case "states":
                for (JsonArray s : states.values()) {
                    hits.add(state(s));
                }
                break;
            case "cities":
                for (JsonArray c : cities.values()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", c.get(0).getAsString());
                    o.addProperty("name", c.get(1).getAsString());
                    o.add("state", state(states.get(c.get(2).getAsInt())));
                    o.addProperty("stationCount", String.valueOf(select(s -> s.get(3).getAsInt() == c.get(0).getAsInt()).size()));
                    hits.add(o);
                }
                break;
            case "liveStationGenres":
                for (JsonArray g : genres.values()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", g.get(0).getAsInt());
                    o.addProperty("name", g.get(1).getAsString());
                    o.addProperty("count", select(s -> s.get(4).getAsInt() == g.get(0).getAsInt()).size());
                    hits.add(o);
                }
                break;
            case "liveStations": {
                List<JsonArray> list;
                if (r.param("id") != null) {
                    list = select(s -> s.get(0).getAsString().equals(r.param("id")));
                } else if (r.param("city") != null) {
                    list = select(s -> cities.get(s.get(3).getAsInt()).get(1).getAsString().equalsIgnoreCase(r.param("city"))
                            && country(s, r.param("countryCode")));
                } else if ("true".equals(r.param("useIP"))) {
                    int near = catalog.get("cityOfLoopback").getAsInt();
                    list = select(s -> s.get(3).getAsInt() == near);
                } else if (r.param("q") != null) {
                    String q = r.param("q").toLowerCase(Locale.ROOT);
                    list = select(s -> (s.get(1).getAsString().toLowerCase(Locale.ROOT).contains(q)
                            || genres.get(s.get(4).getAsInt()).get(1).getAsString().toLowerCase(Locale.ROOT).contains(q))
                            && country(s, r.param("countryCode")));
                    if ("stateId".equals(r.param("sort"))) {
                        list.sort(Comparator.comparingInt(s -> cities.get(s.get(3).getAsInt()).get(2).getAsInt()));
                    }
                } else if (r.param("genreId") != null) {
                    list = select(s -> s.get(4).getAsString().equals(r.param("genreId")));
                } else {
                    list = select(s -> true);
                }
                int offset = r.intParam("offset", 0);
                int limit = r.intParam("limit", 10);
                for (int i = offset; i < list.size() && i < offset + limit; i++) {
                    hits.add(liveStation(list.get(i)));
                }
                break;
            }
            default:
                return null;
        }
        JsonObject out = new JsonObject();
        out.add("hits", hits);
        out.addProperty("total", hits.size());
        return json(out);
    }

    private boolean country(JsonArray station, String code) {
        return code == null || states.get(cities.get(station.get(3).getAsInt()).get(2).getAsInt()).get(3).getAsString().equals(code);
    }

    private List<JsonArray> select(java.util.function.Predicate<JsonArray> test) {
        List<JsonArray> list = new ArrayList<>();
        for (JsonArray s : stations.values()) {
            if (test.test(s)) {
                list.add(s);
            }
        }
        return list;
    }

    private static JsonObject state(JsonArray s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.get(0).getAsString());
        o.addProperty("name", s.get(1).getAsString());
        o.addProperty("abbreviation", s.get(2).getAsString());
        return o;
    }

    /** A live station: [id, name, description, city, genre, stream kind (shoutcast, hls, pls or none)]. */
    private JsonObject liveStation(JsonArray s) {
        int id = s.get(0).getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", s.get(1).getAsString());
        o.addProperty("description", s.get(2).getAsString());
        o.addProperty("logo", "logos/live/" + id + ".png");
        String kind = s.get(5).getAsString();
        if (!kind.equals("none")) {
            JsonObject streams = new JsonObject();
            streams.addProperty(kind + "_stream", API + "stream/live/" + id + (kind.equals("pls") ? ".pls" : kind.equals("hls") ? ".m3u8" : ".mp3"));
            o.add("streams", streams);
        }
        return o;
    }

    private OnlineServer.Reply catalogCall(String method, OnlineServer.Request r) {
        String q = String.valueOf(r.param("keywords")).toLowerCase(Locale.ROOT);
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        switch (method) {
            case "searchStation":
                for (JsonArray s : stations.values()) {
                    if (s.get(1).getAsString().toLowerCase(Locale.ROOT).contains(q) || s.get(2).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                        JsonObject o = liveStation(s);
                        o.remove("streams");
                        list.add(o);
                    }
                }
                out.add("stations", list);
                return json(out);
            case "searchArtist":
                for (JsonArray a : artists.values()) {
                    if (a.get(1).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                        list.add(artist(a));
                    }
                }
                out.add("artists", list);
                return json(out);
            case "searchTrack":
                for (JsonArray t : tracks.values()) {
                    if (t.get(1).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                        list.add(track(t));
                    }
                }
                out.add("tracks", list);
                return json(out);
            case "searchAll":
                if ("true".equals(r.param("queryTalkShow"))) {
                    for (JsonArray s : shows.values()) {
                        if (s.get(1).getAsString().toLowerCase(Locale.ROOT).contains(q) || s.get(2).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                            list.add(show(s, false));
                        }
                    }
                }
                out.add("talkShows", list);
                return json(out);
            case "getArtistByArtistId": {
                JsonArray a = artists.get(r.intParam("artistId", 0));
                if (a == null) {
                    return error(404, "no such artist");
                }
                out.add("artist", artist(a));
                return json(out);
            }
            case "getTrackByTrackId": {
                JsonArray t = tracks.get(r.intParam("trackId", 0));
                if (t == null) {
                    return error(404, "no such track");
                }
                out.add("track", track(t));
                return json(out);
            }
            default:
                return null;
        }
    }

    private static JsonObject artist(JsonArray a) {
        JsonObject o = new JsonObject();
        o.addProperty("artistId", a.get(0).getAsInt());
        o.addProperty("artistName", a.get(1).getAsString());
        o.addProperty("link", "artists/" + a.get(0).getAsInt() + ".jpg");
        return o;
    }

    /** A track: [id, title, artist, album]. */
    private JsonObject track(JsonArray t) {
        JsonObject o = new JsonObject();
        o.addProperty("trackId", t.get(0).getAsInt());
        o.addProperty("title", t.get(1).getAsString());
        o.addProperty("artistId", t.get(2).getAsInt());
        o.addProperty("artistName", artists.get(t.get(2).getAsInt()).get(1).getAsString());
        o.addProperty("album", t.get(3).getAsString());
        o.addProperty("imagePath", "tracks/" + t.get(0).getAsInt() + ".jpg");
        o.addProperty("previewPath", API + "stream/preview/" + t.get(0).getAsInt() + ".mp3");
        return o;
    }

    /** A show: [id, title, description, category, episode clip kind (http, file or none)]. */
    private JsonObject show(JsonArray s, boolean withEpisodes) {
        int id = s.get(0).getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", s.get(1).getAsString());
        o.addProperty("subtitle", s.get(2).getAsString());
        o.addProperty("description", s.get(2).getAsString());
        o.addProperty("imagePath", "shows/" + id + ".jpg");
        JsonArray clips = new JsonArray();
        JsonArray all = new JsonArray();
        for (JsonArray e : showEpisodes(id)) {
            JsonObject episode = episode(e);
            all.add(episode);
            JsonObject clip = new JsonObject();
            clip.addProperty("episodeId", e.get(0).getAsInt());
            clip.add("externalUrl", episode.get("externalUrl"));
            clips.add(clip);
        }
        if (!s.get(4).getAsString().equals("none")) {
            o.add("episodeclips", clips);
        }
        if (withEpisodes) {
            o.add("allepisodes", all);
        }
        return o;
    }

    private List<JsonArray> showEpisodes(int show) {
        List<JsonArray> list = new ArrayList<>();
        for (JsonArray e : episodes.values()) {
            if (e.get(1).getAsInt() == show) {
                list.add(e);
            }
        }
        return list;
    }

    /** An episode: [id, show, title]. */
    private JsonObject episode(JsonArray e) {
        JsonArray show = shows.get(e.get(1).getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("episodeId", e.get(0).getAsInt());
        o.addProperty("showId", e.get(1).getAsInt());
        o.addProperty("showName", show.get(1).getAsString());
        o.addProperty("title", e.get(2).getAsString());
        o.addProperty("image", "shows/" + e.get(1).getAsInt() + ".jpg");
        String kind = show.get(4).getAsString();
        if (!kind.equals("none")) {
            o.addProperty("externalUrl", (kind.equals("file") ? "file:///episodes/" : API + "stream/episode/") + e.get(0).getAsInt() + ".mp3");
        }
        return o;
    }

    private OnlineServer.Reply talkCatalog(String method, OnlineServer.Request r) {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        switch (method) {
            case "getCategories":
            case "getCategory":
                for (JsonArray c : categories.values()) {
                    if (method.equals("getCategory") && c.get(0).getAsInt() != r.intParam("categoryId", -1)) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("categoryId", c.get(0).getAsInt());
                    o.addProperty("name", c.get(1).getAsString());
                    o.addProperty("description", c.get(2).getAsString());
                    if ("true".equals(r.param("includeShow"))) {
                        JsonArray members = new JsonArray();
                        for (JsonArray s : shows.values()) {
                            if (s.get(3).getAsInt() == c.get(0).getAsInt()) {
                                members.add(show(s, false));
                            }
                        }
                        o.add("shows", members);
                    }
                    list.add(o);
                }
                out.add("categories", list);
                return json(out);
            case "getShow": {
                JsonArray s = shows.get(r.intParam("showId", 0));
                JsonObject show;
                if (s == null) {
                    show = new JsonObject();
                    show.addProperty("title", "error");
                } else {
                    show = show(s, true);
                }
                out.add("showRestValue", show);
                return json(out);
            }
            default:
                return null;
        }
    }

    /** Calls on a profile's stations: add, all, and <station>/getTracks, getNextEpisodes, remove, thumbs. */
    private OnlineServer.Reply station(Profile profile, String type, String rest, OnlineServer.Request r) {
        String key = type.equals("LR") ? "liveRadioStations" : type.equals("CT") ? "talkStations" : "radioStations";
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        out.add(key, list);
        if (rest.equals("add") && "POST".equals(r.method)) {
            Station s;
            if (type.equals("LR")) {
                int id = r.intParam("liveRadioStationId", 0);
                if (!stations.containsKey(id)) {
                    return error(404, "no such station");
                }
                s = add(profile, "LR", "", id);
            } else if (type.equals("CT")) {
                int id = r.intParam("showId", 0);
                if (!shows.containsKey(id)) {
                    return error(404, "no such show");
                }
                s = add(profile, "CT", "", id);
            } else if (r.param("artistId") != null && artists.containsKey(r.intParam("artistId", 0))) {
                s = add(profile, "CR", "ARTIST", r.intParam("artistId", 0));
            } else if (r.param("trackId") != null && tracks.containsKey(r.intParam("trackId", 0))) {
                s = add(profile, "CR", "TRACK", r.intParam("trackId", 0));
            } else {
                return error(400, "no seed");
            }
            s.lastPlayed = ++clock;
            list.add(entry(s, null));
            return json(out);
        }
        if (rest.equals("all")) {
            List<Station> all = new ArrayList<>();
            for (Station s : profile.stations) {
                if (s.type.equals(type)) {
                    all.add(s);
                }
            }
            all.sort(Comparator.comparingLong((Station s) -> s.lastPlayed).reversed());
            for (Station s : all) {
                list.add(entry(s, null));
            }
            return json(out);
        }
        String[] p = rest.split("/");
        Station s = p.length == 2 ? find(profile, type, p[0]) : null;
        if (s == null) {
            return p.length == 2 ? error(404, "no such station") : null;
        }
        switch (p[1]) {
            case "getTracks": {
                List<JsonArray> seeds = new ArrayList<>();
                int artist = s.stationType.equals("ARTIST") ? s.seed : tracks.get(s.seed).get(2).getAsInt();
                if (s.stationType.equals("TRACK")) {
                    seeds.add(tracks.get(s.seed));
                }
                for (JsonArray t : tracks.values()) {
                    if (t.get(2).getAsInt() == artist && t.get(0).getAsInt() != (s.stationType.equals("TRACK") ? s.seed : -1)) {
                        seeds.add(t);
                    }
                }
                JsonArray next = new JsonArray();
                for (int i = 0; i < r.intParam("reqTracks", 1) && !seeds.isEmpty(); i++) {
                    next.add(track(seeds.get(s.next++ % seeds.size())));
                }
                s.lastPlayed = ++clock;
                list.add(entry(s, next));
                return json(out);
            }
            case "getNextEpisodes": {
                List<JsonArray> all = showEpisodes(s.seed);
                JsonArray next = new JsonArray();
                if (!all.isEmpty()) {
                    next.add(episode(all.get(s.next++ % all.size())));
                }
                s.lastPlayed = ++clock;
                list.add(entry(s, next));
                return json(out);
            }
            case "remove":
                profile.stations.remove(s);
                return json(out);
            case "thumbsUpTrack":
            case "thumbsUpEpisode":
            case "thumbsDownTrack":
            case "thumbsDownEpisode": {
                String item = r.param(p[1].endsWith("Track") ? "trackId" : "episodeId");
                if (item == null || !"POST".equals(r.method)) {
                    return error(400, "nothing to rate");
                }
                List<String> to = p[1].startsWith("thumbsUp") ? s.thumbsUp : s.thumbsDown;
                (to == s.thumbsUp ? s.thumbsDown : s.thumbsUp).remove(item);
                if (!to.contains(item)) {
                    to.add(item);
                }
                list.add(entry(s, null));
                return json(out);
            }
            default:
                return null;
        }
    }

    private JsonObject entry(Station s, JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("favorite", s.favorite);
        if (s.type.equals("LR")) {
            o.addProperty("liveRadioStationID", Integer.parseInt(s.id));
            o.addProperty("liveRadioStationName", s.name);
        } else if (s.type.equals("CT")) {
            o.addProperty("talkStationId", s.id);
            o.addProperty("name", s.name);
            o.addProperty("seedShow", s.seed);
            if (items != null) {
                o.add("episodes", items);
            }
        } else {
            o.addProperty("radioStationID", s.id);
            o.addProperty("radioStationName", s.name);
            o.addProperty("stationType", s.stationType);
            o.addProperty("artistSeed", s.stationType.equals("ARTIST") ? s.seed : 0);
            o.addProperty("trackSeed", s.stationType.equals("TRACK") ? s.seed : 0);
            if (items != null) {
                o.add("tracks", items);
            }
        }
        return o;
    }

    /** The stream of a custom-radio track (playedFrom 101) or a talk episode (501) for a signed-in profile. */
    private OnlineServer.Reply streamUrl(OnlineServer.Request r) {
        Profile profile = byId(r.intParam("profileId", -1));
        int content = r.intParam("contentId", 0);
        int from = r.intParam("playedFrom", 0);
        if (profile == null || !"POST".equals(r.method)) {
            return error(401, "not signed in");
        }
        if (from == 101 && tracks.containsKey(content) || from == 501 && episodes.containsKey(content)) {
            JsonObject out = new JsonObject();
            out.addProperty("url", API + "stream/" + (from == 101 ? "track/" : "episode/") + content + ".mp3");
            out.addProperty("playerKey", "pk-" + profile.id + "-" + r.param("stationId") + "-" + content);
            return json(out);
        }
        return error(404, "no such content");
    }

    /** Playlist files of live stations (.pls, the entries are its numbered streams) and the streams. */
    private OnlineServer.Reply stream(String file) {
        if (file.startsWith("live/") && file.endsWith(".pls")) {
            JsonArray s = stations.get(Integer.parseInt(file.substring(5, file.length() - 4)));
            if (s == null) {
                return null;
            }
            StringBuilder text = new StringBuilder("[playlist]\nNumberOfEntries=2\n");
            for (int i = 1; i <= 2; i++) {
                text.append("File").append(i).append('=').append(API).append("stream/live/").append(s.get(0).getAsInt())
                        .append('-').append(i).append(".mp3\n").append("Title").append(i).append('=').append(s.get(1).getAsString()).append('\n');
            }
            return OnlineServer.Reply.text("audio/x-scpls", text.append("Version=2\n").toString());
        }
        // Every stream path that is not a live .pls playlist gets the same four bytes, whatever
        // the track, episode, preview or station id, even one not in the catalog, where the real
        // service streams actual audio for the content asked for.
        return new OnlineServer.Reply(200, "audio/mpeg", new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x00});
    }

    private static OnlineServer.Reply json(JsonObject o) {
        return OnlineServer.Reply.json(o);
    }

    private static OnlineServer.Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new OnlineServer.Reply(status, "application/json; charset=utf-8", o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
