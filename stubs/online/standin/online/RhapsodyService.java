// Stand-in for Rhapsody's "direct" web API (direct.rhapsody.com, and secure-direct.rhapsody.com for the
// account check), as the app's rhapsody/ screens call it: GET /<category>/data/methods/<method>.js with
// query parameters, JSON replies. metadata: new releases, top albums/tracks/artists (overall, per artist,
// per genre, ranked by the tracks' ranks), albums with their tracks, affiliated artists, the genre tree,
// programmed stations, featured playlists and staff picks, album/artist images (a top-level array, one
// element per id asked for); search: fastFind* by word prefix; library: the account's tracks, albums,
// artists and playlists, with its edits kept in memory (every account starts with the catalog's
// "library"). Lists are cut to [start, end) or [start, start + count). Sign-in is plain: logon and
// password must be a catalog account; a bad pair is answered with {"cause", "localizedMessage"}. It also
// serves the images and the tracks' preview streams (one second of silence) that its replies point at.
package standin.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the music API's GET /<category>/data/methods/<method>.js calls from catalog arrays held
 * in memory. Metadata and search methods only read the catalog, while library methods read and
 * edit a per-logon Library that is copied from the catalog's "library" at first use and lives only
 * in this object. Rankings are sums of the catalog tracks' rank fields, and prefix search matches,
 * case-insensitively, the start of any space-separated word of a name. Every account and library
 * call checks logon and password against the catalog accounts; a bad pair gives a JSON error
 * object, with status 200 for account and 401 for library. Unknown methods or ids and refused
 * edits return null, which the server turns into a 404.
 */
public final class RhapsodyService implements OnlineServer.Service {
    static final String BASE = "http://direct.rhapsody.com/";
    private static final Pattern METHOD = Pattern.compile("^/(\\w+)/data/methods/(\\w+)\\.js$");

    /** A playlist: featured ones from the catalog, and the accounts' own. */
    public static final class Playlist {
        public final String id;
        public final String name;
        public final List<String> tracks = new ArrayList<>();

        Playlist(String id, String name, List<String> tracks) {
            this.id = id;
            this.name = name;
            this.tracks.addAll(tracks);
        }
    }

    /** An account's library, made at its first use from the catalog's "library". */
    public static final class Library {
        public final List<String> tracks = new ArrayList<>();
        public final List<String> albums = new ArrayList<>();
        public final List<String> playlists = new ArrayList<>();
    }

    private final Map<String, JsonArray> artists = new LinkedHashMap<>();
    private final Map<String, JsonArray> albums = new LinkedHashMap<>();
    private final Map<String, JsonArray> tracks = new LinkedHashMap<>();
    private final JsonArray genres;
    private final JsonArray stations;
    private final List<String> featured = new ArrayList<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final JsonObject template;
    private final Map<String, Library> libraries = new LinkedHashMap<>();
    private int nextId = 900;
    /** The methods called so far, "category/method?query", in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    RhapsodyService(JsonObject catalog) {
        for (JsonElement e : catalog.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("albums")) {
            albums.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
        }
        for (JsonElement e : catalog.getAsJsonArray("tracks")) {
            tracks.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
        }
        genres = catalog.getAsJsonArray("genres");
        stations = catalog.getAsJsonArray("stations");
        for (JsonElement e : catalog.getAsJsonArray("playlists")) {
            JsonArray p = e.getAsJsonArray();
            playlists.put(p.get(0).getAsString(), new Playlist(p.get(0).getAsString(), p.get(1).getAsString(), strings(p.get(2))));
            featured.add(p.get(0).getAsString());
        }
        for (JsonElement e : catalog.getAsJsonArray("accounts")) {
            passwords.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString());
        }
        template = catalog.getAsJsonObject("library");
    }

    /** The library of the account, as the app has left it (made from the catalog's at first use). */
    public synchronized Library library(String logon) {
        Library library = libraries.get(logon);
        if (library == null) {
            library = new Library();
            library.tracks.addAll(strings(template.get("tracks")));
            library.albums.addAll(strings(template.get("albums")));
            for (JsonElement e : template.getAsJsonArray("playlists")) {
                String id = "mp." + nextId++;
                playlists.put(id, new Playlist(id, e.getAsJsonArray().get(0).getAsString(), strings(e.getAsJsonArray().get(1))));
                library.playlists.add(id);
            }
            libraries.put(logon, library);
        }
        return library;
    }

    public synchronized Playlist playlist(String id) {
        return playlists.get(id);
    }

    @Override
    public synchronized OnlineServer.Reply handle(OnlineServer.Request r) {
        // Any image path gets the generated one-colour PNG, whatever id or size it names; no
        // stored picture is served.
        if (r.path.startsWith("/imageserver/")) {
            return OnlineServer.Reply.image(r.path);
        }
        if (r.path.startsWith("/preview/")) {
            return tracks.containsKey(r.path.substring(9)) ? silence() : null;
        }
        Matcher m = METHOD.matcher(r.path);
        if (!m.matches()) {
            return null;
        }
        String category = m.group(1);
        String method = m.group(2);
        calls.add(category + "/" + method + "?" + r.query);
        if (category.equals("account") || category.equals("library")) {
            String logon = r.param("logon");
            if (logon == null || !String.valueOf(r.param("password")).equals(passwords.get(logon))) {
                JsonObject error = new JsonObject();
                error.addProperty("cause", "com.rhapsody.InvalidLogonException");
                error.addProperty("localizedMessage", "The member name or password is not valid.");
                return category.equals("account") ? OnlineServer.Reply.json(error)
                        : new OnlineServer.Reply(401, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (category.equals("account")) {
                if (!method.equals("getMemberCobrandDetails")) {
                    return null;
                }
                JsonObject member = new JsonObject();
                member.addProperty("logon", logon);
                return OnlineServer.Reply.json(member);
            }
            JsonElement result = library(method, library(logon), r);
            return result == null ? null : OnlineServer.Reply.json(result);
        }
        JsonElement result = category.equals("metadata") ? metadata(method, r)
                : category.equals("search") ? search(method, r) : null;
        return result == null ? null : OnlineServer.Reply.json(result);
    }

    private JsonElement metadata(String method, OnlineServer.Request r) {
        String artistId = r.param("artistId");
        String genreId = r.param("genreId");
        switch (method) {
            case "getNewReleases":
                return list("albums", range(albumsWhere(a -> flag(a, "new")), r), this::album);
            case "getAllStaffPicks":
                return list("albums", albumsWhere(a -> flag(a, "staff")), this::album);
            case "getTopAlbums":
                return list("albums", range(albumsWhere(a -> true), r), this::album);
            case "getTopAlbumsForArtist":
                return list("albums", range(albumsWhere(a -> a.get(2).getAsString().equals(artistId)), r), this::album);
            case "getTopAlbumsForGenre":
                return list("albums", range(albumsWhere(a -> genre(a.get(2).getAsString()).equals(genreId)), r), this::album);
            case "getTopTracks":
                return list("tracks", range(tracksWhere(t -> true), r), this::track);
            case "getTopTracksForArtist":
                return list("tracks", range(tracksWhere(t -> artistOf(t).equals(artistId)), r), this::track);
            case "getTopTracksForGenre":
                return list("tracks", range(tracksWhere(t -> genre(artistOf(t)).equals(genreId)), r), this::track);
            case "getTopArtists":
                return list("artists", range(artistsWhere(a -> true), r), this::artist);
            case "getTopArtistsForGenre":
                return list("artists", range(artistsWhere(a -> a.get(2).getAsString().equals(genreId)), r), this::artist);
            case "getAffiliatedArtists": {
                if (!artists.containsKey(artistId)) {
                    return null;
                }
                List<String> influences = strings(artists.get(artistId).get(3));
                JsonObject o = list("contemporaryArtists", artistsWhere(a -> !a.get(0).getAsString().equals(artistId)
                        && a.get(2).getAsString().equals(genre(artistId))), this::artist);
                o.add("followingArtists", list("x", artistsWhere(a -> strings(a.get(3)).contains(artistId)), this::artist).get("x"));
                o.add("influencingArtists", list("x", artistsWhere(a -> influences.contains(a.get(0).getAsString())), this::artist).get("x"));
                return o;
            }
            case "getAlbum": {
                String albumId = r.param("albumId");
                if (!albums.containsKey(albumId)) {
                    return null;
                }
                JsonObject album = album(albumId);
                album.add("trackMetadatas", list("x", albumTracks(albumId), this::track).get("x"));
                return album;
            }
            case "getRootGenre": {
                JsonObject root = new JsonObject();
                root.addProperty("genreId", "g.0");
                root.addProperty("displayName", "All genres");
                JsonArray children = new JsonArray();
                for (JsonElement e : genres) {
                    JsonObject g = new JsonObject();
                    g.add("genreId", e.getAsJsonArray().get(0));
                    g.add("displayName", e.getAsJsonArray().get(1));
                    children.add(g);
                }
                root.add("childGenres", children);
                return root;
            }
            case "getProgrammedStationsForGenre": {
                List<String> ids = new ArrayList<>();
                for (JsonElement e : stations) {
                    if (e.getAsJsonArray().get(3).getAsString().equals(genreId)) {
                        ids.add(e.getAsJsonArray().get(0).getAsString());
                    }
                }
                return list("stations", range(ids, r), this::station);
            }
            case "getFeaturedPlaylists":
                return list("playlists", featured, this::playlistJson);
            case "getTracksForPlaylist":
            case "getAllTracksForPlaylist": {
                Playlist p = playlists.get(r.param("playlistId"));
                if (p == null) {
                    return null;
                }
                return list("tracks", method.equals("getTracksForPlaylist") ? range(p.tracks, r) : p.tracks, this::track);
            }
            case "getImageForAlbums":
                return images(r.params.get("albumIds"), albums);
            case "getImagesForArtists":
                return images(r.params.get("artistIds"), artists);
            default:
                return null;
        }
    }

    private JsonElement search(String method, OnlineServer.Request r) {
        String prefix = String.valueOf(r.param("prefix")).toLowerCase(Locale.ROOT);
        Predicate<JsonArray> match = a -> (" " + a.get(1).getAsString().toLowerCase(Locale.ROOT)).contains(" " + prefix);
        switch (method) {
            case "fastFindAlbums":
                return list("albums", page(albumsWhere(match), r), this::album);
            case "fastFindArtists":
                return list("artists", page(artistsWhere(match), r), this::artist);
            case "fastFindTracks":
                return list("tracks", page(tracksWhere(match), r), this::track);
            default:
                return null;
        }
    }

    private JsonElement library(String method, Library library, OnlineServer.Request r) {
        String albumId = r.param("albumId");
        String artistId = r.param("artistId");
        Playlist playlist = playlists.get(r.param("playlistId"));
        switch (method) {
            case "getTracksInLibrary":
                return list("tracks", range(libraryTracks(library), r), this::track);
            case "getAlbumsInLibrary":
                return list("albums", range(libraryAlbums(library), r), this::album);
            case "getAllArtistsInLibrary": {
                List<String> ids = new ArrayList<>();
                for (String album : libraryAlbums(library)) {
                    String artist = albums.get(album).get(2).getAsString();
                    if (!ids.contains(artist)) {
                        ids.add(artist);
                    }
                }
                return list("artists", ids, this::artist);
            }
            case "getAlbumsForArtistInLibrary": {
                List<String> ids = new ArrayList<>(libraryAlbums(library));
                ids.removeIf(id -> !albums.get(id).get(2).getAsString().equals(artistId));
                return list("albums", range(ids, r), this::album);
            }
            case "getTracksForAlbumInLibrary": {
                List<String> ids = library.albums.contains(albumId) ? albumTracks(albumId) : new ArrayList<>(library.tracks);
                ids.removeIf(id -> !tracks.get(id).get(2).getAsString().equals(albumId));
                return list("tracks", range(ids, r), this::track);
            }
            case "getAllPlaylistsInLibrary":
                return list("playlists", library.playlists, this::playlistJson);
            case "addTracksToLibrary":
                return added(library.tracks, r.params.get("trackIds"), tracks);
            case "addAlbumsToLibrary":
                return added(library.albums, r.params.get("albumIds"), albums);
            case "removeTrackFromLibrary":
                return done(library.tracks.remove(r.param("trackId")));
            case "removeAlbumFromLibrary":
                return done(library.albums.remove(albumId));
            case "removePlaylistFromLibrary":
                return done(library.playlists.remove(r.param("playlistId")));
            case "addTrackToMemberPlaylist":
                return playlist == null || !library.playlists.contains(playlist.id) ? null
                        : added(playlist.tracks, r.params.get("trackId"), tracks);
            case "addTracksToMemberPlaylist":
                return playlist == null || !library.playlists.contains(playlist.id) ? null
                        : added(playlist.tracks, r.params.get("trackIds"), tracks);
            case "createMemberPlaylistFromPlaylist": {
                if (playlist == null) {
                    return null;
                }
                String id = "mp." + nextId++;
                playlists.put(id, new Playlist(id, r.param("newPlaylistName"), playlist.tracks));
                library.playlists.add(id);
                return playlistJson(id);
            }
            default:
                return null;
        }
    }

    /** Adds the known ids not there yet; unknown ids are refused (no reply). */
    private static JsonElement added(List<String> to, List<String> ids, Map<String, JsonArray> known) {
        if (ids == null || !ids.stream().allMatch(known::containsKey)) {
            return null;
        }
        for (String id : ids) {
            if (!to.contains(id)) {
                to.add(id);
            }
        }
        return new JsonPrimitive(true);
    }

    private static JsonElement done(boolean changed) {
        return changed ? new JsonPrimitive(true) : null;
    }

    /** Tracks of the library: its own, then those of its albums. */
    private List<String> libraryTracks(Library library) {
        List<String> ids = new ArrayList<>(library.tracks);
        for (String album : library.albums) {
            for (String track : albumTracks(album)) {
                if (!ids.contains(track)) {
                    ids.add(track);
                }
            }
        }
        return ids;
    }

    /** Albums of the library: its own, then those of its tracks. */
    private List<String> libraryAlbums(Library library) {
        List<String> ids = new ArrayList<>(library.albums);
        for (String track : library.tracks) {
            String album = tracks.get(track).get(2).getAsString();
            if (!ids.contains(album)) {
                ids.add(album);
            }
        }
        return ids;
    }

    /** One element per id asked for, in that order: {"imageMetadata":[{"url"}]} (empty for an unknown id). */
    private static JsonArray images(List<String> ids, Map<String, JsonArray> known) {
        JsonArray out = new JsonArray();
        for (String id : ids == null ? Collections.<String>emptyList() : ids) {
            JsonArray meta = new JsonArray();
            if (known.containsKey(id)) {
                JsonObject url = new JsonObject();
                url.addProperty("url", image(id, "500x500"));
                meta.add(url);
            }
            JsonObject element = new JsonObject();
            element.add("imageMetadata", meta);
            out.add(element);
        }
        return out;
    }

    private static String image(String id, String size) {
        return BASE + "imageserver/images/" + id + "/" + size + ".jpg";
    }

    private static JsonObject list(String key, List<String> ids, java.util.function.Function<String, JsonObject> item) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            array.add(item.apply(id));
        }
        JsonObject o = new JsonObject();
        o.add(key, array);
        return o;
    }

    private static List<String> range(List<String> ids, OnlineServer.Request r) {
        int start = Math.max(0, r.intParam("start", 0));
        int end = Math.min(ids.size(), r.intParam("end", ids.size()));
        return start >= end ? new ArrayList<>() : new ArrayList<>(ids.subList(start, end));
    }

    private static List<String> page(List<String> ids, OnlineServer.Request r) {
        int start = Math.max(0, r.intParam("start", 0));
        int end = Math.min(ids.size(), start + r.intParam("count", ids.size()));
        return start >= end ? new ArrayList<>() : new ArrayList<>(ids.subList(start, end));
    }

    private String artistOf(JsonArray track) {
        return albums.get(track.get(2).getAsString()).get(2).getAsString();
    }

    private String genre(String artistId) {
        JsonArray a = artists.get(artistId);
        return a == null ? "" : a.get(2).getAsString();
    }

    private static boolean flag(JsonArray album, String flag) {
        return album.get(4).getAsString().contains(flag);
    }

    private int rank(String trackId) {
        return tracks.get(trackId).get(4).getAsInt();
    }

    private List<String> albumTracks(String albumId) {
        List<String> ids = new ArrayList<>();
        tracks.forEach((id, t) -> {
            if (t.get(2).getAsString().equals(albumId)) {
                ids.add(id);
            }
        });
        return ids;
    }

    /** Tracks that match, best ranked first. */
    private List<String> tracksWhere(Predicate<JsonArray> match) {
        List<String> ids = new ArrayList<>();
        tracks.forEach((id, t) -> {
            if (match.test(t)) {
                ids.add(id);
            }
        });
        ids.sort(Comparator.comparingInt(this::rank).reversed());
        return ids;
    }

    /** Albums that match, ranked by their tracks' ranks (catalog order among equals). */
    private List<String> albumsWhere(Predicate<JsonArray> match) {
        List<String> ids = new ArrayList<>();
        albums.forEach((id, a) -> {
            if (match.test(a)) {
                ids.add(id);
            }
        });
        ids.sort(Comparator.comparingInt((String id) -> albumTracks(id).stream().mapToInt(this::rank).sum()).reversed());
        return ids;
    }

    /** Artists that match, ranked by their tracks' ranks. */
    private List<String> artistsWhere(Predicate<JsonArray> match) {
        List<String> ids = new ArrayList<>();
        artists.forEach((id, a) -> {
            if (match.test(a)) {
                ids.add(id);
            }
        });
        ids.sort(Comparator.comparingInt((String id) -> tracksWhere(t -> artistOf(t).equals(id)).stream()
                .mapToInt(this::rank).sum()).reversed());
        return ids;
    }

    private JsonObject artist(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("artistId", id);
        o.add("name", artists.get(id).get(1));
        return o;
    }

    private JsonObject album(String id) {
        JsonArray a = albums.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("albumId", id);
        o.add("name", a.get(1));
        o.add("displayName", a.get(1));
        o.add("primaryArtistDisplayName", artists.get(a.get(2).getAsString()).get(1));
        o.addProperty("albumArt162x162Url", image(id, "162x162"));
        o.add("releaseYear", a.get(3));
        return o;
    }

    private JsonObject track(String id) {
        JsonArray t = tracks.get(id);
        JsonArray a = albums.get(t.get(2).getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("trackId", id);
        o.add("name", t.get(1));
        o.add("displayArtistName", artists.get(a.get(2).getAsString()).get(1));
        o.add("displayAlbumName", a.get(1));
        o.add("albumId", t.get(2));
        o.add("playbackSeconds", t.get(3));
        o.addProperty("previewURL", BASE + "preview/" + id);
        o.addProperty("trackIndex", albumTracks(t.get(2).getAsString()).indexOf(id) + 1);
        return o;
    }

    private JsonObject station(String id) {
        for (JsonElement e : stations) {
            JsonArray s = e.getAsJsonArray();
            if (s.get(0).getAsString().equals(id)) {
                JsonObject o = new JsonObject();
                o.addProperty("stationId", id);
                o.add("name", s.get(1));
                o.add("description", s.get(2));
                o.addProperty("mediumImageUrl", image(id, "200x200"));
                o.addProperty("largeImageUrl", image(id, "500x500"));
                return o;
            }
        }
        return null;
    }

    private JsonObject playlistJson(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("playlistId", id);
        o.addProperty("name", playlists.get(id).name);
        return o;
    }

    private static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) {
            out.add(e.getAsString());
        }
        return out;
    }

    /** One second of silence (8 kHz WAV): what the speaker gets for a track's preview stream. */
    private static OnlineServer.Reply silence() {
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 8000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8000);
        while (wav.hasRemaining()) {
            wav.put((byte) 0x80);
        }
        return new OnlineServer.Reply(200, "audio/wav", wav.array());
    }
}
