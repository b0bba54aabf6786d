/*
 * Holds a name, an artist name and links in private fields and has no accessors.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

import java.util.ArrayList;

public class JukePurchase extends JukeItem{
    private String name;
    private String artistName;
    private ArrayList<JukeLink> links;

}
