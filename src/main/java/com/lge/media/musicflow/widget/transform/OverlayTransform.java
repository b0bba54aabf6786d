/*
 * Gradient with the same color at both stops, so the whole bitmap gets one uniform tint.
 */
package com.lge.media.musicflow.widget.transform;

public class OverlayTransform extends ShadowTransform {

    public OverlayTransform() {
        super(new float[]{0.0f, 1.0f}, new int[]{1291845632, 1291845632});
    }
}
