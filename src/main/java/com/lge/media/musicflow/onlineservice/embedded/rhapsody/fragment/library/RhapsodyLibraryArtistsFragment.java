/*
 * Lists every artist in the user's library from one request and then loads artist images in
 * batches of at most 30 ids. Each image response starts the next batch, so only one image request
 * is in flight at a time. Images are appended in request order, so image index i belongs to row i,
 * and the deletion handling keeps that match. A deleted row whose image has been requested but has
 * not yet arrived is recorded and trimmed when its batch lands. Opening a row replaces the
 * container with that artist's albums.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyArtist;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyLibraryArtistsFragment extends RhapsodyItemFragment<RhapsodyArtist> {

    public static final String TAG = "RhapsodyLibraryArtistsFragment";

    @Deprecated
    private static boolean mbDeleteArtist = false;
    /**
     * Parallel to mDataList by position; entries may be null, and onBindViewHolder shows a
     * placeholder for a null entry or for a row whose image has not loaded yet.
     */
    private ArrayList<RhapsodyImageMetadata> mArtistImageList = new ArrayList<RhapsodyImageMetadata>();
    /**
     * Artist ids in row order, used to build the image batches; an id is removed only if its
     * artist is deleted before its batch was sent.
     */
    private ArrayList<String> mArtistIds = new ArrayList<String>();
    // Positions of deleted artists whose requested images have not arrived yet, in deletion order.
    private ArrayList<Integer> mRemovedImagePositions = new ArrayList<Integer>();

    public static RhapsodyLibraryArtistsFragment newInstance() {
        return new RhapsodyLibraryArtistsFragment();
    }

    @Deprecated
    public static void setDeleteCurrentArtist(boolean bDeleteArtist) {
        mbDeleteArtist = bDeleteArtist;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new RhapsodyRequest.Builder(getActivity(), mArtistListListener).setApi("library", "getAllArtistsInLibrary")
                .setAccount(mRhapsodyDB)
                .send();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder artistViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            artistViewHolder.title.setText(mDataList.get(position).name);
            artistViewHolder.subtitle.setVisibility(View.GONE);
            artistViewHolder.duration.setVisibility(View.GONE);

            if (mArtistImageList.size() <= position || mArtistImageList.get(position) == null) {
                loadCoverArt(getActivity(), artistViewHolder.cover, null);
            } else {
                loadCoverArtSmall(getActivity(), artistViewHolder.cover, mArtistImageList.get(position).url);
            }

        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Remembered so onResume knows which row to drop if the albums screen later flags this
        // artist as empty.
        mSelectedPosition = position;
        // Commits even after the activity's state has been saved, in which case the transaction
        // can be lost on restore.
        fm.beginTransaction()
                .replace(R.id.container, RhapsodyLibraryArtistAlbumsFragment.newInstance(mDataList.get(position)))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private OnlineServiceRequest.SimpleListener mArtistListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            mDataList.addAll(new OnlineListDataReader(RhapsodyArtist.class, "artists").readList(response));
            refreshDataList();

            for (int i = 0; i < mDataList.size(); i++) {
                mArtistIds.add(mDataList.get(i).artistId);
            }

            // Artist images are requested in batches of at most 30 ids
            List subArtistIdList = mArtistIds.size() > 30 ? mArtistIds.subList(0, 30) : mArtistIds.subList(0, mArtistIds.size());

            new RhapsodyRequest.Builder(getActivity(), mImageListListener).setApi("metadata", "getImagesForArtists")
                    .setMetadata(mRhapsodyDB)
                    .addParameter("artistIds", subArtistIdList)
                    .send();

            // mCurrentIndex counts ids already sent; with 45 artists the first batch sends 30 and
            // sets it to 30, the next response sends ids 30 to 45 and sets it to 45, and the
            // response after that stops the chain.
            mCurrentIndex += subArtistIdList.size();

        }
    };

    private OnlineServiceRequest.SimpleListener mImageListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            mArtistImageList.addAll(new OnlineListDataReader(RhapsodyImageMetadata.class, "imageMetadata").readListForArrayObjectIncludeNull(response));
            // Positions are applied in the order recorded; each was recorded against the rows left
            // after earlier deletions, so applying them in that order keeps images aligned. For
            // example, with 50 rows, 30 images loaded and row 35 deleted, the 20 new images make
            // 50, and removing index 35 leaves 49 to match 49 rows.
            for (int removedPosition : mRemovedImagePositions) {
                if (removedPosition < mArtistImageList.size()) {
                    mArtistImageList.remove(removedPosition);
                }
            }
            mRemovedImagePositions.clear();
            refreshDataList();

            // Every id has been sent, so the chain ends here.
            if (mCurrentIndex >= mArtistIds.size()) {
                return;
            }

            List subArtistIdList = mCurrentIndex + 30 < mArtistIds.size() ? mArtistIds.subList(mCurrentIndex, mCurrentIndex + 30) : mArtistIds.subList(mCurrentIndex, mArtistIds.size());

            // Passing this listener again lets each response trigger the next batch.
            new RhapsodyRequest.Builder(getActivity(), this).setApi("metadata", "getImagesForArtists")
                    .setMetadata(mRhapsodyDB)
                    .addParameter("artistIds", subArtistIdList)
                    .send();

            mCurrentIndex += subArtistIdList.size();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (mbDeleteArtist && mDataList.size() != 0) {
            // Taken before the row is removed, because the id is needed afterwards to find the
            // artist in mArtistIds.
            String deletedArtistId = mDataList.get(mSelectedPosition).artistId;
            mDataList.remove(mDataList.get(mSelectedPosition));
            // The image has already arrived, so it is removed together with its row.
            if (mSelectedPosition < mArtistImageList.size()) {
                mArtistImageList.remove(mSelectedPosition);
                // Positions still waiting for their images lie after this row, so they move up one.
                for (int i = 0; i < mRemovedImagePositions.size(); i++) {
                    if (mRemovedImagePositions.get(i) > mSelectedPosition) {
                        mRemovedImagePositions.set(i, mRemovedImagePositions.get(i) - 1);
                    }
                }
            } else {
                // The image is not loaded yet: an id at or past mCurrentIndex has not been sent
                // and can simply be dropped, while an earlier id is in flight and its position
                // must be trimmed when the response arrives.
                int idIndex = mArtistIds.indexOf(deletedArtistId);
                if (idIndex >= mCurrentIndex) {
                    mArtistIds.remove(idIndex);
                } else {
                    mRemovedImagePositions.add(mSelectedPosition);
                }
            }

            mbDeleteArtist = false;

            mRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
