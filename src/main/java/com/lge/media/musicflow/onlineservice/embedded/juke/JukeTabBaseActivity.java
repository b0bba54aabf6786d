/*
 * Hosts one Juke tab screen chosen by the launching intent. KEY_ITEM_TYPE picks artist, chart,
 * genre or my-music tabs, and KEY_ITEM_OBJECT carries the item that the artist and genre tabs
 * need. The fragment is added only on first creation, and closing the activity plays a slide
 * animation.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke;

import android.content.Intent;
import android.os.Bundle;

import com.lge.media.musicflow.MediaTabsActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.charts.JukeChartTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.genres.JukeGenreTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeGenre;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeItem;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyMusicTabFragment;

public class JukeTabBaseActivity extends MediaTabsActivity {
	public static final String KEY_ITEM_TYPE = "key_item_type";
	public static final String KEY_ITEM_OBJECT = "key_item_object";
	public static final String KEY_REQUEST_TYPE = "key_request";
	
	public static final String ITEM_ARTIST = "item_artist";
	public static final String ITEM_CHART = "item_chart";
	public static final String ITEM_GENRE = "item_genre";
	public static final String ITEM_MY_MUSIC = "item_my_music";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// On recreation the fragment manager restores the tab fragment, so adding another would
    	// stack a duplicate.
    	if(savedInstanceState == null) {
    		Intent intent = getIntent();
        	final JukeItem item = intent.getParcelableExtra(KEY_ITEM_OBJECT);
        	String type = intent.getStringExtra(KEY_ITEM_TYPE);
        	
        	JukeTabBaseFragment fragment = null;
        	int idx = -1;
        	
        	// The type string is first mapped to an index; a type with no case keeps -1 and falls
        	// to the default, My Music.
        	switch(type) {
	        	case ITEM_ARTIST :  idx = 0; break;
	        	case ITEM_CHART : idx = 1; break;
	        	case ITEM_GENRE : idx = 2; break;
	        	case ITEM_MY_MUSIC : idx = 3; break;
        	}
        	
        	switch(idx) {
	        	// Artist tabs also read KEY_REQUEST_TYPE, defaulting to REQ_BY_MY_ARTIST; genre
	        	// tabs cast the item, so a genre launch must pass a JukeGenre.
	        	case 0 : fragment = JukeArtistTabFragment.newInstance(item, intent.getIntExtra(KEY_REQUEST_TYPE, JukeArtistTabFragment.REQ_BY_MY_ARTIST)); break;
	        	case 1 : fragment = JukeChartTabFragment.newInstance(); break;
	        	case 2 : fragment = JukeGenreTabFragment.newInstance((JukeGenre)item); break;
	        	case 3 : fragment = JukeMyMusicTabFragment.newInstance(); break;
	        	default : fragment = JukeMyMusicTabFragment.newInstance();
        	}
        	
 	   		getSupportFragmentManager()
  	        	.beginTransaction()
  	        	.add(R.id.container,fragment)
  	        	.commitAllowingStateLoss();
    	}
    }
    
    @Override
	public void finish() {
		super.finish();
		// Called after super.finish so this transition replaces the default closing animation.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
