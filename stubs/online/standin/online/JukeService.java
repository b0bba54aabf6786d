// Stand-in for the juke music service's web API (*.api.247e.com), as the app's juke/ screens call it:
// the country check (juke.api.247e.com), the link directory (http://msh-360.api.247e.com), sign-in
// (MSH token: password and refresh grants; STS token from the MSH token), subscriptions and purchases,
// and the catalog, the user's favourites and playlists. The API is link-driven: every document lists
// {"rel","href"} links (and "linkTemplates") that the next request follows; lists are paged with
// pageIndex=N and carry a "next" link while there is more. User documents need "Authorization: Bearer
// <STS token>" and answer 401 with WWW-Authenticate when the token is missing, unknown or expired.
// Data comes from the catalog's "juke" key; the accounts start with its "library" and the subscription
// date given there (in the past: unpaid); only a test sets an account paid. Edits are kept in memory.
package standin.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers HTTP requests for an in-memory imitation of a music service's web API, with every
 * request going through handle, which picks the branch by host and then by path and method.
 * Sign-in is two steps: a password or refresh grant gives an access token, and a swt-bearer grant
 * with that token as its assertion gives the bearer token that user, subscription and purchase
 * paths look up. Catalog documents are built from the catalog JSON's positional rows, and lists
 * are cut into pages with a "next" link. Playlists, favourites and tokens live in maps that these
 * synchronized methods share, and a single nextId counter feeds every generated id.
 */
public final class JukeService implements OnlineServer.Service {
    static final String HOSTS = "juke.api.247e.com msh-360.api.247e.com sts.api.247e.com purchase.api.247e.com play.api.247e.com";
    private static final String API = "https://msh-360.api.247e.com";
    private static final String PLAY = "https://play.api.247e.com";

    /** A playlist: the public ones ("mixtapes") and the accounts' own; entries are track ids. */
    public static final class Playlist {
        public final String id;
        public String name;
        public String visibility;
        public final String owner;
        public final List<String> tracks = new ArrayList<>();
        final List<Integer> entryIds = new ArrayList<>();
        int etag = 1;

        Playlist(String id, String name, String visibility, String owner) {
            this.id = id;
            this.name = name;
            this.visibility = visibility;
            this.owner = owner;
        }
    }

    /** An account of the catalog: its credentials, subscription and library. */
    public static final class Account {
        public final String username;
        final String password;
        /** End of the subscription (ISO instant), or null. Only a test changes it. */
        public volatile String subscribedUntil;
        /** The subscription is paid: never, whatever the clock says, until a test sets it. */
        public volatile boolean active;
        public final List<String> playlists = new ArrayList<>();
        public final List<String> favoriteTracks = new ArrayList<>();
        public final List<String> favoriteAlbums = new ArrayList<>();
        public final List<String> favoriteArtists = new ArrayList<>();

        Account(String username, String password, String subscribedUntil) {
            this.username = username;
            this.password = password;
            this.subscribedUntil = subscribedUntil;
        }

        public boolean paid() {
            return subscribedUntil != null && active;
        }
    }

    private final String country;
    /** Items per page of a list. */
    private final int page;
    private final JsonObject catalog;
    private final Map<String, JsonArray> artists = new LinkedHashMap<>();
    private final Map<String, JsonArray> albums = new LinkedHashMap<>();
    private final Map<String, JsonArray> tracks = new LinkedHashMap<>();
    private final Map<String, JsonObject> genres = new LinkedHashMap<>();
    private final Map<String, JsonObject> radios = new LinkedHashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final List<String> mixtapes = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** MSH access and refresh tokens, and the STS (bearer) tokens, each to its account. */
    private final Map<String, Account> mshTokens = new LinkedHashMap<>();
    private final Map<String, Account> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Account> bearers = new LinkedHashMap<>();
    private int nextId = 1;

    JukeService(JsonObject catalog) {
        this.catalog = catalog;
        country = catalog.get("country").getAsString();
        page = catalog.get("pageSize").getAsInt();
        for (JsonElement e : catalog.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("albums")) {
            albums.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("tracks")) {
            tracks.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("genres")) {
            genres.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : catalog.getAsJsonArray("radios")) {
            radios.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : catalog.getAsJsonArray("mixtapes")) {
            JsonObject o = e.getAsJsonObject();
            Playlist p = playlist(o, "public", null);
            mixtapes.add(p.id);
        }
        for (JsonElement e : catalog.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account(o.get("username").getAsString(), o.get("password").getAsString(),
                    o.has("subscribedUntil") ? o.get("subscribedUntil").getAsString() : null);
            JsonObject library = catalog.getAsJsonObject("library");
            for (JsonElement pl : library.getAsJsonArray("playlists")) {
                a.playlists.add(playlist(pl.getAsJsonObject(), "private", a.username).id);
            }
            a.favoriteTracks.addAll(strings(library.getAsJsonArray("favoriteTracks")));
            a.favoriteAlbums.addAll(strings(library.getAsJsonArray("favoriteAlbums")));
            a.favoriteArtists.addAll(strings(library.getAsJsonArray("favoriteArtists")));
            accounts.put(a.username, a);
        }
    }

    private Playlist playlist(JsonObject o, String visibility, String owner) {
        String id = owner == null ? o.get("id").getAsString() : "p" + nextId++;
        Playlist p = new Playlist(id, o.get("name").getAsString(), visibility, owner);
        for (String track : strings(o.getAsJsonArray("tracks"))) {
            p.tracks.add(track);
            p.entryIds.add(nextId++);
        }
        playlists.put(p.id, p);
        return p;
    }

    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    public synchronized Playlist playlist(String id) {
        return playlists.get(id);
    }

    /** The account's playlist of that name, or null. */
    public synchronized Playlist playlistNamed(String username, String name) {
        for (String id : accounts.get(username).playlists) {
            if (playlists.get(id).name.equals(name)) {
                return playlists.get(id);
            }
        }
        return null;
    }

    /** The bearer tokens handed out so far run out: the next request with one of them gets 401. */
    public synchronized void expireTokens() {
        bearers.clear();
        mshTokens.clear();
    }

    @Override
    public synchronized OnlineServer.Reply handle(OnlineServer.Request request) {
        String path = request.path.replaceAll("/+$", "");
        switch (request.host) {
            case "juke.api.247e.com":
                return path.isEmpty() ? json(obj("clientCountryCode", country)) : null;
            case "sts.api.247e.com":
                return "/oauth/token".equals(path) && "POST".equals(request.method) ? stsToken(request) : null;
            case "purchase.api.247e.com":
                return "/user-subscriptions".equals(path) ? subscriptions(request) : null;
            case "play.api.247e.com":
                return play(request, path);
            default:
                return msh(request, path);
        }
    }

    private OnlineServer.Reply msh(OnlineServer.Request request, String path) {
        String method = request.method;
        if (path.isEmpty()) {
            return json(links(null, "user:home", API + "/user-home", "sts:token", "https://sts.api.247e.com/oauth/token",
                    "msh:token", API + "/oauth/token", "purchase:user-subscriptions",
                    "https://purchase.api.247e.com/user-subscriptions"));
        }
        if ("/oauth/token".equals(path) && "POST".equals(method)) {
            return mshToken(request);
        }
        if ("/user-home".equals(path)) {
            return json(links(null, "catalog:home", API + "/catalog", "user:portal", API + "/portal",
                    "user:user", API + "/users/me"));
        }
        if ("/portal".equals(path)) {
            JsonObject o = links(null, "user:promoted-playlists", API + "/playlists?pageIndex=0");
            o.add("linkTemplates", links(null, "user:public-playlist", API + "/playlists/{id}").getAsJsonArray("links"));
            return json(o);
        }
        if (path.startsWith("/images/")) {
            return OnlineServer.Reply.image(path);
        }
        if (path.startsWith("/catalog")) {
            return catalog(request, path.substring("/catalog".length()));
        }
        if ("/playlists".equals(path)) {
            JsonArray list = new JsonArray();
            for (String id : mixtapes) {
                list.add(playlistJson(playlists.get(id)));
            }
            return page(request, "playlists", list);
        }
        if (path.startsWith("/playlists/") && playlists.containsKey(path.substring(11))) {
            return json(playlistJson(playlists.get(path.substring(11))));
        }
        if (path.startsWith("/users/me")) {
            Account account = bearer(request);
            if (account == null) {
                return unauthorized();
            }
            return user(request, account, path.substring("/users/me".length()));
        }
        return null;
    }

    // ---- sign-in ----

    private OnlineServer.Reply mshToken(OnlineServer.Request request) {
        String basic = request.headers.getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic ")
                || !new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).contains(":")) {
            return error(401, "invalid_client");
        }
        JsonObject body = body(request);
        Account account = null;
        String grant = string(body, "grant_type");
        if ("password".equals(grant)) {
            Account a = accounts.get(string(body, "username"));
            account = a != null && a.password.equals(string(body, "password")) ? a : null;
        } else if ("refresh_token".equals(grant)) {
            account = refreshTokens.remove(string(body, "refresh_token"));
        }
        if (account == null) {
            return error(400, "invalid_grant");
        }
        String access = "msh-" + nextId++;
        String refresh = "refresh-" + nextId++;
        mshTokens.put(access, account);
        refreshTokens.put(refresh, account);
        JsonObject o = obj("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "bearer");
        return json(o);
    }

    private OnlineServer.Reply stsToken(OnlineServer.Request request) {
        JsonObject body = body(request);
        Account account = "urn:ietf:params:oauth:grant-type:swt-bearer".equals(string(body, "grant_type"))
                ? mshTokens.get(string(body, "assertion")) : null;
        if (account == null) {
            return error(400, "invalid_grant");
        }
        String bearer = "sts-" + nextId++;
        bearers.put(bearer, account);
        JsonObject o = obj("access_token", bearer);
        o.addProperty("token_type", "bearer");
        return json(o);
    }

    private OnlineServer.Reply subscriptions(OnlineServer.Request request) {
        Account account = bearer(request);
        if (account == null) {
            return unauthorized();
        }
        JsonArray list = new JsonArray();
        if (account.subscribedUntil != null) {
            JsonObject s = obj("expiryDate", account.subscribedUntil);
            s.addProperty("isActive", account.paid());
            s.addProperty("isRecurring", false);
            list.add(s);
        }
        JsonObject o = new JsonObject();
        o.add("subscriptions", list);
        return json(o);
    }

    private OnlineServer.Reply play(OnlineServer.Request request, String path) {
        if ("/purchased-music".equals(path)) {
            if (bearer(request) == null) {
                return unauthorized();
            }
            return page(request, "purchases", new JsonArray());
        }
        if (path.startsWith("/samples/") && tracks.containsKey(path.substring(9))) {
            return new OnlineServer.Reply(200, "audio/mpeg", ("juke sample " + path.substring(9)).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private Account bearer(OnlineServer.Request request) {
        String auth = request.headers.getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? bearers.get(auth.substring(7).trim()) : null;
    }

    // ---- catalog ----

    private OnlineServer.Reply catalog(OnlineServer.Request request, String path) {
        String[] p = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        if (p.length == 0) {
            JsonObject o = links(null, "catalog:genres", API + "/catalog/genres",
                    "catalog:promoted-albums", API + "/catalog/promoted-albums",
                    "catalog:album-charts", API + "/catalog/album-charts",
                    "catalog:track-charts", API + "/catalog/track-charts",
                    "catalog:radios", API + "/catalog/radios");
            o.add("linkTemplates", links(null,
                    "catalog:album-search", API + "/catalog/search/albums?criterion={criterion}&pageIndex=0",
                    "catalog:track-search", API + "/catalog/search/tracks?criterion={criterion}&pageIndex=0",
                    "catalog:artist-search", API + "/catalog/search/artists?criterion={criterion}&pageIndex=0")
                    .getAsJsonArray("links"));
            return json(o);
        }
        switch (p[0]) {
            case "genres":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    for (JsonObject g : genres.values()) {
                        list.add(named(g.get("name").getAsString(), "catalog:genre", API + "/catalog/genres/" + g.get("id").getAsString()));
                    }
                    return json(wrap("genres", list));
                }
                JsonObject genre = genres.get(p[1]);
                if (genre == null) {
                    return null;
                }
                String base = API + "/catalog/genres/" + p[1];
                if (p.length == 2) {
                    JsonArray list = new JsonArray();
                    list.add(named("Recommended albums", "catalog:recommended-albums-by-genre", base + "/recommended-albums?pageIndex=0"));
                    list.add(named("Popular albums", "catalog:popular-albums-by-genre", base + "/popular-albums?pageIndex=0"));
                    list.add(named("Popular tracks", "catalog:popular-tracks-by-genre", base + "/popular-tracks?pageIndex=0"));
                    return json(wrap("collections", list));
                }
                switch (p[2]) {
                    case "recommended-albums":
                        return page(request, "albums", albumList(strings(genre.getAsJsonArray("recommended")), null));
                    case "popular-albums":
                        return page(request, "albums", albumList(strings(genre.getAsJsonArray("popularAlbums")), null));
                    case "popular-tracks":
                        return page(request, "tracks", trackList(strings(genre.getAsJsonArray("popularTracks")), null));
                    default:
                        return null;
                }
            case "promoted-albums":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    list.add(named("New & recommended", "catalog:promoted-album-collection", API + "/catalog/promoted-albums/0"));
                    return json(wrap("collections", list));
                }
                return page(request, "albums", albumList(strings(catalog.getAsJsonArray("promoted")), null));
            case "album-charts":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    list.add(named("Top albums", "catalog:album-chart", API + "/catalog/album-charts/0"));
                    return json(wrap("charts", list));
                }
                return page(request, "albums", albumList(strings(catalog.getAsJsonArray("albumChart")), null));
            case "track-charts":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    list.add(named("Top tracks", "catalog:track-chart", API + "/catalog/track-charts/0"));
                    return json(wrap("charts", list));
                }
                return page(request, "tracks", trackList(strings(catalog.getAsJsonArray("trackChart")), null));
            case "radios":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    for (JsonObject r : radios.values()) {
                        JsonObject radio = named(r.get("name").getAsString(), "catalog:radio", API + "/catalog/radios/" + r.get("id").getAsString());
                        radio.getAsJsonArray("links").add(link("catalog:image-256x256", API + "/images/radio-" + r.get("id").getAsString() + ".png"));
                        list.add(radio);
                    }
                    return json(wrap("radios", list));
                }
                return radios.containsKey(p[1]) ? json(wrap("tracks", trackList(strings(radios.get(p[1]).getAsJsonArray("tracks")), null))) : null;
            case "albums":
                return p.length == 2 && albums.containsKey(p[1]) ? json(albumJson(p[1], true, null)) : null;
            case "tracks":
                return p.length == 2 && tracks.containsKey(p[1]) ? json(trackJson(p[1], null)) : null;
            case "artists":
                if (!artists.containsKey(p.length > 1 ? p[1] : "")) {
                    return null;
                }
                if (p.length == 2) {
                    return json(artistJson(p[1]));
                }
                switch (p[2]) {
                    case "albums":
                        return page(request, "albums", albumList(albumsOf(p[1], null), null));
                    case "tracks":
                        return page(request, "tracks", trackList(tracksOf(p[1], null), null));
                    case "similar": {
                        JsonArray list = new JsonArray();
                        JsonObject similar = catalog.getAsJsonObject("similar");
                        for (String id : similar.has(p[1]) ? strings(similar.getAsJsonArray(p[1])) : List.<String>of()) {
                            list.add(artistJson(id));
                        }
                        return page(request, "artists", list);
                    }
                    default:
                        return null;
                }
            case "search": {
                String criterion = request.param("criterion");
                String q = criterion == null ? "" : criterion.toLowerCase(Locale.ROOT);
                List<String> found = new ArrayList<>();
                Map<String, JsonArray> source = p.length < 2 ? Map.of()
                        : "albums".equals(p[1]) ? albums : "tracks".equals(p[1]) ? tracks : "artists".equals(p[1]) ? artists : Map.of();
                for (JsonArray row : source.values()) {
                    if (row.get(1).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(row.get(0).getAsString());
                    }
                }
                if (source == albums) {
                    return page(request, "albums", albumList(found, null));
                } else if (source == tracks) {
                    return page(request, "tracks", trackList(found, null));
                }
                JsonArray list = new JsonArray();
                for (String id : found) {
                    list.add(artistJson(id));
                }
                return page(request, "artists", list);
            }
            default:
                return null;
        }
    }

    // ---- the signed-in user ----

    private OnlineServer.Reply user(OnlineServer.Request request, Account account, String path) {
        String[] p = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        String method = request.method;
        String me = API + "/users/me";
        if (p.length == 0) {
            return json(links(null, "user:playlists", me + "/playlists?pageIndex=0",
                    "user:favorite-tracks", me + "/favorite-tracks?pageIndex=0",
                    "user:favorite-artists", me + "/favorite-artists?pageIndex=0",
                    "user:favorite-albums", me + "/favorite-albums?pageIndex=0"));
        }
        switch (p[0]) {
            case "playlists": {
                if (p.length == 1) {
                    if ("POST".equals(method)) {
                        return createPlaylist(request, account);
                    }
                    if ("PUT".equals(method)) {
                        String id = string(body(request), "id");
                        return id != null && account.playlists.contains(id) ? rename(request, playlists.get(id)) : null;
                    }
                    JsonArray list = new JsonArray();
                    for (String id : account.playlists) {
                        list.add(playlistJson(playlists.get(id)));
                    }
                    return page(request, "playlists", list);
                }
                Playlist playlist = account.playlists.contains(p[1]) ? playlists.get(p[1]) : null;
                if (playlist == null) {
                    return null;
                }
                if (p.length == 2) {
                    switch (method) {
                        case "DELETE":
                            account.playlists.remove(playlist.id);
                            playlists.remove(playlist.id);
                            return new OnlineServer.Reply(204, "application/json", new byte[0]);
                        case "PUT":
                            return rename(request, playlist);
                        default:
                            return playlistReply(playlist);
                    }
                }
                if ("entries".equals(p[2]) && p.length == 3 && "POST".equals(method)) {
                    JsonObject body = body(request);
                    String track = trackOf(body.getAsJsonArray("links"));
                    if (track == null) {
                        return error(400, "invalid_entry");
                    }
                    int position = body.has("position") ? body.get("position").getAsInt() : playlist.tracks.size() + 1;
                    int at = Math.max(0, Math.min(playlist.tracks.size(), position - 1));
                    playlist.tracks.add(at, track);
                    playlist.entryIds.add(at, nextId++);
                    playlist.etag++;
                    return playlistReply(playlist);
                }
                if ("entries".equals(p[2]) && p.length == 4 && "DELETE".equals(method)) {
                    int index = playlist.entryIds.indexOf(Integer.parseInt(p[3]));
                    if (index < 0) {
                        return null;
                    }
                    playlist.entryIds.remove(index);
                    playlist.tracks.remove(index);
                    playlist.etag++;
                    return new OnlineServer.Reply(204, "application/json", new byte[0]);
                }
                return null;
            }
            case "favorite-tracks":
                if (p.length == 1) {
                    return page(request, "favoriteTracks", trackList(account.favoriteTracks, account));
                }
                return favorite(method, account.favoriteTracks, p[1], tracks.containsKey(p[1]) ? trackJson(p[1], account) : null);
            case "favorite-albums":
                if (p.length == 1) {
                    return page(request, "favoriteAlbums", albumList(account.favoriteAlbums, account));
                }
                if (p.length == 3 && "tracks".equals(p[2])) {
                    List<String> ids = new ArrayList<>();
                    for (String track : account.favoriteTracks) {
                        if (tracks.get(track).get(2).getAsString().equals(p[1])) {
                            ids.add(track);
                        }
                    }
                    return page(request, "favoriteTracks", trackList(ids, account));
                }
                return favorite(method, account.favoriteAlbums, p[1], albums.containsKey(p[1]) ? albumJson(p[1], false, account) : null);
            case "favorite-artists":
                if (p.length == 1) {
                    JsonArray list = new JsonArray();
                    for (String id : account.favoriteArtists) {
                        list.add(artistJson(id));
                    }
                    return page(request, "favoriteArtists", list);
                }
                if (p.length == 3 && "albums".equals(p[2])) {
                    return page(request, "favoriteAlbums", albumList(albumsOf(p[1], account.favoriteAlbums), account));
                }
                if (p.length == 3 && "tracks".equals(p[2])) {
                    return page(request, "favoriteTracks", trackList(tracksOf(p[1], account.favoriteTracks), account));
                }
                return favorite(method, account.favoriteArtists, p[1], artists.containsKey(p[1]) ? artistJson(p[1]) : null);
            default:
                return null;
        }
    }

    /** GET: the item if it is a favourite (404 if not); POST adds it, DELETE removes it. */
    private OnlineServer.Reply favorite(String method, List<String> favorites, String id, JsonObject item) {
        if (item == null) {
            return null;
        }
        switch (method) {
            case "POST":
                if (!favorites.contains(id)) {
                    favorites.add(id);
                }
                return json(item);
            case "DELETE":
                return favorites.remove(id) ? new OnlineServer.Reply(204, "application/json", new byte[0]) : null;
            default:
                return favorites.contains(id) ? json(item) : null;
        }
    }

    /** PUT of a playlist's name and visibility, if its ETag (If-Match) is the current one. */
    private OnlineServer.Reply rename(OnlineServer.Request request, Playlist playlist) {
        String match = request.headers.getFirst("If-Match");
        if (match != null && !match.equals("\"" + playlist.etag + "\"")) {
            return error(412, "precondition_failed");
        }
        JsonObject body = body(request);
        playlist.name = string(body, "name") == null ? playlist.name : string(body, "name");
        playlist.visibility = string(body, "visibility") == null ? playlist.visibility : string(body, "visibility");
        playlist.etag++;
        return playlistReply(playlist);
    }

    private OnlineServer.Reply createPlaylist(OnlineServer.Request request, Account account) {
        JsonObject body = body(request);
        String name = string(body, "name");
        if (name == null || name.isEmpty()) {
            return error(400, "invalid_playlist");
        }
        Playlist playlist = new Playlist("p" + nextId++, name, string(body, "visibility") == null ? "private" : string(body, "visibility"), account.username);
        if (body.has("entries")) {
            for (JsonElement e : body.getAsJsonArray("entries")) {
                String track = trackOf(e.getAsJsonObject().getAsJsonArray("links"));
                if (track != null) {
                    playlist.tracks.add(track);
                    playlist.entryIds.add(nextId++);
                }
            }
        }
        playlists.put(playlist.id, playlist);
        account.playlists.add(playlist.id);
        OnlineServer.Reply reply = playlistReply(playlist);
        return new OnlineServer.Reply(201, reply.type, reply.body);
    }

    /** The track an entry's links name: the last path segment of its catalog:track (or play:track) href. */
    private String trackOf(JsonArray links) {
        if (links != null) {
            for (JsonElement e : links) {
                String rel = string(e.getAsJsonObject(), "rel");
                String href = string(e.getAsJsonObject(), "href");
                if (href != null && ("catalog:track".equals(rel) || "play:track".equals(rel))) {
                    String id = href.replaceAll("[?#].*$", "").replaceAll("/+$", "");
                    id = id.substring(id.lastIndexOf('/') + 1);
                    return tracks.containsKey(id) ? id : null;
                }
            }
        }
        return null;
    }

    // ---- documents ----

    private JsonObject trackJson(String id, Account account) {
        JsonArray t = tracks.get(id);
        JsonArray album = albums.get(t.get(2).getAsString());
        JsonArray artist = artists.get(album.get(2).getAsString());
        JsonObject o = obj("id", id);
        o.addProperty("name", t.get(1).getAsString());
        o.addProperty("artistName", artist.get(1).getAsString());
        o.addProperty("albumName", album.get(1).getAsString());
        o.addProperty("lengthInSeconds", t.get(3).getAsInt());
        o.addProperty("genre", album.get(4).getAsString());
        o.addProperty("label", album.get(5).getAsString());
        o.addProperty("releaseYear", album.get(3).getAsString());
        links(o, "catalog:track", API + "/catalog/tracks/" + id,
                "catalog:album", API + "/catalog/albums/" + album.get(0).getAsString(),
                "catalog:artist", API + "/catalog/artists/" + artist.get(0).getAsString(),
                "play:track", PLAY + "/tracks/" + id,
                "play:track-sample", PLAY + "/samples/" + id,
                "user:favorite-track", API + "/users/me/favorite-tracks/" + id);
        images(o, "album-" + album.get(0).getAsString());
        return o;
    }

    private JsonObject albumJson(String id, boolean withTracks, Account account) {
        JsonArray a = albums.get(id);
        JsonArray artist = artists.get(a.get(2).getAsString());
        List<String> ids = tracksOfAlbum(id);
        int length = 0;
        for (String t : ids) {
            length += tracks.get(t).get(3).getAsInt();
        }
        JsonObject o = obj("id", id);
        o.addProperty("name", a.get(1).getAsString());
        o.addProperty("artistName", artist.get(1).getAsString());
        o.addProperty("releaseYear", a.get(3).getAsString());
        o.addProperty("genre", a.get(4).getAsString());
        o.addProperty("label", a.get(5).getAsString());
        o.addProperty("lengthInSeconds", length);
        o.addProperty("trackCount", ids.size());
        if (withTracks) {
            o.add("tracks", trackList(ids, account));
        }
        links(o, "catalog:album", API + "/catalog/albums/" + id,
                "catalog:artist", API + "/catalog/artists/" + artist.get(0).getAsString(),
                "user:favorite-album", API + "/users/me/favorite-albums/" + id,
                "user:favorite-tracks-by-album", API + "/users/me/favorite-albums/" + id + "/tracks?pageIndex=0");
        images(o, "album-" + id);
        return o;
    }

    private JsonObject artistJson(String id) {
        JsonObject o = obj("id", id);
        o.addProperty("name", artists.get(id).get(1).getAsString());
        String c = API + "/catalog/artists/" + id;
        String u = API + "/users/me/favorite-artists/" + id;
        links(o, "catalog:artist", c, "catalog:artist-albums", c + "/albums?pageIndex=0",
                "catalog:artist-tracks", c + "/tracks?pageIndex=0", "catalog:similar-artists", c + "/similar?pageIndex=0",
                "user:favorite-artist", u, "user:favorite-albums-by-artist", u + "/albums?pageIndex=0",
                "user:favorite-tracks-by-artist", u + "/tracks?pageIndex=0");
        images(o, "artist-" + id);
        return o;
    }

    private JsonObject playlistJson(Playlist p) {
        JsonObject o = obj("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("description", "");
        o.addProperty("visibility", p.visibility);
        o.addProperty("createdAt", "2026-11-02T10:00:00Z");
        o.addProperty("lastModified", "2026-12-01T10:00:00Z");
        String base = p.owner == null ? API + "/playlists/" + p.id : API + "/users/me/playlists/" + p.id;
        JsonArray entries = new JsonArray();
        for (int i = 0; i < p.tracks.size(); i++) {
            String track = p.tracks.get(i);
            JsonObject e = obj("name", tracks.get(track).get(1).getAsString());
            e.addProperty("position", i + 1);
            links(e, "catalog:track", API + "/catalog/tracks/" + track,
                    "user:playlist-entry", base + "/entries/" + p.entryIds.get(i),
                    "catalog:image-128x128", API + "/images/album-" + tracks.get(track).get(2).getAsString() + ".png");
            entries.add(e);
        }
        o.add("entries", entries);
        if (p.owner == null) {
            links(o, "user:public-playlist", base);
        } else {
            links(o, "user:playlist", base, "user:playlist-entries", base + "/entries",
                    "user:playlists", API + "/users/me/playlists");
        }
        images(o, p.tracks.isEmpty() ? "playlist-" + p.id : "album-" + tracks.get(p.tracks.get(0)).get(2).getAsString());
        return o;
    }

    private OnlineServer.Reply playlistReply(Playlist p) {
        OnlineServer.Reply reply = json(playlistJson(p));
        reply.headers.put("ETag", "\"" + p.etag + "\"");
        return reply;
    }

    private JsonArray trackList(List<String> ids, Account account) {
        JsonArray list = new JsonArray();
        for (String id : ids) {
            list.add(trackJson(id, account));
        }
        return list;
    }

    private JsonArray albumList(List<String> ids, Account account) {
        JsonArray list = new JsonArray();
        for (String id : ids) {
            list.add(albumJson(id, false, account));
        }
        return list;
    }

    private List<String> tracksOfAlbum(String album) {
        List<String> ids = new ArrayList<>();
        for (JsonArray t : tracks.values()) {
            if (t.get(2).getAsString().equals(album)) {
                ids.add(t.get(0).getAsString());
            }
        }
        return ids;
    }

    /** The artist's albums (only those among the favourites, if given). */
    private List<String> albumsOf(String artist, List<String> among) {
        List<String> ids = new ArrayList<>();
        for (JsonArray a : albums.values()) {
            String id = a.get(0).getAsString();
            if (a.get(2).getAsString().equals(artist) && (among == null || among.contains(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private List<String> tracksOf(String artist, List<String> among) {
        List<String> ids = new ArrayList<>();
        for (String album : albumsOf(artist, null)) {
            for (String id : tracksOfAlbum(album)) {
                if (among == null || among.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** One page (pageIndex) of the list under the key, with a "next" link while more follow. */
    private OnlineServer.Reply page(OnlineServer.Request request, String key, JsonArray all) {
        int index = request.intParam("pageIndex", 0);
        JsonArray items = new JsonArray();
        for (int i = index * page; i < Math.min(all.size(), (index + 1) * page); i++) {
            items.add(all.get(i));
        }
        JsonObject o = wrap(key, items);
        o.add("links", new JsonArray());
        if ((index + 1) * page < all.size()) {
            String path = "https://" + request.host + request.path + "?" + request.query.replace("pageIndex=" + index, "pageIndex=" + (index + 1));
            links(o, "next", path);
        }
        return json(o);
    }

    private void images(JsonObject o, String key) {
        for (String size : new String[]{"64x64", "128x128", "256x256"}) {
            o.getAsJsonArray("links").add(link("catalog:image-" + size, API + "/images/" + key + "-" + size + ".png"));
        }
    }

    private static JsonObject named(String name, String rel, String href) {
        JsonObject o = obj("name", name);
        links(o, rel, href);
        return o;
    }

    /** Adds {"rel","href"} pairs to the object's "links" (a new object if null). */
    private static JsonObject links(JsonObject o, String... relHref) {
        o = o == null ? new JsonObject() : o;
        if (!o.has("links")) {
            o.add("links", new JsonArray());
        }
        for (int i = 0; i < relHref.length; i += 2) {
            o.getAsJsonArray("links").add(link(relHref[i], relHref[i + 1]));
        }
        return o;
    }

    private static JsonObject link(String rel, String href) {
        JsonObject l = obj("rel", rel);
        l.addProperty("href", href);
        return l;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject wrap(String key, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add(key, list);
        return o;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject body(OnlineServer.Request request) {
        try {
            JsonElement e = JsonParser.parseString(request.body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static OnlineServer.Reply json(JsonObject o) {
        return OnlineServer.Reply.json(o);
    }

    private static OnlineServer.Reply error(int status, String error) {
        return new OnlineServer.Reply(status, "application/json; charset=utf-8",
                obj("error", error).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 401 with the challenge Android's HTTP client needs to hand the status on. */
    private static OnlineServer.Reply unauthorized() {
        OnlineServer.Reply reply = error(401, "invalid_token");
        reply.headers.put("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        return reply;
    }
}
