/*
 * Extends the library's sliding panel so that, when the layout fits system windows, the sliding
 * child is measured in the height left after the top system inset. The library's private slide
 * range is then rewritten to match. The insets listener stores the latest insets. After the
 * library's own pass, onMeasure re-measures child 1 and writes its height minus the panel height
 * into mSlideRange by reflection.
 */
package com.lge.media.musicflow.widget;

import android.content.Context;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    protected Field slideRangeField;

    final class InsetsListener implements android.support.v4.view.OnApplyWindowInsetsListener {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            // Returns the insets unconsumed and keeps a copy for onMeasure.
            windowInsets = insets;

            return insets;
        }
    }

    private WindowInsetsCompat windowInsets = null;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            slideRangeField = getClass().getSuperclass().getDeclaredField("mSlideRange");
            slideRangeField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // If the field isn't found, slideRangeField stays null and onMeasure leaves the
            // library's value alone.
            e.printStackTrace();
        }

        // The listener is attached only when ViewCompat.getFitsSystemWindows(this) is true. Otherwise windowInsets
        // stays null and the override does nothing.
        if (ViewCompat.getFitsSystemWindows(this)) {
            ViewCompat.setOnApplyWindowInsetsListener(this, new InsetsListener());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (slideRangeField != null && windowInsets != null) {
            // Despite their names, both values are sizes: the available width, and the height
            // inside the padding.
            int widthMode = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

            // Child 1 is taken as the sliding panel, so the layout needs at least two children.
            View slideView = getChildAt(1);

            LayoutParams lp = (LayoutParams) slideView.getLayoutParams();

            // Example: a 1920 px height spec with no padding and a 72 px top inset leaves 1848 px
            // for the panel.
            heightMode -= windowInsets.getSystemWindowInsetTop();

            int childWidthSpec;

            // Same rules as ordinary child measurement: WRAP_CONTENT is capped at the available
            // space, MATCH_PARENT fills it, and an explicit size is used as is.
            if (lp.width == LayoutParams.WRAP_CONTENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(widthMode, MeasureSpec.AT_MOST);
            } else if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(widthMode, MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            }

            int childHeighSpec;

            if (lp.height == LayoutParams.WRAP_CONTENT) {
                childHeighSpec = MeasureSpec.makeMeasureSpec(heightMode, MeasureSpec.AT_MOST);
            } else if (lp.height == LayoutParams.MATCH_PARENT) {
                childHeighSpec = MeasureSpec.makeMeasureSpec(heightMode, MeasureSpec.EXACTLY);
            } else {
                childHeighSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }

            slideView.measure(childWidthSpec, childHeighSpec);

            try {
                // Continuing the example, a MATCH_PARENT panel measured at 1848 px with a 68 px
                // panel height gives a slide range of 1780.
                slideRangeField.setInt(this, slideView.getMeasuredHeight() - getPanelHeight());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
