/*
 * AppCompat seek bar that remembers the thumb drawable it was given, readable through
 * getSeekBarThumb, and drops selection accessibility events.
 */
package com.lge.media.musicflow.playback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

public class CustomSeekBar extends AppCompatSeekBar {
    Drawable thumb;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return thumb;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // selection events are not announced
        if (eventType != AccessibilityEvent.TYPE_VIEW_SELECTED)
            super.sendAccessibilityEvent(eventType);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // thumb has no initializer, so a value stored while the superclass constructor calls
        // setThumb is not overwritten afterwards.
        this.thumb = thumb;
    }
}
