/*
 * Picasso transformation that trims the same percentage of the width and height from every edge,
 * keeping the centre.
 */
package com.lge.media.musicflow.widget.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class PaddingCropTransform implements Transformation {

    private int paddingPercent = 0;

    public PaddingCropTransform(int paddingPercent) {
        // paddingPercent range. 0 to 49
        if (paddingPercent >= 0 && paddingPercent < 50) {
            this.paddingPercent = paddingPercent;
        } else {
            // An out-of-range value falls back to 0, which keeps the full bitmap. The cap below 50
            // keeps the cropped size positive, since at most 98% is removed.
            this.paddingPercent = 0;
        }
    }

    @Override
    public Bitmap transform(Bitmap src) {
        // Example: 200 wide at 10% starts at x 20 and keeps 160.
        int startPaddingX = (int) (src.getWidth() * paddingPercent * 0.01f);
        // The cast truncates; for example, 35 pixels high at 10% gives 3 rather than 3.5.
        int startPaddingY = (int) (src.getHeight() * paddingPercent * 0.01f);

        // target size leaves out the padding on both sides
        Bitmap cropped = Bitmap.createBitmap(src, startPaddingX, startPaddingY,
                src.getWidth() - startPaddingX * 2, src.getHeight() - startPaddingY * 2);

        // src is recycled only when createBitmap returned a different bitmap.
        if (!cropped.equals(src)) {
            src.recycle();
        }

        return cropped;
    }

    @Override
    public String key() {
        // The percentage is part of the key, so crops with different padding are cached apart.
        return "padding_crop_" + paddingPercent;
    }
}
