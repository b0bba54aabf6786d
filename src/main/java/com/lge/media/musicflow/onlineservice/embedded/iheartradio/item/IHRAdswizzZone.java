/*
 * Serializable holder for five zone strings, each set to empty in the constructor, so reading any
 * of them right after construction yields an empty string, not null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRAdswizzZone extends IHRItem {
    public String audio_exchange_zone;
    public String audio_fill_zone;
    public String audio_zone;
    public String display_zone;
    public String optimized_audio_fill_zone;

    public IHRAdswizzZone() {
        audio_exchange_zone = "";
        audio_fill_zone = "";
        display_zone = "";
        audio_zone = "";
        optimized_audio_fill_zone = "";
    }
}
