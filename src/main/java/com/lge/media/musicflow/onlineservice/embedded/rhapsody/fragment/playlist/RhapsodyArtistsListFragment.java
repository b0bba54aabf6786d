/*
 * Shows a list of artists from the online music service in one of three modes, chosen by the
 * factory used: top artists, artists affiliated with a given artist, or a prefix search paged 30
 * at a time. onCreate reads the mode from the arguments and sends the first request.
 * mArtistListListener appends the parsed artists to mDataList and then asks for images for every
 * artist listed so far. mImageListListener replaces mArtistImageList, which onBindViewHolder
 * matches to rows by position. A row click either starts a new activity (search mode) or pushes a
 * fragment onto the back stack.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMenuTypeActivity;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyPopularMenuTypeFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyArtist;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyArtistsListFragment extends RhapsodyItemFragment<RhapsodyArtist> implements RhapsodyItemFragment.PagedItemList {
    public static final String TAG = "RhapsodyArtistsListFragment";
    /**
     * integer key for fromRequestCode
     */
    private static final String KEY_REQ_CODE = "from";
    /**
     * string key for artist option
     */
    private static final String KEY_ARTIST_OPTION = "option";
    /**
     * request code for popular artists
     */
    private static final int CODE_REQ_ARTIST_TYPE_POPULAR = 1;
    /**
     * request code for similar artists
     */
    private static final int CODE_REQ_ARTIST_TYPE_SIMILAR = 2;
    /**
     * request code for artist search
     */
    private static final int CODE_REQ_ARTIST_TYPE_SEARCH = 3;
    private static final String KEY_SEARCH_TOKEN = "token";
    /**
     * One of the three CODE_REQ constants, read from the arguments in onCreate; it picks the first
     * request, whether requestNextPage does anything, and how onItemClick navigates.
     */
    private int mFromReq;
    /**
     * Name of the list field that the artist reply is parsed from; popular and search modes force
     * "artists", while similar mode keeps the value given to the factory.
     */
    private String mOption;
    /**
     * One image entry per artist, matched by index with mDataList; it is replaced whole on each
     * image reply and can be shorter than mDataList until that reply arrives.
     */
    private ArrayList<RhapsodyImageMetadata> mArtistImageList = new ArrayList<>();
    /**
     * Prefix sent with every search page; it is only set by the search factory.
     */
    private String mTokenSearch = null;

    /**
     * Popular mode; no artist id or option is stored, and onCreate supplies the option itself.
     */
    public static RhapsodyArtistsListFragment newInstance() {
        RhapsodyArtistsListFragment fragment = new RhapsodyArtistsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_REQ_CODE, CODE_REQ_ARTIST_TYPE_POPULAR);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Similar mode; the option becomes mOption, so it has to name the list field that the
     * affiliated-artists reply uses.
     */
    public static RhapsodyArtistsListFragment newInstance(String artistId, String option) {
        RhapsodyArtistsListFragment fragment = new RhapsodyArtistsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_REQ_CODE, CODE_REQ_ARTIST_TYPE_SIMILAR);
        bundle.putString(KEY_ARTIST_OPTION, option);
        bundle.putString("artist_id", artistId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Search mode; the token is kept as the prefix for every page that requestNextPage sends.
     */
    public static RhapsodyArtistsListFragment newInstance(boolean isSearch, String token) {
        RhapsodyArtistsListFragment fragment = new RhapsodyArtistsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_REQ_CODE, CODE_REQ_ARTIST_TYPE_SEARCH);
        bundle.putString(KEY_SEARCH_TOKEN, token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getTitle() {
        // The title is the base title with the genre name from RhapsodyMessage appended.
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        // Only item rows are bound here; other view types are left as they are.
        if (baseHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            final EmbeddedBaseFragment.ItemViewHolder holder = (EmbeddedBaseFragment.ItemViewHolder) baseHolder;
            holder.title.setText(mDataList.get(position).name);
            holder.subtitle.setText(mDataList.get(position).name);

            holder.duration.setVisibility(View.GONE);

            // Images can lag behind the artist list, e.g. 60 artists with only 30 images: rows 30
            // to 59 get a null url until the next image reply replaces the list.
            if(mArtistImageList.size() > position && mArtistImageList.get(position) != null) {
                loadCoverArtSmall(getActivity(), holder.cover, mArtistImageList.get(position).url);
            } else {
                loadCoverArtSmall(getActivity(), holder.cover, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read without a null check; every factory sets the arguments.
        Bundle bundle = getArguments();
        mOption = bundle.getString(KEY_ARTIST_OPTION);
        String artistId = bundle.getString("artist_id");
        mFromReq = bundle.getInt(KEY_REQ_CODE);
        mTokenSearch = bundle.getString(KEY_SEARCH_TOKEN);
        RhapsodyRequest.Builder request;
        switch (mFromReq) {
            case CODE_REQ_ARTIST_TYPE_POPULAR:
                // Top artists come in one request with range 0 to 42, and requestNextPage does
                // nothing in this mode, so no more pages follow.
                mOption = "artists";
                request = new RhapsodyRequest.Builder(getActivity(), mArtistListListener)
                        .setApi("metadata", "getTopArtists")
                        .setMetadata(mRhapsodyDB, 0)
                        .setRange(0, 42);
                request.send();
                break;
            case CODE_REQ_ARTIST_TYPE_SIMILAR:
                // Affiliated artists are requested once, with no range set.
                request = new RhapsodyRequest.Builder(getActivity(), mArtistListListener)
                        .setApi("metadata", "getAffiliatedArtists")
                        .addParameter("artistId", artistId);
                request.send();
                break;
            case CODE_REQ_ARTIST_TYPE_SEARCH:
                // Search loads its first page through the same paging path as later pages,
                // starting from mCurrentIndex.
                requestNextPage();
                break;
            default:
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Search results open RhapsodyMenuTypeActivity with the similar-artist code and the artist
        // id; the other modes push RhapsodyPopularMenuTypeFragment into R.id.container.
        if (mFromReq == CODE_REQ_ARTIST_TYPE_SEARCH) {
            Intent intent = new Intent(getActivity(), RhapsodyMenuTypeActivity.class);
            intent.putExtra("key_from", CODE_REQ_ARTIST_TYPE_SIMILAR);
            intent.putExtra("key_artist_id", mDataList.get(position).artistId);
            startActivity(intent);
        } else {
            // 1. Instantiate a new fragment.
            Fragment newFragment = RhapsodyPopularMenuTypeFragment.newInstance(1, mDataList.get(position).artistId);
            // 2. Put the fragment into the container, pushing this transaction
            // on to the back stack.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Shared by all three modes. Each reply is appended, so search pages add up in mDataList.
     */
    private OnlineServiceRequest.SimpleListener mArtistListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String resultMessage) {
            OnlineListDataReader<RhapsodyArtist> reader = new OnlineListDataReader<>(RhapsodyArtist.class, mOption);
            List<RhapsodyArtist> result = reader.readList(resultMessage);

            /*
             * update artist list
             */
            mDataList.addAll(result);
            refreshDataList();

            // Ids are collected from the whole list, not only the new page, so the image reply
            // covers every row; after a second search page, 60 ids are sent.
            ArrayList<String> artistIdList = new ArrayList<>();
            for(int i = 0; i < mDataList.size(); i++){
                artistIdList.add(mDataList.get(i).artistId);
            }

            // With no artists at all, no image request is sent.
            if(artistIdList.size() > 0) {
                /*
                 * request images for the listed artists
                 */
                RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(getActivity(), mImageListListener)
                        .setApi("metadata", "getImagesForArtists")
                        .setMetadata(mRhapsodyDB)
                        .addParameter("artistIds", artistIdList);
                request.send();
            }
        }
    };

    private OnlineServiceRequest.SimpleListener mImageListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String resultMessage) {
            OnlineListDataReader<RhapsodyImageMetadata> reader = new OnlineListDataReader<>(RhapsodyImageMetadata.class, "imageMetadata");
            List<RhapsodyImageMetadata> list = reader.readListForArrayObjectIncludeNull(resultMessage);
            for (int i = 0; i < list.size(); i++) {
                // Null entries are replaced with empty metadata, so each position still has an
                // entry and indexes stay matched to mDataList.
                if (list.get(i) == null) {
                    list.set(i, new RhapsodyImageMetadata());
                }
            }
            // The reply covers every listed artist, so the old list is dropped rather than
            // appended to.
            mArtistImageList.clear();
            mArtistImageList.addAll(list);
            refreshDataList();
        }
    };

    @Override
    public void requestNextPage() {
        // Only search mode pages; calls in popular or similar mode do nothing.
        if (mFromReq == CODE_REQ_ARTIST_TYPE_SEARCH) {
            // Set again because the search reply is parsed from the "artists" field.
            mOption = "artists";
            RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(getActivity(), mArtistListListener)
                    .setApi("search", "fastFindArtists")
                    .addParameter("prefix", mTokenSearch)
                    .setSearchRange(mCurrentIndex, 30);
            request.send();
            // The index moves forward as soon as the request is sent, not when the reply comes:
            // the first call asks from 0, the next from 30.
            mCurrentIndex += 30;
        }
    }

}
