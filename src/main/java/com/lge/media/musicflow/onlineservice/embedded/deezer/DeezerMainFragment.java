/*
 * Deezer home screen: lists the menu entries from R.array.deezer_main_array, and a tap replaces
 * the container with the screen for that position on the back stack. While "deezer_is_login" is
 * not true in the preferences, opening the screen and any tap show a sign-in dialog instead.
 * Sign-in posts the mail and password to get an access token, then fetches /user/me with that
 * token. Only when both requests succeed are the token, user id and flag saved and favorites
 * initialised; any failure hides the progress bar and shows a toast.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.albums.DeezerAlbumsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.artists.DeezerArtistsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerUser;
import com.lge.media.musicflow.onlineservice.embedded.deezer.playlists.DeezerPlaylistsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.radios.DeezerRadiosFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.recommended.DeezerRecommendationFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.whatshot.WhatsHotGenreFragment;

import java.util.HashMap;
import java.util.Map;

import io.mikael.urlbuilder.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deezer home: signs the user in (the token, the sign-in flag and the user id go to "shared_prefs",
 * where every Deezer screen reads them) and lists the Deezer menu from R.array.deezer_main_array.
 */
public class DeezerMainFragment extends DeezerBaseFragment {
    /**
     * Positions must follow the entry order of R.array.deezer_main_array.
     */
    public static final int POSITION_WHATS_HOT = 0;
    /**
     * Values 0 to 5 are the switch cases in onItemClick, so a tapped row index maps straight to a
     * screen; for example, position 3 opens /user/me/albums.
     */
    public static final int POSITION_RECOMMENDATIONS = 1;
    public static final int POSITION_MY_PLAYLISTS = 2;
    public static final int POSITION_MY_ALBUMS = 3;
    public static final int POSITION_MY_ARTISTS = 4;
    public static final int POSITION_RADIOS = 5;

    /**
     * Token endpoint; the credentials go as POST parameters, and output=json is added to the
     * query.
     */
    private static final String SIGN_IN_URL = "https://connect.deezer.com/oauth/access_token.php";

    public static DeezerMainFragment newInstance() {
        return new DeezerMainFragment();
    }

    private boolean isSignedIn() {
        // Set true only after a successful signIn and false by default, so the first run prompts
        // for sign-in.
        return mPreferences.getBoolean("deezer_is_login", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu rows are the strings of this array, bound as titles in onBindViewHolder.
        initArrayData(R.array.deezer_main_array);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(getTitle());
        if (!isSignedIn()) {
            // This runs each time the activity is created while signed out, for example after a
            // rotation.
            showSignInDialog();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemVH = (ItemViewHolder) holder;
        // The rows are plain text entries: subtitle, duration and overflow button are hidden, and
        // the cover loader is given no image.
        itemVH.title.setText(mDataList.get(position));
        itemVH.subtitle.setVisibility(View.GONE);
        itemVH.duration.setVisibility(View.GONE);
        itemVH.overflowButton.setVisibility(View.GONE);
        loadCoverArtSmall(getActivity(), itemVH.cover, null);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // A tap while signed out only reopens the dialog, so no API screen is opened without a
        // stored token.
        if (!isSignedIn()) {
            showSignInDialog();
            return;
        }

        // Shared base for the API screens; withPath("/user/me/albums") gives that path on the API
        // host with the token and output=json as query parameters.
        UrlBuilder apiUrl = UrlBuilder.fromString("https://api.deezer.com").addParameter("access_token", getAccessToken())
                .addParameter("output", "json");
        Fragment fragment;
        switch (position) {
            case POSITION_WHATS_HOT:
                fragment = WhatsHotGenreFragment.newInstance();
                break;
            case POSITION_RECOMMENDATIONS:
                fragment = DeezerRecommendationFragment.newInstance();
                break;
            case POSITION_MY_PLAYLISTS:
                fragment = DeezerPlaylistsFragment.newInstance();
                break;
            case POSITION_MY_ALBUMS:
                fragment = DeezerAlbumsFragment.newInstance(apiUrl.withPath("/user/me/albums").toString(),
                        DeezerAlbumsFragment.FROM_MY_ALBUM);
                break;
            case POSITION_MY_ARTISTS:
                fragment = DeezerArtistsFragment.newInstance(apiUrl.withPath("/user/me/artists").toString(), 0,
                        DeezerArtistsFragment.FROM_MY_ARTIST);
                break;
            case POSITION_RADIOS:
                fragment = DeezerRadiosFragment.newInstance(apiUrl.withPath("/radio/genres").toString());
                break;
            // A position outside 0 to 5 opens nothing.
            default:
                return;
        }
        // addToBackStack lets Back return to this menu.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showSignInDialog() {
        // Inflated with a null parent because the dialog hosts the view.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_deezer_sign_in, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.deezer_sign_in)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mail is trimmed of surrounding spaces; the password is sent as
                        // typed, since spaces may be part of it.
                        signIn(((EditText) view.findViewById(R.id.deezer_sign_in_mail)).getText().toString().trim(),
                                ((EditText) view.findViewById(R.id.deezer_sign_in_password)).getText().toString());
                    }
                })
                .show();
    }

    /**
     * Trades the credentials for an access token, then asks for the signed-in user to learn its id.
     */
    private void signIn(String mail, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("mail", mail);
        params.put("password", password);
        // The progress bar stays visible until the second request succeeds or signInFailed hides
        // it.
        setProgressBarVisibility(true);
        postURL(UrlBuilder.fromString(SIGN_IN_URL).addParameter("output", "json").toString(), new RequestListener() {
            @Override
            public void onSuccess(String response) {
                String token = null;
                try {
                    // optString with a null fallback gives null when the key is missing, and
                    // unparsable JSON also leaves token null, so both cases reach onFailed below.
                    token = new JSONObject(response).optString("access_token", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (token == null) {
                    // Calls this listener's own onFailed, which reports the failure.
                    onFailed(0);
                    return;
                }
                // A final copy, so the inner listener can capture it.
                final String accessToken = token;
                // The second request learns the user id; the token is not stored yet, so a token
                // that fails here never marks the user as signed in.
                passURL(UrlBuilder.fromString("https://api.deezer.com").withPath("/user/me")
                        .addParameter("access_token", accessToken).toString(), new RequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        DeezerUser user = new OnlineDataReader<>(DeezerUser.class).read(response);
                        // A missing user or an id of 0 counts as a failed sign-in.
                        if (user == null || user.getId() == 0) {
                            onFailed(0);
                            return;
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // change at once, so isSignedIn and getAccessToken see the new values
                        // immediately.
                        mPreferences.edit().putString(KEY_DEEZER_TOKEN, accessToken)
                                .putLong("deezer_user_id", user.getId())
                                .putBoolean("deezer_is_login", true)
                                .apply();
                        setProgressBarVisibility(false);
                        // Runs after the preferences are written, so it can read the new token and
                        // user id.
                        DeezerFavoriteInfo.getInstance().initDeezerFavorite(getActivity());
                    }

                    @Override
                    public void onFailed(int error) {
                        signInFailed();
                    }
                }, null);
            }

            @Override
            public void onFailed(int error) {
                signInFailed();
            }
        }, null, params, null);
    }

    private void signInFailed() {
        setProgressBarVisibility(false);
        // The reply can arrive after the fragment has left its activity; the toast is then skipped
        // because there is no activity to show it in.
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.deezer_sign_in_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
