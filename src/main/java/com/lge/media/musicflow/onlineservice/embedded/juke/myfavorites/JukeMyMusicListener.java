package com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites;

/**
 * Lets list fragments in the my-favorites tabs tell their host about a removal, so the host can
 * reload the sibling tabs.
 */
public interface JukeMyMusicListener {

    /* call from fragments in 'my favorites' tab group */
    void onMyArtistTabAlbumRemoved();
    void onMyArtistTabRemoved();
    void onMyArtistTabTrackRemoved();
    /* call from fragments in 'my favorites' tab group */
    void onMyMusicTabAlbumRemoved();
    void onMyMusicTabTrackRemoved();
    /* call from fragments in 'my favorites' tab group */
    void onMyAlbumRemoved();
}
