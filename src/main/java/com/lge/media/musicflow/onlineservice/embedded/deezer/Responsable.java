/*
 * Serializable callback told whether a library request succeeded.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer;

import java.io.Serializable;

public interface Responsable extends Serializable{
    public void onRequestResult(boolean isSuccess);
}
