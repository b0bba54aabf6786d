/*
 * Lists the recommended tracks passed in through its arguments and lets the user play or select
 * them. newInstance stores the playlist in the argument bundle, createAdapter wraps it in an
 * OnlineServiceAdapter, and convert, getItems and onItemClick all read tracks back through that
 * adapter's item list. onStart checks storage permission first: without it the fragment requests
 * it, unless PermissionUtils.storageAllowed is set, and shows the permission state. With it, an
 * empty list gets the empty view. A granted result for request code 1 starts the shared data
 * manager's refresh thread when one exists, then sets the empty view.
 */
package com.lge.media.musicflow.musiccover.recommendation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.SelectableMediaFragment;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.musiccover.OnlineServiceAdapter;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendationFragment extends SelectableMediaFragment implements Converter<Integer, AudioItem>, ItemsProvider {

    public static final String RECOMMENDATION_PLAYLIST = "recommendation_playlist";

    public static RecommendationFragment newInstance(ArrayList<AudioItem> playlist) {
        RecommendationFragment fragment = new RecommendationFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(RECOMMENDATION_PLAYLIST, playlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public MediaListAdapter createAdapter() {
        return createPlaylistAdapter();
    }

    @Override
    public AudioItem convert(Integer key) {
        // The key is used directly as a position in the adapter's item list.
        return (AudioItem) ((OnlineServiceAdapter) adapter).getItems().get(key);
    }

    @Override
    public List<AudioItem> getItems() {
        return ((OnlineServiceAdapter) adapter).getItems();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // With no action mode active, a tap plays the whole list starting at the tapped position.
        // During selection the tap goes to the base class instead.
        if (actionMode == null) {
            ((MediaBaseActivity) getActivity()).playTrack(((OnlineServiceAdapter) adapter).getItems(), position);
        } else {
            super.onItemClick(view, position, id);
        }
    }

    public OnlineServiceAdapter createPlaylistAdapter() {
        // This reads the list that newInstance stored, so the fragment must be built through
        // newInstance, or getArguments() returns null here.
        ArrayList<AudioItem> playlist = getArguments().getParcelableArrayList(RECOMMENDATION_PLAYLIST);
        return new OnlineServiceAdapter(getActivity(), playlist, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.storageAllowed = false;
        // request code 1 is the storage permission request made in onStart
        if (requestCode == 1) {
            // Only the first result is checked, since onStart asks for a single permission.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (MediaRouteService.dataManager != null) {
                    MediaRouteService.dataManager.startRefreshThread(getContext());
                }
                setEmptyView();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The prompt is made only on Jelly Bean or later. On older releases, or once permission is
        // held, the fragment skips to the empty-list check below.
        if (!PermissionUtils.hasStoragePermission(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!PermissionUtils.storageAllowed) {
                requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1, true);
            }
            showPermissionState();
        } else {
            // With permission held but no tracks, the empty view is shown instead of a blank list.
            if (((OnlineServiceAdapter) adapter).getItems().isEmpty()) {
                setEmptyView();
            }
        }
    }
}
