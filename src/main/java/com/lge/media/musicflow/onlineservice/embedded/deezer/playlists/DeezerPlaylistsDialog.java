/*
 * Shows a dialog that lists the Deezer playlists held by the DeezerFavoriteInfo singleton and
 * reports the user's choice back to a target fragment. onCreate takes the singleton's playlist
 * list. createDialog then builds a ListView adapter over that list. The adapter draws each
 * position found in the singleton's separator set as a category header and every other position as
 * a playlist row with cover art. A tap passes the tapped position to the target fragment's
 * onActivityResult and closes the dialog.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.playlists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

public class DeezerPlaylistsDialog extends MultiroomDialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG_PLAYLIST_DIALOG = "playlist_dialog";
    public static final String TAG_PLAYLIST_DIALOG_REQUEST_CODE = "playlist_dialog_request";
    /**
     * Row types for the adapter. TYPE_MAX_COUNT must match the number of distinct values
     * getItemViewType returns (two), so ListView keeps a separate recycle pool for each row
     * layout.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MAX_COUNT = 2;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * The list the adapter shows. onCreate replaces it with the singleton's list, so onCreate must
     * run before createDialog builds the adapter over it.
     */
    private ArrayList<DeezerPlaylist> mPlaylist = new ArrayList<>();

    /**
     * Caches the row's child views in the row's tag. Header rows fill only titleTextView, so the
     * other fields stay null for them.
     */
    public class ViewHolder {
        public TextView artistView = null;
        public TextView durationView = null;
        public TextView titleTextView = null;
        public ImageView imageView = null;

        public ViewHolder() {
        }
    }

    /**
     * Picasso loads the URL into the view asynchronously and shows the default album art both
     * while loading and when the load fails.
     */
    private void loadCoverArt(Context context, ImageView view, String url) {
        Picasso.with(context).load(url).placeholder(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default).into(view);
    }

    public static DeezerPlaylistsDialog newInstance() {
        return new DeezerPlaylistsDialog();
    }

    protected View createDialog(android.support.v7.app.AlertDialog.Builder builder) {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.select_playlist)));
        View contentView = layoutInflater.inflate(R.layout.dialog_common_list, null);
        if (contentView != null) {
            ListView listView = (ListView) contentView.findViewById(android.R.id.list);
            // The adapter reads its items from mPlaylist. getView also looks up titles and
            // thumbnails through mPlaylist by position, so those lookups and the items must stay
            // the same list.
            listView.setAdapter(new ArrayAdapter<DeezerPlaylist>(getActivity(), R.layout.item_dialog_cp_media_list, this.mPlaylist) {
                public int getItemViewType(int position) {
                    // A position is a header exactly when the singleton's separator set holds it.
                    // For example, with separators {1, 4}, rows 1 and 4 use the category layout
                    // and every other row uses the playlist layout.
                    return DeezerFavoriteInfo.getInstance().getSeparatorsSet().contains(Integer.valueOf(position)) ? DeezerPlaylistsDialog.TYPE_SEPARATOR : DeezerPlaylistsDialog.TYPE_ITEM;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    View rowView;
                    int itemViewType = getItemViewType(position);
                    ViewHolder viewHolder;
                    // A recycled convertView always has the same type as this position, because
                    // getViewTypeCount and getItemViewType keep separate pools. Its cached holder
                    // therefore has the fields this branch needs.
                    if (convertView == null) {
                        viewHolder = new ViewHolder();
                        if (itemViewType == DeezerPlaylistsDialog.TYPE_ITEM) {
                            rowView = layoutInflater.inflate(R.layout.item_dialog_cp_media_list, parent, false);
                            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.list_item_cover_art);
                            viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.list_item_title);
                            viewHolder.durationView = (TextView) rowView.findViewById(R.id.list_item_desc);
                            // Playlist rows show only a title and a cover, so the description and
                            // subtitle views are hidden once, when the row is inflated.
                            viewHolder.durationView.setVisibility(View.GONE);
                            viewHolder.artistView = (TextView) rowView.findViewById(R.id.list_item_subtitle);
                            viewHolder.artistView.setVisibility(View.GONE);
                        } else {
                            rowView = layoutInflater.inflate(R.layout.item_online_list_category, null, false);
                            viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.text_category);
                        }
                        rowView.setTag(viewHolder);
                    } else {
                        rowView = convertView;
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    // Both row types carry the title: header entries use it as the category name.
                    viewHolder.titleTextView.setText(DeezerPlaylistsDialog.this.mPlaylist.get(position).title);
                    // 0 is TYPE_ITEM. Only playlist rows have an imageView, so header rows must
                    // skip the cover load.
                    if (itemViewType == 0) {
                        DeezerPlaylistsDialog.this.loadCoverArt(DeezerPlaylistsDialog.this.getActivity(), viewHolder.imageView, DeezerPlaylistsDialog.this.mPlaylist.get(position).getThumbnailUrl());
                    }
                    return rowView;
                }

                public int getViewTypeCount() {
                    return DeezerPlaylistsDialog.TYPE_MAX_COUNT;
                }
            });
            listView.setOnItemClickListener(this);
            // The empty listener only adds a Cancel button. Clicking an AlertDialog button closes
            // the dialog by itself.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return contentView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the target-fragment link
        // and the list reference survive a rotation.
        setRetainInstance(true);
        this.mPlaylist = DeezerFavoriteInfo.getInstance().getPlaylist();
    }

    /**
     * Sends the raw list position, headers included, to the caller. The caller must map it back
     * into the same list that holds the separator rows.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra(TAG_PLAYLIST_DIALOG_REQUEST_CODE, position);
        // Calls onActivityResult on the target fragment directly, with the request code it was
        // registered under, then dismisses the dialog.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 115, intent);
        dismiss();
    }
}
