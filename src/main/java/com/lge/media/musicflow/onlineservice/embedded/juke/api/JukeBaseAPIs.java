/*
 * Keeps one process-wide set of service endpoint URLs in static fields, along with the link
 * relation names used to find them and helpers that send requests through an EmbeddedBaseFragment.
 * The URLs start null and are filled by the public setters. Subclasses such as JukeMetadataAPIs
 * read the protected fields directly, while the private fields are reached only through getters or
 * the request methods here. Every send helper builds a header map and hands it, with the URL, to
 * the fragment's passURL, postURL, putURL or deleteURL, so results come back through the fragment
 * and never as a return value. A URL must be set before the helper that sends it is called.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.api;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so every caller and every subclass shares the same URLs and flag;
 * setting a URL from one screen changes it for all of them.
 */
public class JukeBaseAPIs {

    public static final String TAG = "JukeBaseAPIs";

    //default msh url
    public static final String DEFAULT_URL = "https://msh-360.api.247e.com";

    //juke client location url
    public static final String CLIENT_LOCATION_URL = "http://juke.api.247e.com";

    //sts token url
    private static String stsTokenURL;

    //msh token url
    private static String mshTokenURL;

    //Catalog Album charts access url
    protected static String catalogAlbumChartsURL;

    //Catalog Album search access url
    protected static String catalogAlbumSearchURL;

    //Catalog Artist search access url
    protected static String catalogArtistSearchURL;

    //Catalog Genre access url
    protected static String catalogGenreURL;

    //Catalog home url
    protected static String catalogHomeURL;

    //Catalog Track charts access url
    protected static String catalogTrackChartsURL;

    //Catalog Track search access url
    protected static String catalogTrackSearchURL;

    //Catalog promoted albums access url
    protected static String catalogPromotedAlbumsURL;

    //Juke FM access url
    protected static String catalogRadiosURL;

    // User home URL
    protected static String userHomeURL;

    // User favorite albums access url
    protected static String userFavoriteAlbumsURL;

    // User favorite artists access url
    protected static String userFavoriteArtistsURL;

    // User favorite tracks access url
    protected static String userFavoriteTracksURL;

    // user portal url
    protected static String userPortalURL;

    // user playlist url
    protected static String userPlaylistURL;


    // user url
    private static String userURL;

    /**
     * Private and exposed only through getPurchaseUserSubscriptionURL; no send helper in this
     * class reads it.
     */
    private static String purchaseUserSubscriptionURL;

    //boolean to check all api is set
    private static boolean isAllAPISet = false;

    /**
     * Codes for the four request kinds that match the send helpers below: 0 is GET, 1 is POST, 2
     * is PUT and 3 is DELETE.
     */
    public static final int GET_TYPE = 0;
    public static final int POST_TYPE = 1;
    public static final int PUT_TYPE = 2;
    public static final int DELETE_TYPE = 3;


    //Relationship names
    //Catalog
    public static final String REL_CATALOG_ALBUM = "catalog:album";
    /**
     * Relation names are matched by exact string equality against JukeLink.getRel() when looking
     * up an href; JukeMetadataAPIs uses the album-chart, track-chart and promoted-album-collection
     * names this way.
     */
    public static final String REL_CATALOG_ALBUM_CHART = "catalog:album-chart";
    public static final String REL_CATALOG_ALBUM_CHARTS = "catalog:album-charts";
    public static final String REL_CATALOG_ALBUM_SEARCH = "catalog:album-search";
    public static final String REL_CATALOG_ARTIST = "catalog:artist";
    public static final String REL_CATALOG_ARTIST_SEARCH = "catalog:artist-search";
    public static final String REL_CATALOG_ARTIST_ALBUMS = "catalog:artist-albums";
    public static final String REL_CATALOG_ARTIST_TRACKS = "catalog:artist-tracks";
    public static final String REL_CATALOG_GENRE = "catalog:genre";
    public static final String REL_CATALOG_GENRES = "catalog:genres";
    public static final String REL_CATALOG_HOME = "catalog:home";
    public static final String REL_CATALOG_IMAGE_128_128 = "catalog:image-128x128";
    public static final String REL_CATALOG_IMAGE_256_256 = "catalog:image-256x256";
    public static final String REL_CATALOG_IMAGE_64_64 = "catalog:image-64x64";
    public static final String REL_CATALOG_NEWEST_ALBUMS_BY_ARTIST = "catalog:newest-albums-by-artist";
    public static final String REL_CATALOG_NEWEST_TRACKS_BY_ARTIST = "catalog:newest-tracks-by-artist";
    public static final String REL_CATALOG_POPULAR_ALBUMS_BY_ARTIST = "catalog:popular-albums-by-artist";
    public static final String REL_CATALOG_POPULAR_ALBUMS_BY_GENRE = "catalog:popular-albums-by-genre";
    public static final String REL_CATALOG_POPULAR_TRACKS_BY_ARTIST = "catalog:popular-tracks-by-artist";
    public static final String REL_CATALOG_POPULAR_TRACKS_BY_GENRE = "catalog:popular-tracks-by-genre";
    public static final String REL_CATALOG_PROMOTED_ALBUM_COLLECTION = "catalog:promoted-album-collection";
    public static final String REL_CATALOG_PROMOTED_ALBUMS = "catalog:promoted-albums";
    public static final String REL_CATALOG_RADIO = "catalog:radio";
    public static final String REL_CATALOG_RADIOS = "catalog:radios";
    public static final String REL_CATALOG_RECOMMENDED_ALBUMS_BY_GENRE = "catalog:recommended-albums-by-genre";
    public static final String REL_CATALOG_SIMILAR_ARTISTS = "catalog:similar-artists";
    public static final String REL_CATALOG_SIMILAR_ARTISTS_RADIO = "catalog:similar-artists-radio";
    public static final String REL_CATALOG_TRACK = "catalog:track";
    public static final String REL_CATALOG_TRACK_CHART = "catalog:track-chart";
    public static final String REL_CATALOG_TRACK_CHARTS = "catalog:track-charts";
    public static final String REL_CATALOG_TRACK_SEARCH = "catalog:track-search";

    //MSH
    public static final String REL_MSH_TOKEN = "msh:token";
    public static final String REL_STS_TOKEN = "sts:token";

    //Play
    public static final String REL_PLAY_TRACK = "play:track";
    public static final String REL_PLAY_TRACK_SAMPLE = "play:track-sample";

    //Purchase
    public static final String REL_PURCHASE_USER_SUBSCRIPTIONS = "purchase:user-subscriptions";

    //User
    public static final String REL_USER_FAVORITE_ALBUM = "user:favorite-album";
    public static final String REL_USER_FAVORITE_ALBUMS = "user:favorite-albums";
    public static final String REL_USER_FAVORITE_ALBUMS_BY_ARTIST = "user:favorite-albums-by-artist";
    public static final String REL_USER_FAVORITE_ARTISTS = "user:favorite-artists";
    public static final String REL_USER_FAVORITE_TRACK = "user:favorite-track";
    public static final String REL_USER_FAVORITE_TRACKS = "user:favorite-tracks";
    public static final String REL_USER_FAVORITE_TRACKS_BY_ALBUM = "user:favorite-tracks-by-album";
    public static final String REL_USER_FAVORITE_TRACKS_BY_ARTIST = "user:favorite-tracks-by-artist";
    public static final String REL_USER_HOME = "user:home";
    public static final String REL_USER_LATEST_PUBLIC_PLAYLISTS = "user:latest-public-playlists";
    public static final String REL_USER_PLAYLIST = "user:playlist";
    public static final String REL_USER_PLAYLIST_ENTRY = "user:playlist-entry";
    public static final String REL_USER_PLAYLIST_ENTRIES = "user:playlist-entries";
    public static final String REL_USER_PLAYLISTS = "user:playlists";
    public static final String REL_USER_POPULAR_PUBLIC_PLAYLISTS = "user:popular-public-playlists";
    public static final String REL_USER_PROMOTED_PLAYLISTS = "user:promoted-playlists";
    public static final String REL_USER_PORTAL = "user:portal";
    public static final String REL_USER_PUBLIC_PLAYLIST = "user:public-playlist";
    public static final String REL_USER_USER = "user:user";

    /**
     * A relation without a prefix; like the others, it can be passed as relString to the link
     * lookup methods in JukeMetadataAPIs.
     */
    public static final String REL_NEXT = "next";

    /**
     * Reads the access token from the JukeAccountManager singleton on every call, so each request
     * carries whatever token the account manager holds at that moment, in the standard HTTP bearer
     * form.
     */
    protected static String getBearerAuthorization() {
        return "Bearer " + JukeAccountManager.getInstance().getAccessToken();
    }

    /**
     * Returns only what setIsAllAPISet last stored; the URL setters never update this flag, so it
     * starts false and checks none of the fields itself.
     */
    public static boolean isAllAPISet() {
        return isAllAPISet;
    }

    /**
     * A GET with an Accept of application/json, the form used by every GET in this class and in
     * JukeMetadataAPIs.
     */
    protected static void sendGetURL(EmbeddedBaseFragment fragment, String url) {
        sendGetURL(fragment, url, "application/json");
    }

    /**
     * url must not be null, since startsWith is called on it and a null reference throws
     * NullPointerException. Each request hands the fragment a new header map.
     */
    protected static void sendGetURL(EmbeddedBaseFragment fragment, String url, String accept) {
        Map<String, String> headerFields = new HashMap<String, String>();
        headerFields.put("Accept", accept);

        // The bearer token is attached only when the URL begins with https, so an http URL such as
        // CLIENT_LOCATION_URL is sent with just the Accept header, while DEFAULT_URL gets both
        // headers.
        if (url.startsWith("https")) {
            headerFields.put("Authorization", getBearerAuthorization());
        }

        fragment.passURL(url, headerFields);
    }

    /**
     * Sends an empty body with a JSON Accept header. Unlike GET, the Authorization value comes
     * from the caller and is added whatever the URL scheme.
     */
    protected static void sendPostURL(EmbeddedBaseFragment fragment, String url, String authorization) {
        sendPostURL(fragment, url, "application/json", "", authorization);
    }

    protected static void sendPostURL(EmbeddedBaseFragment fragment, String url, String accept, String contents, String authorization) {
        Map<String, String> headerFields = new HashMap<String, String>();
        headerFields.put("Accept", accept);
        headerFields.put("Authorization", authorization);
        fragment.postURL(url, headerFields, null, contents);
    }

    /**
     * A PUT with a JSON Accept header, where the caller supplies both the body and the
     * Authorization value.
     */
    protected static void sendPutURL(EmbeddedBaseFragment fragment, String url, String contents, String authorization) {
        sendPutURL(fragment, url, "application/json", contents, authorization);
    }

    protected static void sendPutURL(EmbeddedBaseFragment fragment, String url, String accept, String contents, String authorization) {
        Map<String, String> headerFields = new HashMap<String, String>();
        headerFields.put("Accept", accept);
        headerFields.put("Authorization", authorization);
        // If-Match makes the PUT conditional under HTTP rules, so the server applies it only when
        // the resource's current entity tag matches. The tag comes from the static
        // EmbeddedBaseFragment.mEtag as it stands at call time, so every fragment shares it.
        headerFields.put("If-Match", EmbeddedBaseFragment.mEtag);
        fragment.putURL(url, headerFields, null, contents);
    }

    /**
     * A DELETE with an empty body and a JSON Accept header; unlike PUT, it sends no If-Match.
     */
    protected static void sendDeleteURL(EmbeddedBaseFragment fragment, String url, String authorization) {
        sendDeleteURL(fragment, url, "application/json", "", authorization);
    }

    protected static void sendDeleteURL(EmbeddedBaseFragment fragment, String url, String accept, String contents, String authorization) {
        Map<String, String> headerFields = new HashMap<String, String>();
        headerFields.put("Accept", accept);
        headerFields.put("Authorization", authorization);
        fragment.deleteURL(url, headerFields, null, contents);
    }

    /**
     * The token URLs are private, so code outside this class reads them only through these
     * getters, and both return null until their setters run.
     */
    public static String getStsTokenURL() {
        return stsTokenURL;
    }

    public static String getMshTokenURL() {
        return mshTokenURL;
    }

    public static String getPurchaseUserSubscriptionURL() {
        return purchaseUserSubscriptionURL;
    }

    public static String getUserPlaylistURL() {
        return userPlaylistURL;
    }

    /**
     * Each request method GETs one stored URL with the default JSON Accept. The stored field must
     * already be set, since a null URL fails inside sendGetURL.
     */
    public static void requestUserURL(EmbeddedBaseFragment fragment) {
        sendGetURL(fragment, userURL);
    }

    public static void requestUserHomeURL(EmbeddedBaseFragment fragment) {
        sendGetURL(fragment, userHomeURL);
    }

    public static void requestCatalogURL(EmbeddedBaseFragment fragment) {
        sendGetURL(fragment, catalogHomeURL);
    }

    /**
     * The only request that uses a fixed URL rather than a stored one, so it works before any
     * setter has run; because the URL is https, it carries the bearer token.
     */
    public static void requestDefaultURL(EmbeddedBaseFragment fragment) {
        sendGetURL(fragment, DEFAULT_URL);
    }

    /**
     * Each setter stores its value as given, with no check, and replaces the previous URL for
     * every caller; passing null returns the field to its unset state.
     */
    public static void setStsTokenURL(String stsTokenURL) {
        JukeBaseAPIs.stsTokenURL = stsTokenURL;
    }

    public static void setMshTokenURL(String mshTokenURL) {
        JukeBaseAPIs.mshTokenURL = mshTokenURL;
    }

    public static void setCatalogAlbumChartsURL(String catalogAlbumChartsURL) {
        JukeBaseAPIs.catalogAlbumChartsURL = catalogAlbumChartsURL;
    }

    public static void setCatalogAlbumSearchURL(String catalogAlbumSearchURL) {
        JukeBaseAPIs.catalogAlbumSearchURL = catalogAlbumSearchURL;
    }

    public static void setCatalogArtistSearchURL(String catalogArtistSearchURL) {
        JukeBaseAPIs.catalogArtistSearchURL = catalogArtistSearchURL;
    }

    public static void setCatalogGenreURL(String catalogGenreURL) {
        JukeBaseAPIs.catalogGenreURL = catalogGenreURL;
    }

    public static void setCatalogHomeURL(String catalogHomeURL) {
        JukeBaseAPIs.catalogHomeURL = catalogHomeURL;
    }

    public static void setCatalogTrackChartsURL(String catalogTrackChartsURL) {
        JukeBaseAPIs.catalogTrackChartsURL = catalogTrackChartsURL;
    }

    public static void setCatalogTrackSearchURL(String catalogTrackSearchURL) {
        JukeBaseAPIs.catalogTrackSearchURL = catalogTrackSearchURL;
    }

    public static void setCatalogPromotedAlbumsURL(String catalogPromotedAlbumsURL) {
        JukeBaseAPIs.catalogPromotedAlbumsURL = catalogPromotedAlbumsURL;
    }

    public static void setCatalogRadiosURL(String catalogRadiosURL) {
        JukeBaseAPIs.catalogRadiosURL = catalogRadiosURL;
    }

    public static void setUserFavoriteAlbumsURL(String userFavoriteAlbumsURL) {
        JukeBaseAPIs.userFavoriteAlbumsURL = userFavoriteAlbumsURL;
    }

    public static void setUserFavoriteArtistsURL(String userFavoriteArtistsURL) {
        JukeBaseAPIs.userFavoriteArtistsURL = userFavoriteArtistsURL;
    }

    public static void setUserFavoriteTracksURL(String userFavoriteTracksURL) {
        JukeBaseAPIs.userFavoriteTracksURL = userFavoriteTracksURL;
    }

    public static void setUserHomeURL(String userHomeURL) {
        JukeBaseAPIs.userHomeURL = userHomeURL;
    }

    public static void setUserPortalURL(String userPortalURL) {
        JukeBaseAPIs.userPortalURL = userPortalURL;
    }

    public static void setUserPlaylistURL(String userPlaylistURL) {
        JukeBaseAPIs.userPlaylistURL = userPlaylistURL;
    }

    public static void setUserURL(String userURL) {
        JukeBaseAPIs.userURL = userURL;
    }

    public static void setPurchaseUserSubscriptionURL(String purchaseUserSubscriptionURL) {
        JukeBaseAPIs.purchaseUserSubscriptionURL = purchaseUserSubscriptionURL;
    }

    /**
     * Must be called on its own to mark setup complete, since no setter above changes the flag.
     */
    public static void setIsAllAPISet(boolean isAllAPISet) {
        JukeBaseAPIs.isAllAPISet = isAllAPISet;
    }

}
