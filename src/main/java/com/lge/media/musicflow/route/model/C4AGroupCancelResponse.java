/*
 * Reply type with an empty Data class, so it carries no readable fields.
 */
package com.lge.media.musicflow.route.model;

public class C4AGroupCancelResponse extends MultiroomResponse<C4AGroupCancelResponse.Data> {
    public class Data {}
}
