/*
 * Base RecyclerView adapter for lists of SetupDevice items. Subclasses supply the view holders and
 * binding. This class holds the item list and the click listener, and offers a helper that moves
 * the background ripple to the touch point.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lge.media.musicflow.widget.recyclerview.BaseViewHolder;

import java.util.List;

public abstract class SetupItemAdapter<VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<SetupDevice> items;
    protected Context context;
    protected BaseViewHolder.ItemClickListener itemClickListener;

    public SetupItemAdapter(Context context) {
        // Only the application context is kept, so the adapter holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    public SetupItemAdapter(Context context, List<SetupDevice> items) {
        this(context);
        this.items = items;
    }

    /**
     * On API 21 and later, each touch moves the background drawable's hotspot to the touch
     * position. Returning false leaves the event for the view's normal click handling. Views
     * without a background get no listener.
     */
    protected void setTouchHotspot(final View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (view != null && view.getBackground() != null) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        view.getBackground().setHotspot(event.getX(), event.getY());
                        return false;
                    }
                });
            }
        }
    }

    public void setItemClickListener(BaseViewHolder.ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // items must be set, either through the two-argument constructor or by a subclass, before
        // the list asks for its size.
        return items.size();
    }

}
