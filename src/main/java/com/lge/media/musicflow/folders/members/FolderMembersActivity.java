package com.lge.media.musicflow.folders.members;

import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;

/**
 * Shows the tracks lying directly in one folder under a parallax header. Values come from the
 * extras FolderListFragment sets on first start and from saved state after recreation.
 */
@MediaBaseActivity2.Parallax
public class FolderMembersActivity extends MediaBaseActivity2 {

    private String folderPath;
    private String folderName;
    private int numberOfSongs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle values = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (values != null) {
            folderPath = values.getString("file_path");
            folderName = values.getString("dir_name");
            numberOfSongs = values.getInt("number_of_songs");
        }

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null && folderPath != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FolderMembersFragment.newInstance(folderPath, folderName, numberOfSongs))
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("file_path", folderPath);
        outState.putString("dir_name", folderName);
        outState.putInt("number_of_songs", numberOfSongs);
        super.onSaveInstanceState(outState);
    }
}
