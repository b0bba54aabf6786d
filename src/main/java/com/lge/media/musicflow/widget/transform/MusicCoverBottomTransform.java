/*
 * Gradient that stays transparent over the top 60.9% of the height, then blends toward its last
 * color at the bottom edge.
 */
package com.lge.media.musicflow.widget.transform;

public class MusicCoverBottomTransform extends ShadowTransform {

    public MusicCoverBottomTransform() {
        super(new float[]{0.0f, 0.609f, 1.0f}, new int[]{0x00000000, 0x00000000, 0xb3000000});
    }

    @Override
    public String key() {
        return "music_cover_bottom_transform";
    }
}
