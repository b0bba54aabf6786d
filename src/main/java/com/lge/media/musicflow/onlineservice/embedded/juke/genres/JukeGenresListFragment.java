/*
 * Lists the service's genres in a recycler view and opens a genre's detail screen on tap.
 * requestServer first checks premium status with the account manager and shows a subscription
 * dialog instead of fetching for users who are not premium. Otherwise it fetches the genre list.
 * onComplete parses the "genres" array, replaces each known server genre name with a localized
 * string, appends the items to mDataList and posts a success message. handleResult then refreshes
 * the adapter and the empty view, or shows an error toast, and hides the progress bar.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.genres;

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
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeGenre;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;

import java.util.List;

/**
 * Fragment for Juke Genres menu.
 */
public class JukeGenresListFragment extends JukeBaseFragment<JukeGenre> {

    /**
     * These are server genre names, matched exactly (case included) in onComplete. Each one maps
     * to one localized string resource.
     */
    private static final String GENRE_RELIGIOUS = "Religious";
    private static final String GENRE_REGGAE = "Reggae";
    private static final String GENRE_CLASSIC = "Classic";
    private static final String GENRE_HIT_SONG = "Hit-Songs";
    private static final String GENRE_HIP_HOP = "Hip-Hop";
    private static final String GENRE_COUNTRY = "Country";
    private static final String GENRE_JAZZ = "Jazz";
    private static final String GENRE_SOUL = "Soul";
    private static final String GENRE_BLUES = "Blues";
    private static final String GENRE_DANCE = "Dance";
    private static final String GENRE_LATIN = "Latin";
    private static final String GENRE_METAL = "Metal";
    private static final String GENRE_WORLD = "World";
    private static final String GENRE_SOUNDTRACKS = "Soundtracks";
    private static final String GENRE_POP_ROCK = "Pop/Rock";
    private static final String GENRE_AMBIENT = "Ambient";
    private static final String GENRE_CHRISTMAS = "Christmas";
    private static final String GENRE_ALTERNATIVE = "Alternative";
    private static final String GENRE_CHILDREN = "Children";

    /**
     * Static factory method.
     * @return The instance of JukeGenresListFragment.
     */
    public static JukeGenresListFragment newInstance() {
        return new JukeGenresListFragment();
    }

    @Override
    protected void handleResult(Message msg) {
        if (!isAdded()) {
            return;
        }

        // Only the success message refreshes the list. Every other message value shows the error
        // toast.
        if (msg.what == MSG_API_CALL_SUCCESS) {
            mRecyclerAdapter.notifyDataSetChanged();
            // This is called after the refresh, so the empty view reflects the list that just
            // arrived.
            setEmptyView(mNoDataString);
        } else {
            makeToast(getString(R.string.juke_msg_exception));
        }

        setProgressBarVisibility(false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only item rows are bound here. Rows of any other view type are left as they are.
        if (viewHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) viewHolder;
            JukeGenre data = mDataList.get(position);
            itemViewHolder.title.setText(data.getName());
            // Genres have no subtitle or duration, so both views are hidden on every item row,
            // including recycled ones.
            itemViewHolder.subtitle.setVisibility(View.GONE);
            itemViewHolder.duration.setVisibility(View.GONE);
            // The 64x64 image URL is loaded into the row's cover view.
            loadCoverArtSmall(getActivity(), itemViewHolder.cover, data.getImage64x64url());
        }
    }

    @Override
    public void onComplete(String response) {
        super.onComplete(response);

        if (isJukeError(response)) {
            return;
        }

        // The response can arrive after the fragment is detached, when getString would throw.
        if (!isAdded()) {
            return;
        }

        OnlineListDataReader<JukeGenre> reader = new OnlineListDataReader<>(JukeGenre.class, "genres");
        List<JukeGenre> list = reader.readList(response);

        // Names are replaced in place before the items reach mDataList. Both the list rows and the
        // genre object sent to the detail screen therefore carry the localized name, which that
        // screen uses in its title.
        for (JukeGenre data : list) {
            String genreName = data.getName();
            // A switch on a String compares with equals. For example, "Pop/Rock" maps to its
            // resource, but "pop/rock" falls through to default.
            switch (genreName) {
                case GENRE_RELIGIOUS:
                    data.setName(getString(R.string.juke_genre_religious));
                    break;
                case GENRE_REGGAE:
                    data.setName(getString(R.string.juke_genre_reggae));
                    break;
                case GENRE_CLASSIC:
                    data.setName(getString(R.string.juke_genre_classic));
                    break;
                case GENRE_HIT_SONG:
                    data.setName(getString(R.string.juke_genre_hit_songs));
                    break;
                case GENRE_HIP_HOP:
                    data.setName(getString(R.string.juke_genre_hip_hop));
                    break;
                case GENRE_COUNTRY:
                    data.setName(getString(R.string.juke_genre_country));
                    break;
                case GENRE_JAZZ:
                    data.setName(getString(R.string.juke_genre_jazz));
                    break;
                case GENRE_SOUL:
                    data.setName(getString(R.string.juke_genre_soul));
                    break;
                case GENRE_BLUES:
                    data.setName(getString(R.string.juke_genre_blues));
                    break;
                case GENRE_DANCE:
                    data.setName(getString(R.string.juke_genre_dance));
                    break;
                case GENRE_LATIN:
                    data.setName(getString(R.string.juke_genre_latin));
                    break;
                case GENRE_METAL:
                    data.setName(getString(R.string.juke_genre_metal));
                    break;
                case GENRE_WORLD:
                    data.setName(getString(R.string.juke_genre_world));
                    break;
                case GENRE_SOUNDTRACKS:
                    data.setName(getString(R.string.juke_genre_soundtracks));
                    break;
                case GENRE_POP_ROCK:
                    data.setName(getString(R.string.juke_genre_pop_rock));
                    break;
                case GENRE_AMBIENT:
                    data.setName(getString(R.string.juke_genre_ambient));
                    break;
                case GENRE_CHRISTMAS:
                    data.setName(getString(R.string.juke_genre_christmas));
                    break;
                case GENRE_ALTERNATIVE:
                    data.setName(getString(R.string.juke_genre_alternative));
                    break;
                case GENRE_CHILDREN:
                    data.setName(getString(R.string.juke_genre_children));
                    break;
                // Genres not listed above keep the name the server sent.
                default:
            }
        }

        // Items are appended, so a second successful response adds to the existing rows rather
        // than replacing them.
        mDataList.addAll(list);
        mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new JukeBaseFragment.ResultHandler(this);
        mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_genres);

        // The fetch starts in onCreate, before any view exists, and its result reaches the list
        // only through the handler.
        requestServer();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The click position is used directly as an index into mDataList, the same way
        // onBindViewHolder uses it.
        JukeGenre item = mDataList.get(position);

        Intent goToGenres = new Intent(getActivity(), JukeTabBaseActivity.class);
        // A type tag and the genre object are sent together. The object already holds the
        // localized name set in onComplete.
        goToGenres.putExtra("key_item_type", "item_genre");
        goToGenres.putExtra("key_item_object", item);

        startActivityForResult(goToGenres, 0);
    }

    @Override
    protected void requestServer() {
        super.requestServer();

        // A user counts as premium when the account manager reports active or purchased. For
        // anyone else only the subscription dialog appears: no request is made, no progress bar is
        // shown and the list stays empty.
        if (!JukeAccountManager.getInstance().isPremiumUser()) {
            JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
            return;
        }

        try {
            setProgressBarVisibility(true);
            // Any exception thrown while starting the call is sent to the handler in its string
            // form.
            JukeMetadataAPIs.retrieveGenres(this);
        } catch (Exception e) {
            sendMessageToHandler(e.toString());
            e.printStackTrace();
        }
    }
}
