package com.lge.media.musicflow.widget.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class ShadowTransform implements Transformation {

    private float[] positions;
    private int[] colors;

    public ShadowTransform(float[] positions, int[] colors) {
        this.positions = positions;
        this.colors = colors;
    }

    /**
     * Draws a vertical gradient over a copy of the bitmap and recycles the source
     * @param src Bitmap
     * @return copy of src with the gradient drawn over it
     */
    @Override
    public Bitmap transform(Bitmap src) {
        // Drawing needs a mutable bitmap, so the gradient is drawn on a mutable copy rather than
        // on src.
        Bitmap result = src.copy(src.getConfig(), true);

        Canvas canvas = new Canvas(result);

        // positions and colors must have equal length. The gradient spans top to bottom, clamped.
        LinearGradient lg = new LinearGradient(0, 0, 0, src.getHeight(), colors, positions,
                Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setShader(lg);
        paint.setDither(true);

        canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);

        // src is recycled, so callers must not use it afterwards.
        src.recycle();

        return result;
    }

    @Override
    public String key() {
        return "shadow_transform";
    }
}
