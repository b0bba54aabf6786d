/*
 * Gives each item except the last a bottom and right offset taken from the constructor values, so
 * the space falls between items and not after the final one.
 */
package com.lge.media.musicflow.widget.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a fixed vertical and horizontal space after every item except the last one.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int verticalSpace;
    private int horizontalSpace;

    public SpaceItemDecoration(int verticalSpace, int horizontalSpace) {
        this.verticalSpace = verticalSpace;
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position gets no space. The state's count is used, so for 5 items
        // only positions 0 through 3 get offsets.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = verticalSpace;
            outRect.right = horizontalSpace;
        }
    }
}
