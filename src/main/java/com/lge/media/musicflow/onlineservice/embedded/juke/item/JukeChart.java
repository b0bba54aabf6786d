/*
 * Holds a chart's name plus two JukeLink lists, links and link templates, exposed through getters
 * only; it is not Parcelable.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import java.util.ArrayList;

public class JukeChart extends JukeItem {
    private ArrayList<JukeLink> linkTemplates;
    private ArrayList<JukeLink> links;
    private String name;

    public ArrayList<JukeLink> getLinkTemplates() {
        return linkTemplates;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }
}
