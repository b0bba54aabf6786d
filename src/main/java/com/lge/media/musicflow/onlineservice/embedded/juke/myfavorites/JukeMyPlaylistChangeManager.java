/*
 * Holds one process-wide boolean flag. getInstance creates the single instance lazily, using
 * double-checked locking on a volatile field. The flag itself is a plain field, unsynchronized,
 * written through setNeedToRefresh and read through needToRefresh, and it starts false.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites;

public class JukeMyPlaylistChangeManager {
    private boolean needToRefresh = false;
    private volatile static JukeMyPlaylistChangeManager instance = null;
    private JukeMyPlaylistChangeManager() {
    }

    public static JukeMyPlaylistChangeManager getInstance() {
        if (instance == null) {
            synchronized (JukeMyPlaylistChangeManager.class) {
                if (instance == null) {
                    instance = new JukeMyPlaylistChangeManager();
                }
            }
        }

        return instance;
    }

    public boolean needToRefresh() {
        return this.needToRefresh;
    }

    public void setNeedToRefresh(boolean needToRefresh) {
        this.needToRefresh = needToRefresh;
    }
}
