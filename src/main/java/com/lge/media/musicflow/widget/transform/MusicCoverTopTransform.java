/*
 * Gradient that starts at its first color at the top and fades to fully transparent by 71.1% of
 * the height, staying transparent below.
 */
package com.lge.media.musicflow.widget.transform;

public class MusicCoverTopTransform extends ShadowTransform {

    public MusicCoverTopTransform() {
        super(new float[]{0.0f, 0.711f, 1.0f}, new int[]{0x99000000, 0x00000000, 0x00000000});
    }

    @Override
    public String key() {
        return "music_cover_top_transform";
    }
}
