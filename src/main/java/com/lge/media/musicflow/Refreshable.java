/*
 * Contract for a component that reloads its content and is told when reloading is done.
 */
package com.lge.media.musicflow;

public interface Refreshable {

    void refresh();

    void onRefreshDone();
}
