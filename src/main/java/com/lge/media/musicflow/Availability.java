package com.lge.media.musicflow;

/**
 * Reports whether something is available.
 */
public interface Availability {
    /**
     * @return True if the object is available, false otherwise.
     */
    boolean isAvailable();
}
