/*
 * Carries two lists of JukeLink objects, links and link templates, behind read-only getters; it is
 * not Parcelable and has no setters.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import java.util.ArrayList;

public class JukeApiBaseResult extends JukeItem {
    private ArrayList<JukeLink> linkTemplates;

    private ArrayList<JukeLink> links;

    public ArrayList<JukeLink> getLinkTemplates() {
        return linkTemplates;
    }

    public ArrayList<JukeLink> getLinks() {
        return links;
    }
}
