/*
 * Picasso transformation that crops the centre of a bitmap to at most the target size, shrinking a
 * side only when it exceeds its target.
 */
package com.lge.media.musicflow.widget.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CenterCropTransform implements Transformation {

    private int targetWidth;
    private int targetHeight;

    public CenterCropTransform(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    @Override
    public Bitmap transform(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        int cropWidth = width < targetWidth ? width : targetWidth;
        int cropHeight = height < targetHeight ? height : targetHeight;

        // A target below 1 keeps that side at full size; for example, target 0x100 on a 300x400
        // bitmap crops to 300x100 starting at y 150.
        cropWidth = (cropWidth < 1 ? width : cropWidth);
        cropHeight = (cropHeight < 1 ? height : cropHeight);

        int x = (width - cropWidth) / 2;
        int y = (height - cropHeight) / 2;

        Bitmap cropped = Bitmap.createBitmap(src, x, y, cropWidth, cropHeight);

        // createBitmap can hand back src itself when nothing is cut, so src is recycled only when
        // a new bitmap was made.
        if (!cropped.equals(src)) {
            src.recycle();
        }

        return cropped;
    }

    @Override
    public String key() {
        return "center_crop";
    }
}
