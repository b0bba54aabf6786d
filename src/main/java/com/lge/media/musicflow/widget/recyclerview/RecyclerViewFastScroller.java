/*
 * Draws a gray handle, 48dp tall, that moves down this view as the attached RecyclerView scrolls,
 * and turns touches along the view into jumps to the item at the same fraction of the adapter.
 * setRecyclerView moves one scroll listener from the old list to the new one. That listener only
 * invalidates, so onDraw recomputes the handle position on each scroll from the list's scroll
 * range, extent and offset. With no list attached, nothing is drawn and touches fall through to
 * View's default handling.
 */
package com.lge.media.musicflow.widget.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical scroll bar beside a RecyclerView: the handle follows the list's scroll position, and
 * dragging or tapping along the bar jumps the list to the matching item.
 */
public class RecyclerViewFastScroller extends View {
    private RecyclerView recyclerView;
    private final Paint handlePaint = new Paint();
    /**
     * Fixed in pixels at construction; the cast truncates, so density 1.5 gives 72 px and 2.0
     * gives 96 px.
     */
    private final int handleHeight;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // Fires for horizontal scrolls too; a redraw is enough because onDraw reads the
            // position afresh.
            invalidate();
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(Color.GRAY);
        handleHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaching first keeps a previously attached list from redrawing this view after a
        // switch; passing null just detaches.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        invalidate();
    }

    /**
     * Scroll progress of the list from 0 (top) to 1 (bottom).
     */
    private float getScrollProportion() {
        // The largest possible offset, which is content height minus visible height. For example,
        // range 3000 and extent 1000 give 2000.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        // Content that fits on screen would divide by zero, so the handle stays at the top.
        if (range <= 0) {
            return 0f;
        }
        // Continuing the example, offset 500 gives 0.25. The clamp keeps any offset outside
        // 0..range inside the track.
        return Math.min(1f, Math.max(0f, recyclerView.computeVerticalScrollOffset() / (float) range));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null) {
            return;
        }
        // The handle travels only height minus handleHeight, so at proportion 1 its bottom meets
        // the view's bottom. For example, height 1000, handle 96 and proportion 0.25 put the top
        // at 226.
        float top = getScrollProportion() * (getHeight() - handleHeight);
        canvas.drawRect(0, top, getWidth(), top + handleHeight, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            if (itemCount > 0) {
                // A drag can move past the view's edges, so Y is clamped to 0..1 of the height.
                float proportion = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
                // For example, with 10 items a touch at 0.95 gives 9, and 1.0 gives 10, which is
                // clamped to 9.
                int position = Math.min(itemCount - 1, (int) (proportion * itemCount));
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Offset 0 puts the item at the top, while plain scrollToPosition only scrolls
                // until the item is visible.
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
                invalidate();
            }
            // Returning true on DOWN, even for an empty adapter, keeps the gesture's MOVE events
            // coming here.
            return true;
        }
        // UP is consumed; any other action, such as CANCEL, gets View's default handling.
        return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }
}
