/*
 * Lists artists in a paged RecyclerView for four sources: search results, one artist's similar
 * artists, the user's favorite artists, and similar artists seen from My Music. onCreate reads the
 * request type and its argument, then requestServer calls the matching API; a non-premium user
 * gets a subscription dialog and nothing is sent. onComplete checks the response links for a
 * "next" relation, reads the "favoriteArtists" or "artists" array, appends it to mDataList and
 * posts success. handleResult then refreshes the adapter. Tapping an artist opens
 * JukeTabBaseActivity on that artist's tabs.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.artists;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeSearchAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeArtist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyMusicListener;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;

import java.util.List;

public class JukeArtistsListFragment extends JukeBaseFragment<JukeArtist> {

	/**
	 * Both similar-artist types use the same API call; they differ only in title and empty-list
	 * text.
	 */
	public static final int 	REQ_BY_SEARCH = 1;
	public static final int 	REQ_BY_SIMILAR_ARTISTS = 2;
	public static final int 	REQ_BY_MY_MUSIC = 3;
	public static final int 	REQ_BY_MY_MUSIC_SIMILAR_ARTISTS = 4;
	/**
	 * key for request ( starting type )
	 */
	private static final String KEY_REQ_TYPE = "key_req_type";

	/**
	 * key for search token
	 */
	private static final String KEY_TOKEN_SEARCH = "key_token_search";
	
	/**
	 * key for similar artist
	 */
	private static final String KEY_ARTIST = "key_artist";
	
	private int mRequestType;
	private JukeArtist mArtist = null;
	private String mTokenSearch = null;
	private JukeMyMusicListener mMyMusicListener;
	
	/**
	 * Type only; fits REQ_BY_MY_MUSIC, since the similar types call mArtist.getName() in onCreate
	 * and would throw NullPointerException without an artist.
	 */
	public static JukeArtistsListFragment newInstance(int reqType) {
		JukeArtistsListFragment listFragment = new JukeArtistsListFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_REQ_TYPE, reqType);
		listFragment.setArguments(args);
		return listFragment;
	}
	
	/**
	 * For the two similar-artist types, which read KEY_ARTIST.
	 */
	public static JukeArtistsListFragment newInstance(JukeArtist artist, int reqType) {
		JukeArtistsListFragment listFragment = new JukeArtistsListFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_ARTIST, artist);
		args.putInt(KEY_REQ_TYPE, reqType);
		listFragment.setArguments(args);
		return listFragment;
	}
	
	/**
	 * For REQ_BY_SEARCH, which reads KEY_TOKEN_SEARCH.
	 */
	public static JukeArtistsListFragment newInstance(String token, int reqType) {
		JukeArtistsListFragment listFragment = new JukeArtistsListFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TOKEN_SEARCH, token);
		args.putInt(KEY_REQ_TYPE, reqType);
		listFragment.setArguments(args);
		return listFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new ResultHandler(this);
		
		Bundle arguments = getArguments();
		mRequestType = arguments.getInt(KEY_REQ_TYPE);

		switch (mRequestType) {
		case REQ_BY_SIMILAR_ARTISTS:
			mArtist = arguments.getParcelable(KEY_ARTIST);
			mNoDataString = getString(R.string.juke_no_similar_artist);
			mFragmentTitle = getString(R.string.juke) + " - " + mArtist.getName();
			break;	
		case REQ_BY_MY_MUSIC:
			mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_my_music); 
			break;
		case REQ_BY_MY_MUSIC_SIMILAR_ARTISTS:
			mArtist = arguments.getParcelable(KEY_ARTIST);
			mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_my_music) + " - " + mArtist.getName(); 
			break;
		case REQ_BY_SEARCH:
			mTokenSearch = arguments.getString(KEY_TOKEN_SEARCH);
			mNoDataString = getString(R.string.juke_no_search_artist);
			mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_search); 
			break;
		}
		// The first page is requested at once for every type.
		requestServer();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only item rows are bound here; rows of other view types are left unchanged.
		if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
			EmbeddedBaseFragment.ItemViewHolder simpleHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

			simpleHolder.title.setText(mDataList.get(position).getName());
			simpleHolder.subtitle.setVisibility(View.GONE);
			simpleHolder.duration.setVisibility(View.GONE);
			String fullUri = null;
			loadCoverArtSmall(getActivity(), simpleHolder.cover, fullUri);
		}
	}

	@Override
	protected void handleResult(Message msg) {

		if (!isAdded()) {
			return;
		}

		// Every message other than success shows the error toast.
		if (msg.what == MSG_API_CALL_SUCCESS) {
			mRecyclerAdapter.notifyDataSetChanged();
			setEmptyView(mNoDataString);
		} else {
			makeToast(getString(R.string.juke_msg_exception));
		}

		setProgressBarVisibility(false);
	}

	@Override
	public void onItemClick(View view, int position, long id) {

		// Taps are ignored with a toast while a page is loading.
		if(mProgressBarRequested > 0)
		{
			makeToast(getString(R.string.juke_msg_wait_for_loading));
			return;
		}
		
		JukeArtist artist = mDataList.get(position);

		Intent intent = new Intent(getActivity(), JukeTabBaseActivity.class);
		intent.putExtra("key_item_type",
				"item_artist");
		// Favorites open the My Music artist tabs; every other source opens the catalog tabs.
		if(mRequestType == REQ_BY_MY_MUSIC)
		{
			intent.putExtra("key_request",
					JukeArtistTabFragment.REQ_BY_MY_ARTIST);
		}
		else
		{
			intent.putExtra("key_request",
					JukeArtistTabFragment.REQ_BY_ARTIST);
		}
		intent.putExtra("key_item_object", artist);

		startActivityForResult(intent, 0);
	}

	@Override
	public void onComplete(String response) {
		super.onComplete(response);

		String listName = null;

		if (isJukeError(response)) {
			return;
		}

		OnlineListDataReader<JukeLink> listReader = new OnlineListDataReader<JukeLink>(
				JukeLink.class, "links");
		List<JukeLink> links = listReader.readList(response);
		// A "next" link means more pages remain; without one, isLastPage keeps whatever value it
		// already had.
		for (JukeLink link : links) {
			if ("next".equals(link.getRel())) {
				isLastPage = false;
				break;
			}
		}
		
		// The favorites response stores its array under a different key from search and
		// similar-artist responses.
		if(mRequestType == REQ_BY_MY_MUSIC)
		{
			listName = "favoriteArtists";
		}
		else
		{
			listName = "artists";
		}
		
		OnlineListDataReader<JukeArtist> reader = new OnlineListDataReader<JukeArtist>(
				JukeArtist.class, listName);
		List<JukeArtist> artists = reader.readList(response);
	
		// Pages are appended, not replaced; refreshContents clears the list before refetching.
		mDataList.addAll(artists);
				
		mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
	}

	@Override
	protected void requestNextPage() {
		requestServer();
	}

	@Override
	protected void requestServer() {
		super.requestServer();
		
		// Checked before the progress bar is shown, so a non-premium user never sees it.
		if(!JukeAccountManager.getInstance().isPremiumUser())
		{
			JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
			return;
		}
		
		try {
			
			setProgressBarVisibility(true);

			switch (mRequestType) {
			case REQ_BY_SEARCH:
				JukeSearchAPIs.searchArtists(this, mTokenSearch, mCurPageIndex);
				break;
			case REQ_BY_MY_MUSIC_SIMILAR_ARTISTS:
			case REQ_BY_SIMILAR_ARTISTS:
				// The similar types ignore mCurPageIndex and always fetch the artist's
				// "catalog:similar-artists" link.
				JukeMetadataAPIs.retrieveLinkResult(this,
						mArtist.getLinks(), "catalog:similar-artists");
				break;
			case REQ_BY_MY_MUSIC:
				JukeUserAPIs.retrieveFavoriteArtists(this, mCurPageIndex);
				break;
			}

		} catch (Exception e) {
			sendMessageToHandler(e.toString());
			e.printStackTrace();
		}
	}

	public void setOnMyMusicListener(JukeMyMusicListener listener) {
		mMyMusicListener = listener;
	}
	
	/**
	 * Clears the list, switches the type and restarts at page 0 before fetching. For example,
	 * forceRefreshContents passes REQ_BY_SIMILAR_ARTISTS, so a My Music similar list then takes
	 * the plain similar type but still requests the same link.
	 */
	public void refreshContents(int reqType) {
		mDataList.clear();
		mRecyclerAdapter.notifyDataSetChanged();
		mRequestType = reqType;
		mCurPageIndex = 0;
		
		requestServer();
	}
}
