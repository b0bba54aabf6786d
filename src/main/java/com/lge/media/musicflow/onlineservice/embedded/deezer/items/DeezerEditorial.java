/*
 * Adds only a name field to what DeezerItems supplies.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

public class DeezerEditorial extends DeezerItems {
    public String name;
}
