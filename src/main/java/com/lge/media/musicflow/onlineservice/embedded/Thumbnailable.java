/*
 * Contract for items that can supply their thumbnail image URL.
 */
package com.lge.media.musicflow.onlineservice.embedded;

public interface Thumbnailable {
    String getThumbnailUrl();
}
