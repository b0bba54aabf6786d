/*
 * Draws a fixed-height handle and maps between its position and the scroll offset of the attached
 * NestedScrollView, using the same proportion both ways. setScrollView must be called first: until
 * then onDraw draws nothing and touches go to View. After it, every scroll change of the view
 * redraws the handle.
 */
package com.lge.media.musicflow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical scroll bar beside a NestedScrollView: the handle follows the scroll position, and
 * dragging or tapping along the bar scrolls the view to the matching place.
 */
public class ScrollViewFastScroller extends View {
    private NestedScrollView scrollView;
    private final Paint handlePaint = new Paint();
    private final int handleHeight;

    public ScrollViewFastScroller(Context context) {
        this(context, null);
    }

    public ScrollViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(Color.GRAY);
        // 48 dp converted to pixels with the screen density, for example 144 px at density 3.
        handleHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
        // Setting this listener replaces any scroll listener already on the view.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                invalidate();
            }
        });
        invalidate();
    }

    /**
     * Largest scrollY of the view: its content height less its own height.
     */
    private int getScrollRange() {
        // With no content child there is nothing to scroll, so the range is 0.
        if (scrollView.getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scrollView == null) {
            return;
        }
        int range = getScrollRange();
        // scrollY over range gives 0..1, capped at 1. For example, range 1000 and scrollY 250 on a
        // 500 px bar with a 144 px handle put the top at 0.25 * 356 = 89 px. With no range, the
        // handle stays at the top.
        float proportion = range > 0 ? Math.min(1f, scrollView.getScrollY() / (float) range) : 0f;
        float top = proportion * (getHeight() - handleHeight);
        canvas.drawRect(0, top, getWidth(), top + handleHeight, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollView == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The touch's y over the bar height, clamped to 0..1, picks the scroll offset; on a
            // 500 px bar, y 250 scrolls to half the range.
            float proportion = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
            scrollView.scrollTo(0, (int) (proportion * getScrollRange()));
            invalidate();
            return true;
        }
        // The up event is consumed so the gesture ends here; other actions, such as cancel, go to
        // View.
        return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }
}
