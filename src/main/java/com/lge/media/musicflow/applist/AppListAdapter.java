/*
 * RecyclerView adapter for a checkable app list: each row shows an AppEntry's icon, label and
 * package name, with a checkbox tied to the entry's checked flag. setApps replaces the rows.
 * Binding reads each entry's enabled flag to dim and lock the row. Ticking the box or tapping the
 * row writes straight back into the AppEntry, so the caller reads selections from its own entries.
 */
package com.lge.media.musicflow.applist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.apps.AppEntry;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.LinkedList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {
    private Context context;
    protected LinkedList<AppEntry> items;

    public class AppViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        CheckBox checkBox;
        ImageView iconView;
        TextView packageNameView;
        TextView titleView;

        public AppViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            this.iconView = (ImageView) view.findViewById(android.R.id.icon);
            this.titleView = (TextView) view.findViewById(android.R.id.text1);
            this.packageNameView = (TextView) view.findViewById(android.R.id.text2);
            // A font scale above 1.0 (larger system text) allows three lines for the title and
            // package name; otherwise each is cut to one line.
            int maxLines = view.getContext().getResources().getConfiguration().fontScale > 1.0f ? 3 : 1;
            this.titleView.setMaxLines(maxLines);
            this.packageNameView.setMaxLines(maxLines);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box fires the listener that bindViewHolder attached, which
                    // stores the new state in that row's AppEntry; the full refresh then rebinds
                    // every row from the entries.
                    AppViewHolder.this.checkBox.setChecked(!AppViewHolder.this.checkBox.isChecked());
                    AppListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public AppListAdapter(Context context) {
        this.context = context.getApplicationContext();
        this.items = new LinkedList<>();
    }

    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_list, parent, false);
        DeviceUtils.attachRippleTouch(view);
        return new AppViewHolder(view);
    }

    public void bindViewHolder(AppViewHolder holder, int position) {
        final AppEntry entry = this.items.get(position);
        // The holder may be recycled from another row, so its old listener is removed first;
        // otherwise the setChecked below would write this entry's state into the previous entry.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(entry.isChecked());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                entry.setChecked(isChecked);
            }
        });
        // Disabled entries get a locked checkbox, a half-transparent icon, a gray title and a
        // disabled row, so taps on the row don't toggle them.
        holder.checkBox.setEnabled(entry.isEnabled());
        // Icons are fetched by package name through AppIconLoader; the system default app icon
        // shows while loading and on error, and fit() scales the bitmap to the ImageView's size.
        AppIconLoader.load(this.context, entry.getPackageName()).placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon).fit().into(holder.iconView);
        holder.iconView.setAlpha(entry.isEnabled() ? 1.0f : 0.5f);
        holder.titleView.setText(entry.getLabel());
        holder.titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(this.context, entry.isEnabled() ? R.color.black : R.color.gray));
        holder.rootView.setEnabled(entry.isEnabled());
        holder.packageNameView.setText(entry.getInfo().packageName);
    }

    /**
     * Copies the given entries into the existing list, and null just clears it; either way every
     * row is redrawn.
     */
    public void setApps(List<AppEntry> items) {
        this.items.clear();
        if (items != null) {
            for (AppEntry app : items) {
                this.items.add(app);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id, so ids follow list order rather than the entries
        // themselves.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
