package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

/**
 * Actions of the station popup (IHRPopupWindow), carried out by the list screen that opened it.
 */
public interface IHRCommon {
    void addToFavorite();

    void removeFromFavorite();

    void removeStation();
}
