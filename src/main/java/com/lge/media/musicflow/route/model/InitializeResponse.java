package com.lge.media.musicflow.route.model;

/**
 * Reply and notice of FACTORY_SET; only the result is read.
 */
public class InitializeResponse extends MultiroomResponse<InitializeResponse.Data> {
    class Data {
    }
}
