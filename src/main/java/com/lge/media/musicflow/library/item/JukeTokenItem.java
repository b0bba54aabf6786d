/*
 * Audio item with media type 1 and sub type 6 that carries an access token, a refresh token and a
 * name. Tokens arrive through the 9-argument constructor, the setters, or loadTokens, which copies
 * both from the JukeAccountManager singleton; writeToParcel appends them and the name after the
 * base fields.
 */
package com.lge.media.musicflow.library.item;

import android.net.Uri;
import android.os.Parcel;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;

public class JukeTokenItem extends AudioItem {
    private String accessToken;
    private String refreshToken;
    private String name;

    protected JukeTokenItem() {
    }

    public JukeTokenItem(JukeTokenItem jukeTokenItem) {
        // Argument order here must match the 9-argument constructor: title, artist, dataUri,
        // artUri, name, album, duration, then the two tokens.
        this(
                jukeTokenItem.getTitle(),
                jukeTokenItem.getArtist(),
                jukeTokenItem.getDataUri(),
                jukeTokenItem.getArtUri(),
                jukeTokenItem.getName(),
                jukeTokenItem.getAlbum(),
                jukeTokenItem.getDuration(),
                jukeTokenItem.getAccessToken(),
                jukeTokenItem.getRefreshToken()
        );
    }

    /**
     * Leaves both tokens null until loadTokens or a setter fills them.
     */
    public JukeTokenItem(String title, String artist, Uri dataUri, Uri artUri, String name, String album, long duration) {
        super(-1, title);
        this.title = title;
        this.artist = artist;
        this.dataUri = dataUri;
        this.artUri = artUri;
        this.mediaType = 1;
        this.mediaSubType = 6;
        this.album = album;
        this.duration = duration;
        this.name = name;

    }

    public JukeTokenItem(String title, String artist, Uri dataUri, Uri artUri, String name, String album, long duration, String accessToken, String
            refreshToken) {
        super(-1, title);

        this.artist = artist;
        this.dataUri = dataUri;
        this.artUri = artUri;
        this.mediaType = 1;
        this.mediaSubType = 6;
        this.album = album;
        this.duration = duration;
        this.name = name;

        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public void setAccessToken(String accessToken) {

        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getName() {
        return name;
    }

    /**
     * Overwrites both tokens with the account manager's current values, replacing any passed to
     * the constructor.
     */
    public void loadTokens() {
        setAccessToken(JukeAccountManager.getInstance().getAccessToken());
        setRefreshToken(JukeAccountManager.getInstance().getRefreshToken());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order after the base fields is accessToken, refreshToken, name; any reader must follow
        // it.
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.accessToken);
        parcel.writeString(this.refreshToken);
        parcel.writeString(this.name);
    }
}
