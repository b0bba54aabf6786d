/*
 * Picasso transformation that keeps the middle of the bitmap: half the width and half the height,
 * offset by a quarter on each side.
 */
package com.lge.media.musicflow.widget.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class MenuCoverArtCropTransform implements Transformation {

    /**
     * Crops the central half of the bitmap
     * @param src Bitmap
     * @return Cropped Bitmap
     */
    @Override
    public Bitmap transform(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        int targetWidth = width / 2;
        int targetHeight = height / 2;

        // For example, a 200x100 bitmap starts at (50, 25) and keeps 100x50.
        int x = width / 4;
        int y = height / 4;

        Bitmap cropped = Bitmap.createBitmap(src, x, y, targetWidth, targetHeight);

        // src is recycled only when createBitmap returned a different bitmap.
        if (!cropped.equals(src)) {
            src.recycle();
        }

        return cropped;
    }

    @Override
    public String key() {
        return "menu_cover_art_crop";
    }
}
