/*
 * Empty abstract supertype extended by every other item class shown here.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

public abstract class JukeItem {
}
