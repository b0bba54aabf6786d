package com.lge.media.musicflow.onlineservice.embedded.deezer;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;

/**
 * Base for Deezer screens: gives the signed-in user's access token and the Deezer title.
 */
public abstract class DeezerBaseFragment extends EmbeddedBaseFragment {
    public static final String KEY_DEEZER_TOKEN = "deezer_token";

    /**
     * The OAuth access token stored at sign-in ("shared_prefs"), or null when not signed in.
     */
    protected String getAccessToken() {
        return mPreferences.getString(KEY_DEEZER_TOKEN, null);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.deezer);
    }
}
