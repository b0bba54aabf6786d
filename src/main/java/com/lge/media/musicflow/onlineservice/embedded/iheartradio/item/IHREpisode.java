/*
 * Episode record with an empty constructor, so every string starts null, every number zero and
 * isExplicit false.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHREpisode extends IHRItem {
    public String description;
    public int duration;
    /**
     * endDate, startDate, expirationDate and originalAirDate are long, while IHRFavorite and
     * IHRRadioStation keep their dates as int.
     */
    public long endDate;
    public int episodeId;
    public long expirationDate;
    public String externalUrl;
    public String hosts;
    public String image;
    public boolean isExplicit;
    public long originalAirDate;
    public int showId;
    public String showName;
    public String showSlug;
    public long startDate;
    public String subTitle;
    public String title;

    public IHREpisode() {
    }
}
