/*
 * Gradient with the same color at the top and bottom edges, fully transparent between 33% and 66%
 * of the height.
 */
package com.lge.media.musicflow.widget.transform;

public class FadeBandTransform extends ShadowTransform {

    public FadeBandTransform() {
        super(new float[]{0.0f, 0.33f, 0.66f, 1.0f}, new int[]{0x54000000, 0x00000000, 0x00000000, 0x54000000});
    }
}
