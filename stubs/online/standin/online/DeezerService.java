// Stand-in for Deezer's web API (api.deezer.com) and its sign-in (connect.deezer.com), as the app's
// deezer/ screens call them: lists as {"data":[...],"total":n,"next":url} paged by index and
// nb_items/limit, the batch call, the signed-in user's library (playlists, loved tracks, favourite
// albums and artists) with its edits kept in memory, editorial/charts, recommendations, radios, search
// and cover images, and the streams the speaker fetches (streaming_url.php). Sign-in accepts the
// credentials given and returns a token; the account starts with the catalog's "library" and without a
// subscription: streams are refused until a test sets premium. Unreadable tracks stay unreadable.
package standin.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Loads the catalog once into maps keyed by id, where artists, albums and tracks are positional
 * JSON arrays and editorials, radios and playlists are objects, then answers every request under
 * the instance lock. handle sends sign-in, image, streaming_url.php and batch requests to their
 * own methods, and call dispatches the remaining paths on their first segment, resolving user/me
 * through the token map filled by signIn. Accounts, their playlists and their favourites live only
 * in this instance, so a new instance starts from the catalog again, with ids for new accounts and
 * playlists counting up from 7000 once more. Every list reply goes through page.
 */
public final class DeezerService implements OnlineServer.Service {
    static final String API = "https://api.deezer.com";

    /** A playlist: the catalog's public ones and those of the accounts. */
    public static final class Playlist {
        public final long id;
        public String title;
        public final long creatorId;
        public final String creatorName;
        public final boolean loved;
        public final List<Long> tracks = new ArrayList<>();

        Playlist(long id, String title, long creatorId, String creatorName, boolean loved) {
            this.id = id;
            this.title = title;
            this.creatorId = creatorId;
            this.creatorName = creatorName;
            this.loved = loved;
        }
    }

    /** An account: made at its first sign-in from the catalog's "library". */
    public static final class User {
        public final long id;
        public final String mail;
        public final String name;
        public final long lovedPlaylist;
        /** Own playlists (the loved one first), then the followed ones. */
        public final List<Long> playlists = new ArrayList<>();
        public final List<Long> albums = new ArrayList<>();
        public final List<Long> artists = new ArrayList<>();
        /** Streams are served only with a subscription; only a test sets it. */
        public volatile boolean premium;

        User(long id, String mail, long lovedPlaylist) {
            this.id = id;
            this.mail = mail;
            this.name = mail.contains("@") ? mail.substring(0, mail.indexOf('@')) : mail;
            this.lovedPlaylist = lovedPlaylist;
        }
    }

    private final Map<Long, JsonArray> artists = new LinkedHashMap<>();
    private final Map<Long, JsonArray> albums = new LinkedHashMap<>();
    private final Map<Long, JsonArray> tracks = new LinkedHashMap<>();
    private final Map<Long, JsonObject> editorials = new LinkedHashMap<>();
    private final Map<Long, JsonObject> radios = new LinkedHashMap<>();
    private final JsonArray radioGenres;
    private final JsonObject recommendations;
    private final JsonObject library;
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new LinkedHashMap<>();
    private long nextId = 7000;

    DeezerService(JsonObject catalog) {
        for (JsonElement e : catalog.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("albums")) {
            albums.put(e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("tracks")) {
            tracks.put(e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("editorials")) {
            editorials.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        radioGenres = catalog.getAsJsonArray("radio_genres");
        for (JsonElement genre : radioGenres) {
            for (JsonElement radio : genre.getAsJsonObject().getAsJsonArray("radios")) {
                radios.put(radio.getAsJsonObject().get("id").getAsLong(), radio.getAsJsonObject());
            }
        }
        for (JsonElement e : catalog.getAsJsonArray("playlists")) {
            JsonObject o = e.getAsJsonObject();
            JsonArray creator = o.getAsJsonArray("creator");
            Playlist p = new Playlist(o.get("id").getAsLong(), o.get("title").getAsString(),
                    creator.get(0).getAsLong(), creator.get(1).getAsString(), false);
            p.tracks.addAll(ids(o.getAsJsonArray("tracks")));
            playlists.put(p.id, p);
        }
        recommendations = catalog.getAsJsonObject("recommendations");
        library = catalog.getAsJsonObject("library");
    }

    /** The account signed in with this mail, or null. */
    public synchronized User user(String mail) {
        return users.get(mail);
    }

    public synchronized Playlist playlist(long id) {
        return playlists.get(id);
    }

    @Override
    public synchronized OnlineServer.Reply handle(OnlineServer.Request request) {
        if (request.host.equals("connect.deezer.com")) {
            return request.path.equals("/oauth/access_token.php") ? OnlineServer.Reply.json(signIn(request)) : null;
        }
        String path = request.path.replaceAll("^/+|/+$", "");
        if (path.endsWith("/image")) {
            return OnlineServer.Reply.image(path);
        }
        Map<String, String> params = new LinkedHashMap<>();
        request.params.forEach((k, v) -> params.put(k, v.get(0)));
        if (path.equals("streaming_url.php")) {
            return stream(params);
        }
        JsonElement result = path.equals("batch") ? batch(params) : call(request.method, path, params);
        return result == null ? null : OnlineServer.Reply.json(result);
    }

    /** The audio of a track for the account of the token: one second of silence (8 kHz WAV). */
    private OnlineServer.Reply stream(Map<String, String> p) {
        User user = tokens.get(p.get("access_token"));
        JsonArray track = tracks.get(parse(String.valueOf(p.get("track_id"))));
        JsonObject error = user == null ? error("OAuthException", "Invalid OAuth access token", 300)
                : !user.premium ? error("PermissionException", "A Deezer subscription is needed to stream", 403)
                : track == null || track.get(4).getAsInt() == 0 ? error("DataException", "no data", 800) : null;
        if (error != null) {
            return new OnlineServer.Reply(403, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        }
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 8000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8000);
        while (wav.hasRemaining()) {
            wav.put((byte) 0x80);
        }
        return new OnlineServer.Reply(200, "audio/wav", wav.array());
    }

    private JsonObject signIn(OnlineServer.Request request) {
        String mail = request.param("mail");
        String password = request.param("password");
        if (mail == null || mail.isEmpty() || password == null || password.isEmpty()) {
            return error("OAuthException", "Wrong mail or password", 300);
        }
        User user = users.get(mail);
        if (user == null) {
            long lovedId = nextId++;
            user = new User(nextId++, mail, lovedId);
            Playlist loved = new Playlist(lovedId, "Loved tracks", user.id, user.name, true);
            loved.tracks.addAll(ids(library.getAsJsonArray("loved")));
            playlists.put(lovedId, loved);
            user.playlists.add(lovedId);
            for (JsonElement e : library.getAsJsonArray("playlists")) {
                Playlist own = new Playlist(nextId++, e.getAsJsonObject().get("title").getAsString(), user.id, user.name, false);
                own.tracks.addAll(ids(e.getAsJsonObject().getAsJsonArray("tracks")));
                playlists.put(own.id, own);
                user.playlists.add(own.id);
            }
            user.playlists.addAll(ids(library.getAsJsonArray("following")));
            user.albums.addAll(ids(library.getAsJsonArray("albums")));
            user.artists.addAll(ids(library.getAsJsonArray("artists")));
            users.put(mail, user);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires", 0);
        return reply;
    }

    /** GET /batch?methods=[{"request_method","relative_url","params"}]: the answers in request order. */
    private JsonElement batch(Map<String, String> params) {
        JsonArray results = new JsonArray();
        for (JsonElement e : JsonParser.parseString(params.get("methods")).getAsJsonArray()) {
            JsonObject method = e.getAsJsonObject();
            Map<String, String> sub = new LinkedHashMap<>();
            if (params.get("access_token") != null) {
                sub.put("access_token", params.get("access_token"));
            }
            if (method.has("params")) {
                method.getAsJsonObject("params").entrySet().forEach(p -> sub.put(p.getKey(), p.getValue().getAsString()));
            }
            String path = method.get("relative_url").getAsString().replaceAll("^/+|/+$", "");
            JsonElement result = call(method.get("request_method").getAsString().toUpperCase(Locale.ROOT), path, sub);
            results.add(result == null ? error("DataException", "no data", 800) : result);
        }
        JsonObject reply = new JsonObject();
        reply.add("batch_result", results);
        return reply;
    }

    private JsonElement call(String method, String path, Map<String, String> p) {
        String[] s = path.split("/");
        User me = tokens.get(p.get("access_token"));
        if (s[0].equals("user") && s.length > 1) {
            User user = s[1].equals("me") ? me : userById(parse(s[1]));
            if (user == null) {
                return error("OAuthException", "An active access token must be used to query information about the current user", 200);
            }
            if (s.length == 2) {
                return user(user);
            }
            switch (s[2]) {
                case "playlists":
                    return page(list(user.playlists, this::playlistJson), p, path, 25);
                case "albums":
                    return favourites(method, user.albums, p.get("album_id"), albums, this::album, p, path);
                case "artists":
                    return favourites(method, user.artists, p.get("artist_id"), artists, this::artist, p, path);
                case "recommendations":
                    return s.length == 4 ? recommendations(s[3], p, path) : null;
                default:
                    return null;
            }
        }
        long id = s.length > 1 ? parse(s[1]) : -1;
        switch (s[0]) {
            case "editorial":
                if (s.length == 1) {
                    List<JsonElement> list = new ArrayList<>();
                    editorials.values().forEach(e -> list.add(editorial(e)));
                    return page(list, p, path, 25);
                }
                JsonObject editorial = editorials.get(id);
                if (editorial == null || s.length != 3) {
                    return editorial == null ? error("DataException", "no data", 800) : editorial(editorial);
                }
                if (s[2].equals("selection")) {
                    return page(list(ids(editorial.getAsJsonArray("selection")), this::album), p, path, 25);
                }
                // Charts here hold only tracks, albums and artists, each paged with the same index
                // and limit and a default of 10; Deezer's chart also lists playlists.
                if (s[2].equals("charts")) {
                    JsonObject charts = editorial.getAsJsonObject("charts");
                    JsonObject reply = new JsonObject();
                    reply.add("tracks", page(list(ids(charts.getAsJsonArray("tracks")), this::track), p, path, 10));
                    reply.add("albums", page(list(ids(charts.getAsJsonArray("albums")), this::album), p, path, 10));
                    reply.add("artists", page(list(ids(charts.getAsJsonArray("artists")), this::artist), p, path, 10));
                    return reply;
                }
                return null;
            case "album":
                if (!albums.containsKey(id)) {
                    return error("DataException", "no data", 800);
                }
                if (s.length == 2) {
                    JsonObject album = album(id);
                    JsonObject albumTracks = new JsonObject();
                    albumTracks.add("data", array(list(albumTracks(id), this::track)));
                    album.add("tracks", albumTracks);
                    return album;
                }
                return s[2].equals("tracks") ? page(list(albumTracks(id), this::track), p, path, 25) : null;
            case "artist":
                if (!artists.containsKey(id)) {
                    return error("DataException", "no data", 800);
                }
                if (s.length == 2) {
                    return artist(id);
                }
                switch (s[2]) {
                    case "top": {
                        List<Long> top = artistTracks(id);
                        top.sort(Comparator.comparingLong(t -> -tracks.get(t).get(6).getAsLong()));
                        return page(list(top, this::track), p, path, 5);
                    }
                    case "albums":
                        return page(list(artistAlbums(id), this::album), p, path, 25);
                    // Artist radio here is only the artist's own readable tracks in catalog order,
                    // whereas Deezer's artist radio mixes in tracks of related artists.
                    case "radio": {
                        List<Long> radio = artistTracks(id);
                        radio.removeIf(t -> tracks.get(t).get(4).getAsInt() == 0);
                        return page(list(radio, this::track), p, path, 25);
                    }
                    default:
                        return null;
                }
            case "playlist": {
                Playlist playlist = playlists.get(id);
                if (playlist == null) {
                    return error("DataException", "no data", 800);
                }
                if (s.length == 2) {
                    JsonObject reply = playlistJson(id);
                    JsonObject list = new JsonObject();
                    list.add("data", array(list(playlist.tracks, this::track)));
                    reply.add("tracks", list);
                    return reply;
                }
                if (!s[2].equals("tracks")) {
                    return null;
                }
                if (method.equals("GET")) {
                    return page(list(playlist.tracks, this::track), p, path, 25);
                }
                if (me == null || me.id != playlist.creatorId) {
                    return error("OAuthException", "You must be the owner of the playlist", 200);
                }
                for (String song : String.valueOf(p.get("songs")).split(",")) {
                    long track = parse(song);
                    if (!tracks.containsKey(track) || playlist.tracks.contains(track) == method.equals("POST")) {
                        return error("DataException", method.equals("POST") ? "already in the playlist" : "not in the playlist", 801);
                    }
                    if (method.equals("POST")) {
                        playlist.tracks.add(track);
                    } else {
                        playlist.tracks.remove((Long) track);
                    }
                }
                return new JsonPrimitive(true);
            }
            case "radio":
                if (s.length == 2 && s[1].equals("genres")) {
                    JsonArray genres = new JsonArray();
                    for (JsonElement e : radioGenres) {
                        JsonObject genre = new JsonObject();
                        genre.add("id", e.getAsJsonObject().get("id"));
                        genre.add("title", e.getAsJsonObject().get("title"));
                        JsonArray list = new JsonArray();
                        for (JsonElement r : e.getAsJsonObject().getAsJsonArray("radios")) {
                            list.add(radio(r.getAsJsonObject()));
                        }
                        genre.add("radios", list);
                        genres.add(genre);
                    }
                    JsonObject reply = new JsonObject();
                    reply.add("data", genres);
                    return reply;
                }
                JsonObject radio = radios.get(id);
                if (radio == null) {
                    return error("DataException", "no data", 800);
                }
                return s.length == 2 ? radio(radio)
                        : page(list(ids(radio.getAsJsonArray("tracks")), this::track), p, path, 25);
            case "search":
                return search(s.length == 1 ? "track" : s[1], String.valueOf(p.get("q")), p, path);
            // Top-level objects such as track/{id}, genre and chart have no case and get null,
            // although Deezer's API serves them; the preview URLs that trackOnly hands out, under
            // track/, end here as well.
            default:
                return null;
        }
    }

    private JsonElement favourites(String method, List<Long> favourites, String itemId, Map<Long, JsonArray> known,
                                   java.util.function.LongFunction<JsonElement> json, Map<String, String> p, String path) {
        if (method.equals("GET")) {
            return page(list(favourites, json), p, path, 25);
        }
        long id = parse(itemId);
        if (!known.containsKey(id) || favourites.contains(id) == method.equals("POST")) {
            return error("DataException", method.equals("POST") ? "already a favourite" : "not a favourite", 801);
        }
        if (method.equals("POST")) {
            favourites.add(id);
        } else {
            favourites.remove((Long) id);
        }
        return new JsonPrimitive(true);
    }

    private JsonElement recommendations(String kind, Map<String, String> p, String path) {
        JsonArray ids = recommendations.getAsJsonArray(kind);
        if (ids == null) {
            return null;
        }
        java.util.function.LongFunction<JsonElement> json =
                kind.equals("tracks") ? this::track : kind.equals("albums") ? this::album : this::playlistJson;
        return page(list(ids(ids), json), p, path, 25);
    }

    /**
     * Search is a case-insensitive substring test over the named fields, returned in catalog
     * order, whereas Deezer orders its search results by relevance.
     */
    private JsonElement search(String kind, String q, Map<String, String> p, String path) {
        String query = q.trim().toLowerCase(Locale.ROOT);
        List<Long> found = new ArrayList<>();
        switch (kind) {
            case "track":
                for (JsonArray t : tracks.values()) {
                    JsonArray album = albums.get(t.get(2).getAsLong());
                    if (matches(query, t.get(1), album.get(1), artists.get(album.get(2).getAsLong()).get(1))) {
                        found.add(t.get(0).getAsLong());
                    }
                }
                return page(list(found, this::track), p, path, 25);
            case "album":
                for (JsonArray a : albums.values()) {
                    if (matches(query, a.get(1), artists.get(a.get(2).getAsLong()).get(1))) {
                        found.add(a.get(0).getAsLong());
                    }
                }
                return page(list(found, this::album), p, path, 25);
            case "artist":
                for (JsonArray a : artists.values()) {
                    if (matches(query, a.get(1))) {
                        found.add(a.get(0).getAsLong());
                    }
                }
                return page(list(found, this::artist), p, path, 25);
            default:
                return null;
        }
    }

    private static boolean matches(String query, JsonElement... fields) {
        for (JsonElement field : fields) {
            if (field.getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /** One page of a list: index (default 0) and nb_items or limit; "next" while more follow. */
    private static JsonObject page(List<JsonElement> items, Map<String, String> p, String path, int defaultLimit) {
        int index = Math.max(0, (int) parse(p.getOrDefault("index", "0")));
        String limitParam = p.containsKey("nb_items") ? p.get("nb_items") : p.get("limit");
        int limit = limitParam == null ? defaultLimit : Math.max(1, (int) parse(limitParam));
        JsonObject reply = new JsonObject();
        reply.add("data", array(items.subList(Math.min(index, items.size()), Math.min(index + limit, items.size()))));
        reply.addProperty("total", items.size());
        if (index + limit < items.size()) {
            StringBuilder next = new StringBuilder(API).append('/').append(path).append('?');
            p.forEach((k, v) -> {
                if (!k.equals("index")) {
                    next.append(encode(k)).append('=').append(encode(v)).append('&');
                }
            });
            reply.addProperty("next", next.append("index=").append(index + limit).toString());
        }
        return reply;
    }

    private JsonObject user(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("name", user.name);
        o.addProperty("firstname", user.name);
        o.addProperty("lastname", "");
        // The mail is given for any account asked for, including user/{id} of another account,
        // whereas Deezer's API returns email only for the signed-in user and only with the email
        // permission.
        o.addProperty("email", user.mail);
        o.addProperty("picture", API + "/user/" + user.id + "/image");
        // No case in call answers user/{id}/flow, so this tracklist link gets null here, while
        // Deezer's API serves a user's flow.
        o.addProperty("tracklist", API + "/user/" + user.id + "/flow");
        o.addProperty("type", "user");
        return o;
    }

    private User userById(long id) {
        for (User user : users.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private JsonElement artist(long id) {
        JsonArray a = artists.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", a.get(1).getAsString());
        o.addProperty("link", "https://www.deezer.com/artist/" + id);
        o.addProperty("picture", API + "/artist/" + id + "/image");
        o.addProperty("nb_album", artistAlbums(id).size());
        o.addProperty("nb_fan", a.get(2).getAsLong());
        o.addProperty("radio", true);
        o.addProperty("tracklist", API + "/artist/" + id + "/top?limit=50");
        o.addProperty("type", "artist");
        return o;
    }

    private JsonObject album(long id) {
        JsonArray a = albums.get(id);
        long artistId = a.get(2).getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", a.get(1).getAsString());
        o.addProperty("cover", API + "/album/" + id + "/image");
        o.addProperty("nb_tracks", albumTracks(id).size());
        o.addProperty("release_date", a.get(3).getAsString());
        o.addProperty("available", a.get(4).getAsInt() == 1);
        JsonObject artist = new JsonObject();
        artist.addProperty("id", artistId);
        artist.addProperty("name", artists.get(artistId).get(1).getAsString());
        artist.addProperty("picture", API + "/artist/" + artistId + "/image");
        artist.addProperty("type", "artist");
        o.add("artist", artist);
        o.addProperty("type", "album");
        return o;
    }

    private JsonElement track(long id) {
        JsonObject o = trackOnly(id);
        long alternative = tracks.get(id).get(5).getAsLong();
        if (alternative != 0) {
            o.add("alternative", trackOnly(alternative));
        }
        return o;
    }

    private JsonObject trackOnly(long id) {
        JsonArray t = tracks.get(id);
        long albumId = t.get(2).getAsLong();
        long artistId = albums.get(albumId).get(2).getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("readable", t.get(4).getAsInt() == 1);
        o.addProperty("title", t.get(1).getAsString());
        o.addProperty("link", "https://www.deezer.com/track/" + id);
        o.addProperty("duration", t.get(3).getAsLong());
        o.addProperty("rank", t.get(6).getAsLong());
        o.addProperty("preview", API + "/track/" + id + "/preview.mp3");
        JsonObject artist = new JsonObject();
        artist.addProperty("id", artistId);
        artist.addProperty("name", artists.get(artistId).get(1).getAsString());
        artist.addProperty("picture", API + "/artist/" + artistId + "/image");
        artist.addProperty("type", "artist");
        o.add("artist", artist);
        JsonObject album = new JsonObject();
        album.addProperty("id", albumId);
        album.addProperty("title", albums.get(albumId).get(1).getAsString());
        album.addProperty("cover", API + "/album/" + albumId + "/image");
        album.addProperty("type", "album");
        o.add("album", album);
        o.addProperty("type", "track");
        return o;
    }

    private JsonObject playlistJson(long id) {
        Playlist p = playlists.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", p.title);
        // Every playlist reports public as true here, whereas Deezer reports each playlist's own
        // setting.
        o.addProperty("public", true);
        o.addProperty("nb_tracks", p.tracks.size());
        o.addProperty("is_loved_track", p.loved);
        o.addProperty("link", "https://www.deezer.com/playlist/" + id);
        o.addProperty("picture", API + "/playlist/" + id + "/image");
        o.addProperty("tracklist", API + "/playlist/" + id + "/tracks");
        JsonObject creator = new JsonObject();
        creator.addProperty("id", p.creatorId);
        creator.addProperty("name", p.creatorName);
        creator.addProperty("type", "user");
        o.add("creator", creator);
        o.add("user", creator);
        o.addProperty("type", "playlist");
        return o;
    }

    private static JsonObject editorial(JsonObject e) {
        JsonObject o = new JsonObject();
        o.add("id", e.get("id"));
        o.add("name", e.get("name"));
        o.addProperty("picture", API + "/editorial/" + e.get("id").getAsLong() + "/image");
        o.addProperty("type", "editorial");
        return o;
    }

    private static JsonObject radio(JsonObject r) {
        JsonObject o = new JsonObject();
        o.add("id", r.get("id"));
        o.add("title", r.get("title"));
        o.addProperty("picture", API + "/radio/" + r.get("id").getAsLong() + "/image");
        o.addProperty("tracklist", API + "/radio/" + r.get("id").getAsLong() + "/tracks");
        o.addProperty("type", "radio");
        return o;
    }

    private List<Long> albumTracks(long albumId) {
        List<Long> list = new ArrayList<>();
        tracks.values().forEach(t -> {
            if (t.get(2).getAsLong() == albumId) {
                list.add(t.get(0).getAsLong());
            }
        });
        return list;
    }

    private List<Long> artistAlbums(long artistId) {
        List<Long> list = new ArrayList<>();
        albums.values().forEach(a -> {
            if (a.get(2).getAsLong() == artistId) {
                list.add(a.get(0).getAsLong());
            }
        });
        return list;
    }

    private List<Long> artistTracks(long artistId) {
        List<Long> list = new ArrayList<>();
        for (long album : artistAlbums(artistId)) {
            list.addAll(albumTracks(album));
        }
        return list;
    }

    private static List<JsonElement> list(List<Long> ids, java.util.function.LongFunction<JsonElement> json) {
        List<JsonElement> list = new ArrayList<>();
        ids.forEach(id -> list.add(json.apply(id)));
        return list;
    }

    private static JsonArray array(List<JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static List<Long> ids(JsonArray array) {
        List<Long> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsLong()));
        return list;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject error(String type, String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }
}
