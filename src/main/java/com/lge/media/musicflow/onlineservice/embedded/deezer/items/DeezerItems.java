package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import java.io.Serializable;

/**
 * Base of the Deezer items: every object of the Deezer API carries its "id".
 */
public abstract class DeezerItems implements Serializable {
    public long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
