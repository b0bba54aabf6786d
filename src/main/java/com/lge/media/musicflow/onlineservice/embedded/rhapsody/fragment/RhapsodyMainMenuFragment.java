/*
 * Top Rhapsody or Napster menu. Creating it loads the menu labels, sends service info to the
 * speaker and clears the genre name. On a worker thread it then checks the stored login with a
 * member details request. An error reply clears the account and returns to EmbeddedFragment;
 * otherwise the library playlists are fetched into the shared playlist info. The static mCPTitle
 * picks the brand title, and a click opens the matching screen on the back stack.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.browse.RhapsodyBrowseFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.featured.RhapsodyFeaturedFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library.RhapsodyLibraryMenuFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.radio.RhapsodyRadioFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;

import java.util.ArrayList;

public class RhapsodyMainMenuFragment extends RhapsodyMenuFragment {

	private static final String KEY_CP_TITLE = "cp_title";

	/**
	 * Static so RhapsodyAlertDialog can read it. newInstance(String) sets it, and onCreate sets it
	 * again from the arguments, as a restarted process has lost it.
	 */
	public static String mCPTitle;

	public static RhapsodyMainMenuFragment newInstance(String cpTitle) {
		mCPTitle = cpTitle;
		RhapsodyMainMenuFragment fragment = new RhapsodyMainMenuFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_CP_TITLE, cpTitle);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments is non-null only when the fragment was built by newInstance(String).
		mCPTitle = getArguments().getString(KEY_CP_TITLE);
		super.onCreate(savedInstanceState);
		// These labels fill mDataList and are what onItemClick compares against.
		initArrayData(R.array.rhapsody_main_menu);
		RhapsodyPlayer.sendRhapsodyInfoToSpeaker(this);

		// Cleared so that RhapsodyPopularMenuTypeFragment, which appends the genre name to its
		// title, shows none left over from an earlier screen.
		RhapsodyMessage.setGenreName("");
		// The login check and the requests start off the main thread, and all UI work is posted
		// back to the main looper.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Without a stored login id and password nothing is requested, and the playlist
				// info is left as it was.
				if (mRhapsodyDB.getLoginId() == null || mRhapsodyDB.getLoginPassword() == null) {
					return;
				}

				new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
					@Override
					public void onSuccess(final String responseJsonContents) {
						JsonElement element = new JsonParser().parse(responseJsonContents);
						if(element.isJsonObject()){
							JsonObject tokenObj = element.getAsJsonObject();
							// A reply with a "cause" field counts as a failed login: the stored
							// account is reset and the user is sent back with the server's
							// localizedMessage.
							if(tokenObj.has("cause")){
								mRhapsodyDB.reset();
								final String message = tokenObj.get("localizedMessage").getAsString();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										// The user may have left the screen meanwhile, or its state may be saved.
										if (!isAdded()) return;
										makeToast(message);
										// commitAllowingStateLoss lets the swap go through even if
										// state was saved after the isAdded check.
										getFragmentManager().beginTransaction().replace(R.id.container, EmbeddedFragment.newInstance()).commitAllowingStateLoss();
									}
								});
							}else{
								// Login accepted, so the library playlists are fetched with the
								// account credentials.
								new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
									@Override
									public void onSuccess(String responseJsonContents) {
										// mPlaylistsInfo is a shared singleton, so the "playlists"
										// array read here replaces the list that other Rhapsody
										// screens see.
										mPlaylistsInfo.setPlaylists(new OnlineListDataReader<RhapsodyPlayList>(RhapsodyPlayList.class, "playlists").readList(responseJsonContents));
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												// Refreshes the empty view on the main thread once
												// the playlists are stored.
												setEmptyView();
											}
										});
									}

								}).setApi("library", "getAllPlaylistsInLibrary").setAccount(mRhapsodyDB).send();
							}
						}
					}
				}).setSecureApi("account", "getMemberCobrandDetails").setLogin(mRhapsodyDB).send();
			}
		});
		thread.start();
	}

	@Override
	protected String getTitle() {
		// If mCPTitle equals the Napster service name, ignoring case, the title is the napster
		// string; any other value gives the rhapsody string.
		return getString( (mCPTitle.equalsIgnoreCase(getString(OnlineService.ServiceProvider.NAPSTER.nameResId)))
				? R.string.napster : R.string.rhapsody);
	}

	@Override
	public void onItemClick(View v, int position, long id) {
		ArrayList<String> arrayList = mDataList;
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Builds the CP title from the brand title B and the clicked label L as "B - L". It is set
		// even when no label below matches.
		setCPTitle(getTitle() + " - " + arrayList.get(position));

		// Labels are matched to localized strings ignoring case, and an unmatched label opens
		// nothing.
		if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_new_release))) {
			// Each screen goes on the back stack, so Back returns to this menu.
			fragmentManager.beginTransaction().replace(R.id.container, RhapsodyAlbumsListFragment.newInstance(CODE_REQ_ALBUM_TYPE_NEW_RELEASE)).addToBackStack(
					null).commitAllowingStateLoss();
		} else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_popular))) {
			fragmentManager.beginTransaction().replace(R.id.container, RhapsodyPopularMenuTypeFragment.newInstance(CODE_REQ_MENU_POPULAR, null)).addToBackStack(
					null).commitAllowingStateLoss();
		} else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_featured))) {
			fragmentManager.beginTransaction().replace(R.id.container, RhapsodyFeaturedFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
		} else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_library))) {
			fragmentManager.beginTransaction().replace(R.id.container, RhapsodyLibraryMenuFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
		} else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_browse))) {
			fragmentManager.beginTransaction().replace(R.id.container, RhapsodyBrowseFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
		} else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_radio))) {
			fragmentManager.beginTransaction().replace(R.id.container, RhapsodyRadioFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
		}
	}
}
