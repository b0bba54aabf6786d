/*
 * Shows one artist as a pager of three child lists: albums, tracks and similar artists, or tracks,
 * albums and similar artists when opened from My Music. For artist request types the artist comes
 * straight from the arguments. For album or track requests, onCreate calls requestServer to follow
 * the item's "catalog:artist" link, onComplete parses the JukeArtist, and handleResult builds the
 * pager through mHandler. initPagerAdapter does nothing until mArtist is set. Removal callbacks
 * from the My Music child lists either reload a sibling tab or pop this screen off the back stack.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.artists;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeAlbum;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeArtist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeItem;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyMusicListener;
import com.lge.media.musicflow.onlineservice.embedded.juke.tracks.JukeTracksListFragment;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;

import java.util.ArrayList;

public class JukeArtistTabFragment extends JukeTabBaseFragment implements JukeMyMusicListener{

	/**
	 * Request types given to newInstance and kept in mRequestType; they choose the argument cast,
	 * the title, whether the artist must be fetched, and which tab set is built.
	 */
	public static final int 	REQ_BY_ARTIST = 1;
	public static final int 	REQ_BY_ALBUM = 2;
	public static final int 	REQ_BY_TRACK = 3;
	public static final int 	REQ_BY_MY_ARTIST = 4;
	
	/**
	 * key for request ( starting type )
	 */
	private static final String KEY_REQ_TYPE = "key_req_type";	
	private static final String KEY_VO = "key_vo";

	private int mRequestType;
	/**
	 * The starting item as passed in; for album or track requests it is not the artist itself.
	 */
	private JukeItem mVO;
	/**
	 * Null until known: set in onCreate for artist types, or in onComplete after the artist fetch.
	 */
	private JukeArtist mArtist;
	
	/**
	 * Replaced each time the pager builds that tab and read by the refresh callbacks; each stays
	 * null until its tab has been built.
	 */
	private JukeTracksListFragment mTrackListFragment;
	private JukeAlbumsListFragment mAlbumListFragment;
	private JukeArtistsListFragment mArtistListFragment;
	private JukeMyMusicListener mMyMusicListener = null;
	
	/**
	 * Set by onMyAlbumRemoved and acted on in the next onResume.
	 */
	private boolean	 onMyAlbumRemoved = false;
	
	/**
	 * Casts vo to the parcelable type that matches requestType; every type other than album or
	 * track, including REQ_BY_MY_ARTIST, needs a JukeArtist or the cast throws ClassCastException.
	 */
	public static JukeArtistTabFragment newInstance(JukeItem vo, int requestType) {
		JukeArtistTabFragment listFragment = new JukeArtistTabFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_REQ_TYPE, requestType);		
		if(requestType == REQ_BY_ALBUM)
		{
			args.putParcelable(KEY_VO, (JukeAlbum)vo);
		}
		else if(requestType == REQ_BY_TRACK)
		{
			args.putParcelable(KEY_VO, (JukeTrack)vo);
		}
		else
		{
			args.putParcelable(KEY_VO, (JukeArtist)vo);
		}
		listFragment.setArguments(args);
		return listFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		mRequestType = arguments.getInt(KEY_REQ_TYPE);
		mVO = arguments.getParcelable(KEY_VO);

		mHandler = new JukeBaseFragment.ResultHandler(this);
		
		// Album and track requests do not have the artist object yet, so the title uses the item's
		// artist name and a fetch is started.
		switch(mRequestType)
		{
		case REQ_BY_ARTIST:
			mArtist = (JukeArtist)mVO;
			mFragmentTitle = getString(R.string.juke) + " - " + mArtist.getName(); 
			break;
		case REQ_BY_ALBUM:
			mFragmentTitle = getString(R.string.juke) + " - " + ((JukeAlbum)mVO).getArtistName(); 
			requestServer();
			break;
		case REQ_BY_TRACK:
			mFragmentTitle = getString(R.string.juke) + " - " + ((JukeTrack)mVO).getArtistName(); 
			requestServer();
			break;
		case REQ_BY_MY_ARTIST:
			mArtist = (JukeArtist)mVO;
			mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_my_music) + " - " + mArtist.getName(); 
			break;			
		}

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	protected void initPagerAdapter() {
            
		// Nothing to page before the artist is known; handleResult calls this again once the fetch
		// succeeds.
		if(mArtist == null)
		{
			return;
		}
		
		if(mRequestType == REQ_BY_MY_ARTIST)
		{
			mTabTitles = getResources().getStringArray(R.array.juke_my_artist_tab_titles);
		}
		else
		{
			mTabTitles = getResources().getStringArray(R.array.juke_artist_tab_titles);
		}

		mPagerAdapter = new MediaPagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {	
				
				Fragment fragment = null;
				// Tabs are matched by title, not position, so the order in the string array
				// decides which list each page shows.
				String title = getPageTitle(position).toString();
				
				if(mRequestType == REQ_BY_MY_ARTIST)
				{							
					if(mTabTitles[0].equals(title))
					{
						mTrackListFragment = null;
						mTrackListFragment = JukeTracksListFragment.newInstance(mArtist, JukeTracksListFragment.REQ_BY_MY_ARTIST);
						// Only the My Music track and album tabs report removals back here, to the
						// onMyArtist... callbacks.
						mTrackListFragment.setMyMusicListener(JukeArtistTabFragment.this);
						fragment = mTrackListFragment;
					} 
					else if(mTabTitles[1].equals(title))
					{
						mAlbumListFragment = null;
						mAlbumListFragment = JukeAlbumsListFragment.newInstance(mArtist, JukeAlbumsListFragment.REQ_BY_MY_ARTIST);
						mAlbumListFragment.setMyMusicListener(JukeArtistTabFragment.this);
						fragment = mAlbumListFragment;
					}
					else if(mTabTitles[2].equals(title))
					{
						mArtistListFragment = null;
						mArtistListFragment = JukeArtistsListFragment.newInstance(mArtist, JukeArtistsListFragment.REQ_BY_MY_MUSIC_SIMILAR_ARTISTS);
						fragment = mArtistListFragment;
					}					
				}
				else
				{					
					if(mTabTitles[0].equals(title))
					{
						mAlbumListFragment = null;
						mAlbumListFragment = JukeAlbumsListFragment.newInstance(mArtist, JukeAlbumsListFragment.REQ_BY_ARTIST);
						fragment = mAlbumListFragment;
					} 
					else if(mTabTitles[1].equals(title))
					{
						mTrackListFragment = null;
						mTrackListFragment = JukeTracksListFragment.newInstance(mArtist, JukeTracksListFragment.REQ_BY_ARTIST);
						fragment = mTrackListFragment;
					}
					else if(mTabTitles[2].equals(title))
					{
						mArtistListFragment = null;
						mArtistListFragment = JukeArtistsListFragment.newInstance(mArtist, JukeArtistsListFragment.REQ_BY_SIMILAR_ARTISTS);
						fragment = mArtistListFragment;
					}					
				}
				
				return fragment;
			}		
		};
		
	}
	
	@Override
	protected void handleResult(Message msg) {

		// Messages can arrive after the fragment is detached, when getString and getResources
		// would throw IllegalStateException.
		if (!isAdded()) {
			return;
		}
		
		if (msg.what == MSG_API_CALL_SUCCESS) {			

			initPagerAdapter();
			refreshPageAdapter(mPagerAdapter);

		} else if (msg.what == MSG_API_CALL_FAIL) {			
			makeToast(getString(R.string.juke_msg_exception));
		}

		// Runs on success and on failure, matching the setProgressBarVisibility(true) in
		// requestServer.
		setProgressBarVisibility(false);
	}
	
	@Override
	public void onComplete(String response) {
		super.onComplete(response);
		
		if (isJukeError(response)) {
			return;
		}

		if (mRequestType == REQ_BY_TRACK || mRequestType == REQ_BY_ALBUM) {			
			// Pager work is left to handleResult through mHandler; this callback only parses and
			// posts.
			mArtist = new OnlineDataReader<JukeArtist>(JukeArtist.class).read(response);			
			mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
		}

	}
	
	@Override
	protected void requestServer() {
		super.requestServer();
		
		try {			
			setProgressBarVisibility(true);
			
			ArrayList<JukeLink> links = null;
			
			switch(mRequestType)
			{
				case REQ_BY_ALBUM:
					links = ((JukeAlbum)mVO).getLinks();
					break;
				case REQ_BY_TRACK:
					links = ((JukeTrack)mVO).getLinks();
					break;
				// Other request types already hold the artist, so nothing is sent.
				default:
					return;
			}
			
			// Asks for the "catalog:artist" relation among the item's links; the answer arrives in
			// onComplete.
			JukeMetadataAPIs.retrieveLinkResult(this, links, "catalog:artist");
			
		
		} catch (Exception e) {
			sendMessageToHandler(e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		if(menu != null)
		{
			// The My Music view gets a "go to artist" entry, identified later by its title because
			// it is added without an id.
			if (mRequestType == REQ_BY_MY_ARTIST) {
		
				MenuItem mnuGoToArtist = menu.add(getString(R.string.juke_go_to_artist));
				mnuGoToArtist.setVisible(true);
				mnuGoToArtist.setIcon(R.drawable.ic_action_core_overflow);
			}
			else
			{
				FragmentActivity activity = getActivity();
				
				if(activity instanceof OnlineSearchActivity)
				{
					// Shows the toolbar wheel again while a load is pending.
					if(mProgressBarRequested > 0)
					{
						((MediaBaseActivity)activity).showToolbarProgressWheel(true);
					}
				}						
			}
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// While loading, every selection is swallowed with a toast, including items that super
		// would handle.
		if(mProgressBarRequested > 0)
		{
			makeToast(getString(R.string.juke_msg_wait_for_loading));
			return true;
		}
		
		String menuTitle = (String)item.getTitle();
		
		if(getString(R.string.juke_go_to_artist).equals(menuTitle))
		{
			Intent intent = new Intent(getActivity(), JukeTabBaseActivity.class);
			intent.putExtra("key_item_type",
					"item_artist");
			intent.putExtra("key_item_object", mArtist);
			// Opens the same artist as a plain catalog artist in a new JukeTabBaseActivity.
			intent.putExtra("key_request", REQ_BY_ARTIST);

			startActivityForResult(intent, 0);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onMyAlbumRemoved() {
		// Only records the removal; leaving the screen waits for onResume.
		onMyAlbumRemoved = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// After a removal, popBackStack() is called and the pager is not rebuilt.
		if(onMyAlbumRemoved)
		{
			// Leaves the screen after an album removal and returns before any pager rebuild.
			getActivity().getSupportFragmentManager().popBackStack();	
			return;
		}
		else
		{
			// Rebuilds only when a new view exists and the artist is known; mOnCreatedViewCalled
			// is cleared below so a later resume without a new view skips this.
			if(mArtist != null && mOnCreatedViewCalled)
			{							
				initPagerAdapter();
				refreshPageAdapter(mPagerAdapter);
				
				// My Music content may have changed while this screen was hidden
				if(mRequestType == REQ_BY_MY_ARTIST)
				{
					// My Music lists are reloaded on each such rebuild.
					forceRefreshContents();
				}
			}
		}

		mOnCreatedViewCalled = false;	
		onMyAlbumRemoved = false;
	}
	
	/**
	 * Reloads each child list that has been built. The artist list is switched to
	 * REQ_BY_SIMILAR_ARTISTS, which requests the same similar-artists link as its My Music type.
	 */
	private void forceRefreshContents()
	{
		if(mArtistListFragment != null)
		{
			mArtistListFragment.refreshContents(JukeArtistsListFragment.REQ_BY_SIMILAR_ARTISTS);
		}
		
		if(mAlbumListFragment != null)
		{
			mAlbumListFragment.refreshContents(mArtist, JukeAlbumsListFragment.REQ_BY_MY_ARTIST);
		}
		
		if(mTrackListFragment != null)
		{
			mTrackListFragment.refreshContents(mArtist, JukeTracksListFragment.REQ_BY_MY_ARTIST);
		}	
	}
	
	public void setMyMusicListener(JukeMyMusicListener listener) {
		mMyMusicListener = listener;
	}

	@Override
	public void onMyMusicTabTrackRemoved() {
	}		
	
	@Override
	public void onMyMusicTabAlbumRemoved() {
	}

	/**
	 * A track removed in one tab reloads the albums tab; the tracks tab is left as it is.
	 */
	@Override
	public void onMyArtistTabTrackRemoved() {
		if(mAlbumListFragment != null)
		{
			mAlbumListFragment.refreshContents(mArtist, JukeAlbumsListFragment.REQ_BY_MY_ARTIST);
		}
	}

	@Override
	public void onMyArtistTabAlbumRemoved() {
		// An album removal reloads the tracks tab.
		if(mTrackListFragment != null)
		{
			mTrackListFragment.refreshContents(mArtist, JukeTracksListFragment.REQ_BY_MY_ARTIST);
		}	
	}

	@Override
	public void onMyArtistTabRemoved() {
		// Pops this screen once its artist has been removed.
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
}
