/*
 * Callback contract that receives a completed request's response text.
 */
package com.lge.media.musicflow.onlineservice.embedded;

public interface Requestable {
    void onComplete(String response);
}
