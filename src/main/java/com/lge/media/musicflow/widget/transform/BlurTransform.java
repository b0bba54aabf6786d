/*
 * Picasso transformation that applies a stack blur of the stored radius to the bitmap in place.
 * blur reads the pixels into an array and runs a horizontal pass that writes the averaged red,
 * green and blue into separate arrays. A vertical pass over those arrays then writes the final
 * colors back into the pixel array, keeping each pixel's alpha. Both passes slide a ring buffer of
 * div = 2*radius+1 samples with running weighted sums, so each output pixel costs constant work.
 */
package com.lge.media.musicflow.widget.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BlurTransform implements Transformation {

    /**
     * Used by both transform and key; a value below 1 makes transform return null.
     */
    int radius;

    public BlurTransform(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap src) {
        return blur(src, radius);
    }

    /**
     * Applies a stack blur to src in place
     * @param src Bitmap
     * @param radius Blur Radius
     * @return blurred src, or null if radius is less than 1
     */
    public Bitmap blur(Bitmap src, int radius) {
        if (radius < 1) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();

        int[] pix = new int[w * h];

        src.getPixels(pix, 0, w, 0, 0, w, h);

        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // Window width per pass; radius 3 gives 7 samples.
        int div = radius + radius + 1;

        int r[] = new int[wh];
        int g[] = new int[wh];
        int b[] = new int[wh];

        int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
        int vminSize = Math.max(w, h);

        int vmin[] = new int[vminSize];

        // Total kernel weight, ((div+1)/2) squared; for radius 3 it is 16, matching the triangle
        // weights 1+2+3+4+3+2+1.
        int divsum = (div + 1) >> 1;

        divsum *= divsum;

        // Channel sums never exceed 255*divsum, so 256*divsum entries cover them. Each entry is
        // the integer average; for example, dv[40] is 2 when divsum is 16.
        int dvCount = 256 * divsum;
        int dv[] = new int[dvCount];

        for (i = 0; i < dvCount; i++) {
            dv[i] = (i / divsum);
        }

        int rsumSize = 3;
        int rsumCount = div;
        // Ring buffer of div slots, each holding the three channel values of one sample currently
        // in the window.
        int[][] rsumdevidedby256 = new int[rsumCount][rsumSize];

        int rinsum, ginsum, binsum, routsum, goutsum, boutsum;

        yw = yi = 0;

        // Weight of the centre sample; a sample i steps away weighs r1 - |i|.
        int r1 = radius + 1;

        for (y = 0; y < h; y++) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum =
                    0;

            // Primes the window for x = 0 by clamping indices, so positions left of the edge reuse
            // column 0. Samples with i > 0 go into the in-sums for the leading half, and the rest,
            // including the centre, go into the out-sums for the trailing half.
            for (i = -radius; i <= radius; i++) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                rsumdevidedby256[i + radius][0] = (p & 0xff0000) >> 16;
                rsumdevidedby256[i + radius][1] = (p & 0x00ff00) >> 8;
                rsumdevidedby256[i + radius][2] = (p & 0x0000ff);

                int rbs = r1 - Math.abs(i);

                rsum += rsumdevidedby256[i + radius][0] * rbs;
                gsum += rsumdevidedby256[i + radius][1] * rbs;
                bsum += rsumdevidedby256[i + radius][2] * rbs;

                if (i > 0) {
                    rinsum += rsumdevidedby256[i + radius][0];
                    ginsum += rsumdevidedby256[i + radius][1];
                    binsum += rsumdevidedby256[i + radius][2];
                } else {
                    routsum += rsumdevidedby256[i + radius][0];
                    goutsum += rsumdevidedby256[i + radius][1];
                    boutsum += rsumdevidedby256[i + radius][2];
                }
            }

            int stackpointer = radius;

            for (x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                // Sliding by one subtracts the trailing half, then drops the oldest slot from the
                // out-sums. That slot is overwritten with the pixel entering on the right, and
                // adding the in-sums moves every sample one weight step.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                int stackstart = stackpointer - radius + div;
                int[] rsdtp = rsumdevidedby256[stackstart % div];

                routsum -= rsdtp[0];
                goutsum -= rsdtp[1];
                boutsum -= rsdtp[2];

                if (y == 0) {
                    // The clamped index of the entering column is the same for every row, so it is
                    // computed only during the first row.
                    vmin[x] = Math.min(x + radius + 1, wm);
                }

                p = pix[yw + vmin[x]];

                rsdtp[0] = (p & 0xff0000) >> 16;
                rsdtp[1] = (p & 0x00ff00) >> 8;
                rsdtp[2] = (p & 0x0000ff);

                rinsum += rsdtp[0];
                ginsum += rsdtp[1];
                binsum += rsdtp[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                // After advancing, the new centre sample moves from the leading half into the
                // trailing half.
                stackpointer = (stackpointer + 1) % div;
                int[] rsxc = rsumdevidedby256[(stackpointer) % div];

                routsum += rsxc[0];
                goutsum += rsxc[1];
                boutsum += rsxc[2];

                rinsum -= rsxc[0];
                ginsum -= rsxc[1];
                binsum -= rsxc[2];

                yi++;
            }

            yw += w;
        }

        // Vertical pass: the same sliding window runs down each column, fed from the horizontally
        // blurred r, g and b arrays instead of the pixels.
        for (x = 0; x < w; x++) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum =
                    0;

            yp = -radius * w;
            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;

                int[] rsdtp = rsumdevidedby256[i + radius];

                rsdtp[0] = r[yi];
                rsdtp[1] = g[yi];
                rsdtp[2] = b[yi];

                int rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;

                if (i > 0) {
                    rinsum += rsdtp[0];
                    ginsum += rsdtp[1];
                    binsum += rsdtp[2];
                } else {
                    routsum += rsdtp[0];
                    goutsum += rsdtp[1];
                    boutsum += rsdtp[2];
                }

                // Rows above the top reuse row 0 through max(0, yp). yp stops advancing once i
                // reaches the last row index, so positions past the bottom repeat the last row.
                if (i < hm) {
                    yp += w;
                }
            }

            yi = x;

            int stackpointer = radius;

            for (y = 0; y < h; y++) {
                // Preserve alpha channel
                pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                int stackstart = stackpointer - radius + div;
                int[] rsdtp = rsumdevidedby256[stackstart % div];

                routsum -= rsdtp[0];
                goutsum -= rsdtp[1];
                boutsum -= rsdtp[2];

                if (x == 0) {
                    // Offsets of the entering row, already multiplied by w, are cached while x is
                    // 0 and reused for all later columns.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];

                rsdtp[0] = r[p];
                rsdtp[1] = g[p];
                rsdtp[2] = b[p];

                rinsum += rsdtp[0];
                ginsum += rsdtp[1];
                binsum += rsdtp[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % div;
                int[] rsxc = rsumdevidedby256[stackpointer];

                routsum += rsxc[0];
                goutsum += rsxc[1];
                boutsum += rsxc[2];

                rinsum -= rsxc[0];
                ginsum -= rsxc[1];
                binsum -= rsxc[2];

                yi += w;
            }
        }

        // Writes the result back into src, so src must be mutable; the same bitmap object is
        // returned.
        src.setPixels(pix, 0, w, 0, 0, w, h);
        return src;
    }

    @Override
    public String key() {
        // The radius is part of the key, so differently blurred results are cached apart.
        return "blur" + radius;
    }
}
