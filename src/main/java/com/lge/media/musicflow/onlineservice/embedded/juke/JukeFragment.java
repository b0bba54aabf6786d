/*
 * Top Juke menu screen: it finds the service URLs by walking a chain of four link requests, then
 * lists the main menu and opens the chosen section. requestServer sends the call for the current
 * mRequestType stage. Each reply reaches onComplete, which stores that stage's links in
 * JukeBaseAPIs, moves to the next stage and calls requestServer again, in the order default, user
 * home, user, catalog. After the catalog stage the menu is filled from resources, and
 * MSG_API_CALL_SUCCESS makes handleResult mark all URLs set and redraw the list. A token refresh
 * repeats the stage held in mRequestType.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeBaseAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.genres.JukeGenresListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyPlaylistFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.radios.JukeRadiosListFragment;

import java.util.ArrayList;

/**
 * main fragment for JukeFragment main menu
 */
public class JukeFragment extends JukeBaseFragment implements JukeAccountPopup.PopupListener{
	private static final String KEY_CP_TITLE = "key_cp_title"; 
	
	/**
	 * Stages of URL discovery, advanced one at a time in onComplete; REQ_DEFAULT is the first.
	 */
	private static final int REQ_DEFAULT = 1;
	private static final int REQ_USER_HOME = 2;
	private static final int REQ_USER = 3;
	private static final int REQ_CATALOG = 4;
	
	private ArrayList<String> mMenuList;
	private int mRequestType = REQ_DEFAULT;
	
	public static JukeFragment newInstance(String title){
		JukeFragment fragment = new JukeFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_CP_TITLE, title);
		fragment.setArguments(bundle);
		return fragment;
	}
	
    @Override
    protected void requestServer() {
    	super.requestServer();
        switch (mRequestType) {
            case REQ_DEFAULT:
                JukeBaseAPIs.requestDefaultURL(this);
                break;
            case REQ_USER_HOME:
                JukeBaseAPIs.requestUserHomeURL(this);
                break;
            case REQ_USER:
                JukeBaseAPIs.requestUserURL(this);
                break;
            case REQ_CATALOG:
                JukeBaseAPIs.requestCatalogURL(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleResult(Message msg) {
		// Messages can arrive after the fragment is detached, when getString and the views can no
		// longer be used.
		if(!isAdded()) {
			return;
		}
    	
        if (msg.what == MSG_API_CALL_SUCCESS) {
			JukeBaseAPIs.setIsAllAPISet(true);
        } else {
        	makeToast(getString(R.string.juke_msg_exception));
        }
        mRecyclerAdapter.notifyDataSetChanged();
    	setEmptyView(mNoDataString);
        setProgressBarVisibility(false);
    }

	@Override
	protected void initArrayData(int arrayResId) {
		String[] array = getResources().getStringArray(arrayResId);
		
		for(String data : array){
			mMenuList.add(data);
		}
	}


	@Override
    public int getItemCount() {
        return mMenuList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    	// Only item rows are filled: each shows the menu title, hides subtitle and duration, and
    	// passes a null image source to loadCoverArtSmall.
    	if(holder.getItemViewType() == VIEW_TYPE_ITEM) {
    		final EmbeddedBaseFragment.ItemViewHolder item = (EmbeddedBaseFragment.ItemViewHolder)holder;
    		
    		item.title.setText(mMenuList.get(position));
    		item.subtitle.setVisibility(View.GONE);
    		item.duration.setVisibility(View.GONE);
	        loadCoverArtSmall(getActivity(), item.cover, null);
	
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The handler must exist before requestServer runs, because a failure posts to it.
		mHandler = new ResultHandler(this);
		mMenuList = new ArrayList<String>();
    	mFragmentTitle = getArguments().getString(KEY_CP_TITLE);
    	setCPTitle(getString(R.string.juke));
    	
    	// Marks the URL set as incomplete until handleResult receives MSG_API_CALL_SUCCESS.
    	JukeBaseAPIs.setIsAllAPISet(false);
		JukeAccountPopup.getInstance().setJukeDefaultPopupListener(this);

    	// If a token refresh is already running, this fragment waits for its status instead of
    	// sending a request; for premium users, TOKEN_PROCESS_SUCCEED then starts the chain
    	// through the base class.
    	if(mTokenProcess.isRunning()) { 
    		setProgressBarVisibility(true);
    		mTokenProcess.registerListener(this);
        } else {
			// Non-premium users see the subscription dialog, but the discovery chain still starts.
			if(!JukeAccountManager.getInstance().isPremiumUser()) {
				JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
			}
			
    		setProgressBarVisibility(true);
    		requestServer();
    	}
    	
		// The termination notice keeps appearing on each creation until the dialog records it as
		// seen; the dialog is given this fragment as its target.
		if(!JukeAccountManager.getInstance().getTermination()) {
			JukeTerminationDialog df = JukeTerminationDialog.newInstance();
			df.setTargetFragment(this, 136);
			df.show(getActivity().getSupportFragmentManager(),JukeTerminationDialog.TAG_JUKE_TERMINATION_DIALOG);
		}
    }

	@Override
    public void onItemClick(View view, int position, long id) {
        // Menu titles are matched against localized strings, so the menu array and these strings
        // must hold the same text; a title with no match does nothing.
        String menuTitle = mMenuList.get(position);
        JukeBaseFragment fragment = null;
        final FragmentManager fManager = getActivity().getSupportFragmentManager();
        
        if(getString(R.string.juke_menu_new_recommend).equals(menuTitle)) {
       	    fragment = JukeAlbumsListFragment.newInstance(JukeAlbumsListFragment.REQ_BY_NEW_RECOMMEND);
        } else if(getString(R.string.juke_menu_public_playlists).equals(menuTitle)) {
        	fragment = JukePlaylistsListFragment.newInstance(JukePlaylistsListFragment.REQ_PLAYLISTS_URL);
        }  else if(getString(R.string.juke_menu_charts).equals(menuTitle)) {
       	    // Charts and My Music open in the separate tabbed activity and return early, skipping
       	    // the fragment transaction.
       	    Intent intent = new Intent(getActivity(), JukeTabBaseActivity.class);
       	    intent.putExtra(JukeTabBaseActivity.KEY_ITEM_TYPE, JukeTabBaseActivity.ITEM_CHART);
       	    startActivityForResult(intent, 0);
       	    return;
        } else if(getString(R.string.juke_menu_radios).equals(menuTitle)) {
        	fragment = JukeRadiosListFragment.newInstance();
        } else if(getString(R.string.juke_menu_genres).equals(menuTitle)) {
        	fragment = JukeGenresListFragment.newInstance();
        } else if(getString(R.string.juke_menu_my_playlists).equals(menuTitle)) {
			fragment = JukeMyPlaylistFragment.newInstance();
        } else if(getString(R.string.juke_menu_my_music).equals(menuTitle)) {
			Intent intent = new Intent(getActivity(), JukeTabBaseActivity.class);
       	    intent.putExtra(JukeTabBaseActivity.KEY_ITEM_TYPE, JukeTabBaseActivity.ITEM_MY_MUSIC);
       	    startActivityForResult(intent, 0);
       	    return;
        }

        // The other sections replace the container and go on the back stack, so Back returns to
        // this menu.
        if(fragment != null) {
        	fManager.beginTransaction()
        			.replace(R.id.container, fragment)
        			.addToBackStack(null)
        			.commit();
       	}
    }
    
	@Override
	public void onComplete(String response) {
		super.onComplete(response);
		
		// Status strings were already handled by the base class and carry no links.
		if(isJukeError(response)) {
			return;
		}
		
		// Stage one reads the default entry point's links; each known rel stores its href in
		// JukeBaseAPIs and unknown rels are ignored, for example rel user:home with href H calls
		// setUserHomeURL(H).
		if(mRequestType == REQ_DEFAULT) {
   	    	String nextURL = null;

			OnlineListDataReader<JukeLink> reader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
			
			for(JukeLink link: reader.readList(response)){
				if("user:home".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserHomeURL(nextURL);

				} else if("sts:token".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setStsTokenURL(nextURL);

				} else if("msh:token".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setMshTokenURL(nextURL);
					
    			}  else if("purchase:user-subscriptions".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setPurchaseUserSubscriptionURL(nextURL);
        		}
   	    	}
			
			// The stage is advanced before the requestServer call at the end of the method, so
			// that call fetches the next level.
			mRequestType = REQ_USER_HOME;
			
		} else if(mRequestType == REQ_USER_HOME) {
   	    	String nextURL = null;

			OnlineListDataReader<JukeLink> reader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
			
			for(JukeLink link: reader.readList(response)){
				if("catalog:home".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setCatalogHomeURL(nextURL);

				} else if("user:portal".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserPortalURL(nextURL);

				} else if("user:user".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserURL(nextURL);
    			}
   	    	}
			
			mRequestType = REQ_USER;
			
		} else if(mRequestType == REQ_USER) {
   	    	String nextURL = null;

			OnlineListDataReader<JukeLink> reader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
			
			for(JukeLink link: reader.readList(response)){
				if("user:playlists".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserPlaylistURL(nextURL);
					
				} else if("user:favorite-tracks".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserFavoriteTracksURL(nextURL);

				} else if("user:favorite-artists".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserFavoriteArtistsURL(nextURL);

				} else if("user:favorite-albums".equals(link.getRel())){
					nextURL = link.getHref();
					JukeBaseAPIs.setUserFavoriteAlbumsURL(nextURL);
    			}
   	    	}
			
			mRequestType = REQ_CATALOG;
			
		} else if(mRequestType == REQ_CATALOG) { 
	    	String nextURL = null;

			OnlineListDataReader<JukeLink> reader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
			OnlineListDataReader<JukeLink> templatesReader = new OnlineListDataReader<JukeLink>(JukeLink.class, "linkTemplates");

			for(JukeLink link: reader.readList(response)){
				nextURL = link.getHref();
				String rel = link.getRel();

				if("catalog:genres".equals(rel)){
					JukeBaseAPIs.setCatalogGenreURL(nextURL);
					
				} else if("catalog:promoted-albums".equals(rel)){
					JukeBaseAPIs.setCatalogPromotedAlbumsURL(nextURL);

				} else if("catalog:album-charts".equals(rel)){
					JukeBaseAPIs.setCatalogAlbumChartsURL(nextURL);

				} else if("catalog:track-charts".equals(rel)){
					JukeBaseAPIs.setCatalogTrackChartsURL(nextURL);

				} else if("catalog:radios".equals(rel)){
					JukeBaseAPIs.setCatalogRadiosURL(nextURL);
				}
   	    	}

			for(JukeLink link: templatesReader.readList(response)){
				nextURL = link.getHref();
				String rel = link.getRel();
				
				if("catalog:album-search".equals(rel)){
					JukeBaseAPIs.setCatalogAlbumSearchURL(nextURL);

				} else if("catalog:track-search".equals(rel)){
					JukeBaseAPIs.setCatalogTrackSearchURL(nextURL);

				} else if("catalog:artist-search".equals(rel)){
					JukeBaseAPIs.setCatalogArtistSearchURL(nextURL);
    			}
   	    	}
			
			//case final router url is catalog
			initArrayData(R.array.juke_main_menu);
			// Ends the chain: handleResult receives success, and returning here skips
			// requestServer so no further request is sent.
			mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
			return;
		} else {
			// Unknown stage: no request is sent.
			return;
		}
		requestServer();
	}
	
	/**
	 * Required by PopupListener; closing the popup needs no action here.
	 */
	@Override                
    public void onPopupClose() {
		
	}
}
