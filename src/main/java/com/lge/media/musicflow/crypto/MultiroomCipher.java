/*
 * Loads native-lib when the class is initialized; both getters return strings computed by native
 * code.
 */
package com.lge.media.musicflow.crypto;

public class MultiroomCipher {
    static {
        System.loadLibrary("native-lib");
    }
    public native String getKey();
    public native String getIV();
}
