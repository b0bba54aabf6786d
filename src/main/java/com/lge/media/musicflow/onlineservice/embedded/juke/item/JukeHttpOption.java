/*
 * Describes one HTTP delivery option through its bitrate in kbps, format, length in seconds and
 * links, all package-private with read-only getters.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import java.util.ArrayList;

public class JukeHttpOption extends JukeItem {
    int bitrateInKbps;
    String format;
    int lengthInSeconds;
    ArrayList<JukeLink> links;

    public int getBitrateInKbps() {
        return bitrateInKbps;
    }

    public String getFormat() {
        return format;
    }

    public int getLengthInSeconds() {
        return lengthInSeconds;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }
}
