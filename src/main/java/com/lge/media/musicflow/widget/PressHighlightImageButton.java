/*
 * Darkens the button's inner image with a translucent SRC_ATOP color filter, and deepens it while
 * a touch is down. The released mask is applied at construction and whenever it is set.
 * onTouchEvent swaps between the released mask and a composed pressed mask before passing the
 * event on.
 */
package com.lge.media.musicflow.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PressHighlightImageButton extends CreativeImageButton {
    private int releasedAlbumMask = 0x4d000000;
    private int pressedBaseMask = 0x33000000;

    public PressHighlightImageButton(Context context) {
        super(context);
        init();
    }

    public PressHighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        applyColorFilter();
    }

    private void applyColorFilter() {
        getImageView().clearColorFilter();
        getImageView().setColorFilter(releasedAlbumMask, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Uses only the two alpha bytes and stacks them like layers: 255 - (255-a1)*(255-a2)/255. With
     * 0x4d (77) and 0x33 (51) this gives 178*204/255 = 142, then 255-142 = 113, so the result is
     * 0x71000000. The color bits are always zero.
     */
    private int getPressedAlbumMask() {
        return (0x000000ff - (0x000000ff - (releasedAlbumMask >>> 24)) * (0x000000ff - (pressedBaseMask >>> 24)) / 0x000000ff) << 24;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getImageView().clearColorFilter();
                getImageView().setColorFilter(getPressedAlbumMask(), PorterDuff.Mode.SRC_ATOP);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getImageView().clearColorFilter();
                getImageView().setColorFilter(releasedAlbumMask, PorterDuff.Mode.SRC_ATOP);
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Doesn't refresh the filter; the new value takes effect at the next press.
     */
    public void setPressedBaseMask(int mask) {
        pressedBaseMask = mask;
    }

    public void setReleasedAlbumMask(int mask) {
        releasedAlbumMask = mask;
        applyColorFilter();
    }
}
