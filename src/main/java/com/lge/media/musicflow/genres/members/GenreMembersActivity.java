/*
 * Hosts a GenreMembersFragment for one genre. On first creation it reads the id, the name and an
 * optional member-id list from the launching intent's extras. After recreation it reads them from
 * the saved state, which onSaveInstanceState writes with the same keys.
 */
package com.lge.media.musicflow.genres.members;

import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;

import java.util.ArrayList;

public class GenreMembersActivity extends MediaBaseActivity2 {

	private long genreId;
	private String genreName;
	private ArrayList<String> memberIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState == null) {
        	Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			// -1 is the default when "key_id" is missing. With -1, no fragment is added below.
    			genreId = extras.getLong("key_id", -1);
    			genreName = extras.getString("key_name");
    			if (extras.containsKey("genre_members")) {
    				memberIds = extras.getStringArrayList("genre_members");
    			}
    		}
        } else {
        	genreId = savedInstanceState.getLong("key_id");
        	genreName = savedInstanceState.getString("key_name");
        	memberIds = savedInstanceState.getStringArrayList("genre_members");
        }

		// The fragment is added only on first creation, so recreation does not add a second copy.
		if (savedInstanceState == null && genreId != -1) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, GenreMembersFragment
							.newInstance(genreId, genreName, memberIds))
					.commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putLong("key_id", genreId);
		bundle.putString("key_name", genreName);
		bundle.putStringArrayList("genre_members", memberIds);
        super.onSaveInstanceState(bundle);
    }
}
