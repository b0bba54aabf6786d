/*
 * RecyclerView adapter that shows one SetupDevice per row, with icon, model name, a status line, a
 * progress bar with a maximum of 1 and a cancel button. bindItem picks a layout path by device
 * state: devices already seen on the network get status binding, unseen devices of setup type 0
 * get progress binding, and other unseen devices get a plain row with no progress. In both bind
 * paths, stage 1 means done and hides the progress area. A cancel tap is reported to the item
 * click listener with the row's adapter position.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.widget.recyclerview.BaseViewHolder;

import java.util.List;

public class SpeakerListAdapter extends SetupItemAdapter {
    /**
     * Caches the row's views. The progress area starts visible and the bar's maximum is 1, so
     * progress 0 draws an empty bar and progress 1 a full one.
     */
    protected class SpeakerViewHolder extends BaseViewHolder {
        ImageView icon;
        TextView name;
        TextView model;
        RelativeLayout progressLayout;
        ProgressBar progressBar;
        Button cancelButton;

        public SpeakerViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView, itemClickListener, false);
            icon = (ImageView) itemView.findViewById(R.id.list_item_speaker_icon);
            name = (TextView) itemView.findViewById(R.id.list_item_speaker_name);
            model = (TextView) itemView.findViewById(R.id.list_item_speaker_model);

            cancelButton = (Button) itemView.findViewById(R.id.cancel_button);
            progressLayout = (RelativeLayout) itemView.findViewById(R.id.lyt_progress);
            progressLayout.setVisibility(View.VISIBLE);
            progressBar = (ProgressBar) itemView.findViewById(R.id.setup_progress);
            progressBar.setMax(1);
            // Only the cancel button reports clicks. The holder's own onClick is empty, so tapping
            // the rest of the row does nothing here.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItemClickListener() != null) {
                        getItemClickListener().onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
        }
    }

    public SpeakerListAdapter(Context context, List data) {
        super(context, data);
    }

    /**
     * Stage 1 shows the status in the highlight color with the progress area gone. Any other stage
     * shows a spinning bar unless the stage is 0, and the cancel button appears only for flagged
     * items.
     */
    private void bindStatusItem(SpeakerViewHolder holder, SetupDevice item) {
        holder.name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_primary_text));
        SetupProgressState state = item.getProgressState();
        holder.model.setText(state.getTitleResId());
        if (state.getStage() == 1) {
            holder.model.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_highlight));
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressLayout.setVisibility(View.GONE);
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(1);
        } else {
            holder.model.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_secondary_text));
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(state.getStage() != 0);
            holder.progressBar.setProgress(0);
            if (item.isFlagged()) {
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.cancelButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stage -1 spins the bar and shows cancel only for flagged items, stage 1 hides the progress
     * area, and stage 0 shows an empty bar with cancel hidden even when flagged. For any other
     * stage the views keep whatever the previous binding of the recycled holder left.
     */
    private void bindProgressItem(SpeakerViewHolder holder, SetupDevice item) {
        holder.name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_primary_text));
        SetupProgressState state = item.getProgressState();
        holder.model.setText(state.getTitleResId());
        holder.model.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_secondary_text));
        switch (state.getStage()) {
        case -1:
            if (item.isFlagged()) {
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.cancelButton.setVisibility(View.INVISIBLE);
            }
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(true);
            break;
        case 1:
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressLayout.setVisibility(View.GONE);
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(1);
            break;
        case 0:
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(0);
            break;
        default:
            break;
        }
    }

    public SpeakerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_new_setup_list_connect_ugly, parent, false);
        setTouchHotspot(view);

        return new SpeakerViewHolder(view, itemClickListener);
    }

    public void bindItem(SpeakerViewHolder holder, int position) {
        SetupDevice item = (SetupDevice) items.get(position);
        // The model code is used directly as a drawable resource id for the icon background.
        holder.icon.setBackgroundResource(item.getModelCode());
        holder.name.setText(item.getModelName());
        if (!item.isNetworkSeen()) {
            if (item.getSetupType() == 0) {
                bindProgressItem(holder, item);
            } else {
                // Unseen devices of any other setup type get a blank status line, no progress area
                // and no cancel button.
                holder.name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_primary_text));
                holder.model.setText("");
                holder.model.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.multiroom_secondary_text));
                holder.progressLayout.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.INVISIBLE);
            }
        } else {
            bindStatusItem(holder, item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always builds a SpeakerViewHolder.
        bindItem((SpeakerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
