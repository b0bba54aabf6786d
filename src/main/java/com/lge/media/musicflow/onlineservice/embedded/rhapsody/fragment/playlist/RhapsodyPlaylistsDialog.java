/*
 * Shows a list dialog of the user's Rhapsody playlists, copied from the RhapsodyPlayListInfo
 * singleton when the fragment is created, and reports the tapped row to a target fragment.
 * createDialog inflates a common list layout and binds an ArrayAdapter over mPlaylist that shows
 * each playlist's name with a cover image, hiding the subtitle and description views. On a click,
 * the row position goes into an Intent that is handed straight to the target fragment's
 * onActivityResult, and then the dialog dismisses itself, so the caller must set a target fragment
 * before showing it.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist;

import android.content.Context;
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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayListInfo;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

public class RhapsodyPlaylistsDialog extends MultiroomDialogFragment implements ListView.OnItemClickListener {

    public static final String TAG = RhapsodyPlaylistsDialog.class.getSimpleName();
    /**
     * Fragment-manager tag used when the dialog is shown.
     */
    public static final String TAG_PLAYLIST_DIALOG = "rhapsody_playlist_dialog";
    /**
     * Used in two roles: callers set it as the target request code, and onItemClick passes it back
     * as the result code. The tracks fragment matches on it in onActivityResult.
     */
    public static final int PLAYLIST_DIALOG_REQUEST_CODE = 200;
    /**
     * Intent extra key that carries the chosen row position.
     */
    public static final String TAG_PLAYLIST_DIALOG_REQUEST_CODE = "rhapsody_playlist_dialog_request";

    private ArrayAdapter<RhapsodyPlayList> mPlaylistAdapter = null;
    private ArrayList<RhapsodyPlayList> mPlaylist = new ArrayList<RhapsodyPlayList>();
    private ListView mPlaylistView = null;
    /**
     * Shared holder reassigned on every getView call; it only refers to the row currently being
     * bound.
     */
    private ViewHolder mHolder = null;



    /**
     * Row types for the adapter; TYPE_MAX_COUNT works out to 2, which is what getViewTypeCount
     * reports.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * Selects the layout branch in getView; only TYPE_ITEM has a branch, and nothing shown changes
     * this value.
     */
    private int mListViewType = TYPE_ITEM;

	// Loads the cover art, using the default album art as placeholder and on error.
	private void loadCoverArt(Context context, ImageView imageView, String url) {
		Picasso.with(context).
				load(url).
				placeholder(R.drawable.ic_album_art_default).
				error(R.drawable.ic_album_art_default).
				into(imageView);
	}

    public static RhapsodyPlaylistsDialog newInstance() {
        return new RhapsodyPlaylistsDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.select_playlist)));

        View view = inflater.inflate(R.layout.dialog_common_list, null);
        if (view != null) {
            mPlaylistView = (ListView) view.findViewById(android.R.id.list);

            // The adapter wraps mPlaylist directly, so it shows whatever onCreate copied in.
            mPlaylistAdapter = new ArrayAdapter<RhapsodyPlayList>(getActivity(), R.layout.item_dialog_cp_media_list, mPlaylist) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    // New rows are inflated and their views looked up once, then cached in the
                    // view's tag; recycled rows reuse the cached holder instead.
                    if(convertView == null){
                        mHolder = new ViewHolder();
                        switch (mListViewType) {
                            case TYPE_ITEM : {
                                convertView = inflater.inflate(R.layout.item_dialog_cp_media_list, parent, false);

                                mHolder.imageView = (ImageView)convertView.findViewById(R.id.list_item_cover_art);
                                mHolder.titleTextView = (TextView)convertView.findViewById(R.id.list_item_title);
                                mHolder.durationView = (TextView)convertView.findViewById(R.id.list_item_desc);
                                // Playlists use only the title and cover, so the description and
                                // subtitle views are hidden.
                                mHolder.durationView.setVisibility(View.GONE);
                                mHolder.artistView = (TextView)convertView.findViewById(R.id.list_item_subtitle);
                                mHolder.artistView.setVisibility(View.GONE);
                                break;
                            }
                        }
                        convertView.setTag(mHolder);
                    } else {
                        mHolder = (ViewHolder)convertView.getTag();
                    }
                    // Position indexes mPlaylist, the adapter's backing list.
                    mHolder.titleTextView.setText(mPlaylist.get(position).name);

                    switch (mListViewType) {
                        case TYPE_ITEM: {
                            loadCoverArt(getActivity(), mHolder.imageView, null);
                            break;
                        }
                    }
                    return convertView;
                }

                // Tells ListView how many recycling pools to keep for distinct row types.
                @Override public int getViewTypeCount() {
                    return TYPE_MAX_COUNT;
                }
            };
            mPlaylistView.setAdapter(mPlaylistAdapter);
            mPlaylistView.setOnItemClickListener(this);
        }

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mPlaylist, across configuration changes.
        setRetainInstance(true);

        // Clearing first keeps playlists from being duplicated if onCreate runs again on the same
        // instance.
        mPlaylist.clear();
        mPlaylist.addAll(RhapsodyPlayListInfo.getInstance().getPlaylists());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Intent intent = new Intent();
        // The position is the row index in mPlaylist, which has the same order as
        // RhapsodyPlayListInfo's list at creation time.
        intent.putExtra(TAG_PLAYLIST_DIALOG_REQUEST_CODE, position);
        // Delivers the result by calling the target directly, so getTargetFragment() must not be
        // null here.
        getTargetFragment().onActivityResult(getTargetRequestCode(), PLAYLIST_DIALOG_REQUEST_CODE, intent);
        dismiss();
    }

    /**
     * Cached views of one row, stored as the row view's tag.
     */
    public class ViewHolder {
        public TextView durationView = null;
        public TextView artistView = null;
        public TextView titleTextView = null;
        public ImageView imageView = null;
    }
}
