/*
 * Builds the main music cover screen from three parts. The first is four playlist tiles, each
 * showing the art of the top or newest row in its table. The second is a tile of up to 20 shuffled
 * phone songs, and the third is a horizontal row of streaming services. The service row fills in
 * two stages: a loader reads the music cover table into cpList, then onLoadFinished sends a
 * provider list request to the address from getDatabaseRouteSocketAddress, and handleCpList prunes
 * or seeds cpList from the reply on the main thread. Tile images refresh in onStart, after storage
 * permission is granted, and when a local broadcast names one playlist. The loadingCps flag keeps
 * requests from overlapping.
 */
package com.lge.media.musicflow.musiccover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.applist.AppIconLoader;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineServiceEditActivity;
import com.lge.media.musicflow.musiccover.recommendation.RecommendationActivity;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.onlineservice.embedded.RouteSelectDialog;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.PlaylistsTabHostActivity;
import com.lge.media.musicflow.playlists.favorites.FavoriteEntry;
import com.lge.media.musicflow.playlists.mostplayed.MostPlayedEntry;
import com.lge.media.musicflow.playlists.timeline.PlayTimelineEntry;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylist;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMember;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderListResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.OnlineServiceListItem;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.CursorLoader;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.widget.CreativeImageButton;
import com.lge.media.musicflow.widget.recyclerview.SpaceItemDecoration;
import com.lge.media.musicflow.widget.transform.MenuCoverArtCropTransform;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as loader callback for the music cover cursor, always under loader id 0, and as route
 * listener, where only onRouteAdded does anything.
 */
public class MusicCoverFragment extends SpeakerRouteFragment implements LoaderManager.LoaderCallbacks<Cursor>, MediaRouteService.RouteListener {
    private RelativeLayout mySongsLayout;
    private CreativeImageButton recommendButton;
    private LinearLayout noSpeakerLayout;
    private CreativeImageButton favoritesButton;
    private CreativeImageButton userPlaylistButton;
    private CreativeImageButton mostPlayedButton;
    private CreativeImageButton timelineButton;
    /**
     * Holds up to 20 shuffled local songs behind the my-songs tile. pickRandomSongs refills it
     * only when it is empty, and onStop clears it while MediaRouteService.active is set.
     */
    private ArrayList<AudioItem> playlist;
    private LinearLayout noCpLayout;
    private LinearLayout cpLayout;
    private RecyclerView cpRecyclerView;
    private CpAdapter adapter;
    /**
     * CpAdapter holds this same list instance, so every change here must be followed by
     * notifyDataSetChanged on the main thread before the row reflects it.
     */
    private ArrayList<OnlineService> cpList = new ArrayList();
    private Button editButtonEmpty;
    /**
     * Obtained once in onCreate through OpenHelperManager and used for the four playlist tile
     * queries, which run on the calling thread.
     */
    private PlaylistsDbHelper dbHelper;
    private View mySongsView;
    /**
     * Kept so removeLayoutListener can detach the same instance; it stays null in landscape, where
     * none is registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Display width in pixels, read once in onCreateView; it becomes the width of the my-songs
     * tile.
     */
    private int screenWidth;
    private View menuFirstRow;
    private View menuSecondRow;
    private View menuLayout;
    private View coachMark;
    /**
     * True from sending a provider request until its reply has been handled on the main thread;
     * requestCpList and onLoadFinished both check it before sending.
     */
    private boolean loadingCps = false;
    /**
     * Registered in onStart and unregistered in onStop through LocalBroadcastManager. Each action
     * reloads only the tile it names, and any other action is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_update_favorites".equals(action)) {
                MusicCoverFragment.this.loadFavoritesCover();
            } else if ("action_update_user_playlists".equals(action)) {
                MusicCoverFragment.this.loadUserPlaylistCover();
            } else if ("action_update_most_played".equals(action)) {
                MusicCoverFragment.this.loadMostPlayedCover();
            } else if ("action_update_timeline".equals(action)) {
                MusicCoverFragment.this.loadTimelineCover();
            }

        }
    };

    /**
     * Builds an android.resource URI from the package name and resource id, so a drawable can go
     * where a cover URI string is expected.
     */
    private static Uri resourceUri(Context ctx, int id) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + id);
    }

    public MusicCoverFragment() {
    }

    public static MusicCoverFragment newInstance() {
        return new MusicCoverFragment();
    }

    /**
     * Runs only in portrait. After each layout pass, the my-songs tile is sized to the screen
     * width and to the root height minus the menu layout height. Nothing happens once the fragment
     * is detached or while getActionBar returns null.
     */
    private void registerLayoutListener(final View rootView) {
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (MusicCoverFragment.this.getActivity() != null) {
                    // The two row views are only checked for presence; their sizes play no part in
                    // the calculation.
                    if (MusicCoverFragment.this.menuFirstRow != null && MusicCoverFragment.this.menuSecondRow != null) {
                        if (MusicCoverFragment.this.getActionBar() != null) {
                            int indicatorHeight = MusicCoverFragment.this.menuLayout.getHeight();
                            int height = rootView.getHeight() - indicatorHeight;
                            MusicCoverFragment.this.setViewSize(MusicCoverFragment.this.mySongsLayout, MusicCoverFragment.this.screenWidth, height);
                        }
                    } else {
                        Log.e("MusicCoverFragment", "Something wrong!! There is missed view component. Check indicator, music_cover_menu_1st_row, music_cover_menu_2nd_row views");
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    /**
     * Writes layout params only when width or height differs. setLayoutParams requests a new
     * layout, which fires the global layout listener again, so always writing could keep
     * re-triggering it.
     */
    private void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != height || params.width != width) {
            params.height = height;
            params.width = width;
            view.setLayoutParams(params);
        }

    }

    /**
     * Called on the main thread from the request callback; a response whose isResultOk is false
     * changes nothing. With rows in the music cover table, cpList is filtered against the reply.
     * With no rows, an empty adapter and the preference unset, qualifying items are stored and the
     * loader is restarted so they reach cpList.
     */
    private void handleCpList(ContentsProviderListResponse response) {
        if (response.isResultOk()) {
            List<OnlineServiceListItem> items = response.getC4AList(this.getActivity());
            final OnlineServiceStore store = new OnlineServiceStore(this.getActivity());
            // Only used to tell whether the music cover table has rows; a failed query leaves it
            // null, which is handled like an empty table.
            List<com.lge.media.musicflow.musiccover.OnlineService> entries = null;

            try {
                QueryBuilder<com.lge.media.musicflow.musiccover.OnlineService, Long> queryBuilder = this.dbHelper.getMusicCoverDao().queryBuilder();
                queryBuilder.orderBy("order", false);
                entries = queryBuilder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // When the music cover table has rows, every entry starts unchecked. C4A entries
            // survive only if their name equals "<cpName>_c4a" ignoring case, so "Foo" matches
            // "foo_C4A", and local (embedded) entries only if it equals "<cpName>". Entries that
            // are neither C4A nor local are always kept. If the response
            // lists no items, nothing is checked and cpList becomes empty.
            if (entries != null && !entries.isEmpty()) {
                for (OnlineService service : this.cpList) {
                    service.checked = false;
                }

                if (!items.isEmpty()) {
                    for (OnlineService service : this.cpList) {
                        for (OnlineServiceListItem listedItem : items) {
                            // The suffix is chosen per entry: local entries compare against the
                            // bare cpName, every other entry against cpName plus _c4a, and the
                            // first match ends the inner loop.
                            if (service.getName().equalsIgnoreCase(listedItem.cpName + (service.isLocal() ? "" : "_c4a"))) {
                                service.checked = true;
                                break;
                            }
                        }

                        if (!service.isC4a() && !service.isLocal()) {
                            service.checked = true;
                        }
                    }
                }

                // Removal goes through the iterator because removing inside a for-each over cpList
                // would throw ConcurrentModificationException.
                Iterator<OnlineService> it = this.cpList.iterator();

                while (it.hasNext()) {
                    OnlineService service = it.next();
                    if (!service.checked) {
                        it.remove();
                    }
                }
            } else if (this.adapter.getItemCount() == 0 && !this.mPreferences.getBoolean("cp_list_set_before", false)) {
                // The preference is written before any item is stored, so seeding happens at most
                // once while it stays set, even when no item in this reply qualifies.
                this.mPreferences.edit().putBoolean("cp_list_set_before", true).apply();
                if (!items.isEmpty()) {
                    for (OnlineServiceListItem item : response.getC4AList(this.getActivity())) {
                        // Only items flagged C4A with a non-empty cpName and pkgId are stored.
                        // Their stored name is cpName plus _c4a, so the matching above recognises
                        // them on later replies.
                        if (item.C4A && !TextUtils.isEmpty(item.cpName) && !TextUtils.isEmpty(item.pkgId)) {
                            store.add(item.pkgId, item.cpName + "_c4a", OnlineService.ServiceProvider.getCoverResIdForCast(item.cpName, this.getActivity()), true, false);
                        }
                    }
                }

                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // After seeding, the restarted load ends in onLoadFinished, which sends
                        // one more request; that reply then goes through the filtering branch
                        // because the table now has rows.
                        MusicCoverFragment.this.getLoaderManager().restartLoader(0, null, MusicCoverFragment.this);
                    }
                });
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper, so the adapter refresh and visibility update run
                    // after the current message, once cpList edits above are complete.
                    MusicCoverFragment.this.adapter.notifyDataSetChanged();
                    MusicCoverFragment.this.updateCpVisibility();
                }
            });
        }

    }

    /**
     * A null or blank string, or one that AlbumArtUtils.toFileUri turns into null, loads the
     * default drawable fitted to the button. Otherwise the art is resized to the minimum album art
     * size and cropped by MenuCoverArtCropTransform, with the default as placeholder and error
     * image. Both paths end in centerCrop into the button's image view.
     */
    private void loadMenuImage(String uriString, CreativeImageButton imageButton, int defaultResId) {
        Context context = this.getActivity();
        Uri uri = null;
        if (uriString != null && !uriString.trim().isEmpty()) {
            uri = AlbumArtUtils.toFileUri(context, Uri.parse(uriString));
        }

        (uri != null ? Picasso.with(context).load(uri).transform(new MenuCoverArtCropTransform()).placeholder(defaultResId).error(defaultResId).resizeDimen(R.dimen.minimum_album_art_load_size, R.dimen.minimum_album_art_load_size) : Picasso.with(context).load(defaultResId).placeholder(defaultResId).error(defaultResId).fit()).centerCrop().into(imageButton.getImageView());
    }

    private void loadLocalSongs(List<AudioItem> list) {
        // Adds nothing when the fragment is detached or lacks storage permission, so callers then
        // see their list unchanged.
        if (this.isAdded() && PermissionUtils.hasStoragePermission(this.getContext())) {
            ContentResolver resolver = this.getActivity().getContentResolver();
            // Selects rows whose is_music is not 0, ordered by upper-cased title so the order
            // ignores case.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioItem.projection, "is_music<>?", new String[]{"0"}, "UPPER(title) ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(this.songFromCursor(cursor));
                    } while (cursor.moveToNext());
                }

                // The cursor is opened and fully read here, so it is closed here as well.
                cursor.close();
            }

        }
    }

    /**
     * For n of at least 1, returns exactly n distinct non-empty URIs: first from the items in list
     * order, then default resources. Example with n = 4 and item art a, a, none, b: the result is
     * a, b, then defaults at 2 % length and 3 % length. defaultResIds must not be empty whenever
     * padding is needed, or the modulo throws ArithmeticException.
     */
    public static String[] pickCoverUris(Context context, int n, List<AudioItem> items, int[] defaultResIds, boolean isLocal) {
        List<String> uris = new ArrayList();
        Iterator<AudioItem> iterator;
        if (!items.isEmpty()) {
            iterator = items.iterator();

            while (iterator.hasNext()) {
                AudioItem item = iterator.next();
                String uri;
                if (isLocal) {
                    // For local items, a missing art URI becomes the empty string, which the check
                    // below skips.
                    if (item.getArtUri() != null) {
                        uri = item.getArtUri().toString();
                    } else {
                        uri = "";
                    }
                } else {
                    // getArtUrl must return a non-null string here, since isEmpty is called on the
                    // result below.
                    uri = item.getArtUrl(context);
                }

                // Duplicates are dropped so repeated album art does not fill several cover slots.
                // The loop stops as soon as n URIs are collected.
                if (!uri.isEmpty() && !uris.contains(uri)) {
                    uris.add(uri);
                    if (uris.size() >= n) {
                        break;
                    }
                }
            }
        } else {
            uris = new ArrayList();
        }

        // pad with the default cover images until n entries exist
        while (uris.size() < n) {
            uris.add(resourceUri(context, defaultResIds[uris.size() % defaultResIds.length]).toString());
        }

        return uris.toArray(new String[uris.size()]);
    }

    /**
     * Builds an unchecked entry from the package_name, name and is_embedded columns; the entry
     * counts as embedded only when is_embedded equals 1.
     */
    private OnlineService cpFromCursor(Cursor cursor) {
        int pkgIndx = cursor.getColumnIndex("package_name");
        int nameIndx = cursor.getColumnIndex("name");
        int isEmbeddedIndx = cursor.getColumnIndex("is_embedded");
        String pkgName = cursor.getString(pkgIndx);
        String appName = cursor.getString(nameIndx);
        boolean isEmbedded = cursor.getInt(isEmbeddedIndx) == 1;
        return new OnlineService(pkgName, appName, false, isEmbedded);
    }

    /**
     * Uses removeOnGlobalLayoutListener from JELLY_BEAN on and the older
     * removeGlobalOnLayoutListener below it; does nothing once the root view is gone.
     */
    private void removeLayoutListener() {
        View rootView = this.getView();
        if (rootView != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeOnGlobalLayoutListener(this.layoutListener);
            } else {
                observer.removeGlobalOnLayoutListener(this.layoutListener);
            }

        }
    }

    private void initViews(View rootView) {
        // The adapter is created over cpList itself, so later list changes only need a notify, not
        // a new adapter.
        this.adapter = new CpAdapter(this.getActivity(), this.cpList);
        this.cpLayout = (LinearLayout) rootView.findViewById(R.id.cp_layout);
        this.noCpLayout = (LinearLayout) rootView.findViewById(R.id.no_cp_layout);
        this.noCpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-services area acts only when no speaker is known, showing a
                // toast and sending the user to add a product; with speakers it does nothing.
                if (!SpeakerRouteFragment.hasSpeakers()) {
                    Toast.makeText(MusicCoverFragment.this.getActivity().getApplicationContext(), R.string.music_cover_move_to_setup_wizard, Toast.LENGTH_SHORT).show();
                    MusicCoverFragment.this.addProduct();
                }

            }
        });
        this.cpRecyclerView = (RecyclerView) rootView.findViewById(R.id.horizontal_recycler_view);
        this.cpRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // SpaceItemDecoration gets 0 and the horizontal_item_space dimension, which adds spacing
        // between the cards in the horizontal list.
        this.cpRecyclerView.addItemDecoration(new SpaceItemDecoration(0, this.getResources().getDimensionPixelSize(R.dimen.horizontal_item_space)));
        this.cpRecyclerView.setAdapter(this.adapter);
        Button cpEditButton = (Button) rootView.findViewById(R.id.cp_edit_button_for_exists);
        String editPrefix = this.getString(R.string.music_cover_online_streaming_service);
        String editSuffix = this.getString(R.string.music_cover_online_streaming_service_edit);
        // The content description joins the two strings with a space, so accessibility services
        // read the section name and the edit label together.
        cpEditButton.setContentDescription(editPrefix + " " + editSuffix);
        cpEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen opens with request code 19 only when speakers exist and some
                // have no TX; otherwise showAlertDialog runs instead.
                if (SpeakerRouteFragment.hasSpeakers() && SpeakerRouteFragment.hasSpeakersWithoutTX()) {
                    Intent intent = new Intent(MusicCoverFragment.this.getActivity(), OnlineServiceEditActivity.class);
                    MusicCoverFragment.this.getActivity().startActivityForResult(intent, 19);
                } else {
                    MusicCoverFragment.this.showAlertDialog();
                }

            }
        });
        this.editButtonEmpty = (Button) rootView.findViewById(R.id.cp_edit_button_for_empty);
        this.editButtonEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the edit button in the filled layout: both buttons lead to the same
                // screen under the same request code.
                if (SpeakerRouteFragment.hasSpeakers() && SpeakerRouteFragment.hasSpeakersWithoutTX()) {
                    Intent intent = new Intent(MusicCoverFragment.this.getActivity(), OnlineServiceEditActivity.class);
                    MusicCoverFragment.this.getActivity().startActivityForResult(intent, 19);
                } else {
                    MusicCoverFragment.this.showAlertDialog();
                }

            }
        });
    }

    /**
     * Reloads the four playlist tiles, then the my-songs tile, which only rebuilds when playlist
     * is empty.
     */
    private void refreshAll() {
        this.loadFavoritesCover();
        this.loadUserPlaylistCover();
        this.loadMostPlayedCover();
        this.loadTimelineCover();
        this.refreshMySongs();
    }

    private void refreshMySongs() {
        this.pickRandomSongs();
    }

    private void showMySongsLayout() {
        this.mySongsLayout.setVisibility(View.VISIBLE);
        this.mySongsView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the tile while reading songs, then shuffles and keeps at most 20; with 35 songs,
     * subList(20, 35).clear() drops 15. A non-empty playlist is left as is, so the same selection
     * stays until it is cleared.
     */
    private void pickRandomSongs() {
        if (this.playlist.isEmpty()) {
            this.mySongsLayout.setVisibility(View.GONE);
            this.mySongsView.setVisibility(View.GONE);
            this.playlist.clear();
            this.loadLocalSongs(this.playlist);
            if (this.playlist.size() != 0) {
                Collections.shuffle(this.playlist);
                if (this.playlist.size() > 20) {
                    this.playlist.subList(20, this.playlist.size()).clear();
                }
            }

            this.updateMySongsView();
            // The tile is shown again even when no songs were found; updateMySongsView has then
            // made the no-speaker layout visible inside it.
            this.showMySongsLayout();
        }

    }

    /**
     * With no local songs the no-speaker layout is shown instead of a cover. Otherwise the cover
     * uses four art URIs, and pickCoverUris always supplies four.
     */
    private void updateMySongsView() {
        if (this.playlist.isEmpty()) {
            this.noSpeakerLayout.setVisibility(View.VISIBLE);
        } else {
            Log.d("MusicCoverFragment", "[0.PAGE_RANDOM_ON_THE_PHONE] Create View");
            this.noSpeakerLayout.setVisibility(View.INVISIBLE);
            this.recommendButton.setText(this.getString(R.string.my_songs));
            // Uses art URIs of the local songs, padded with MusicCoverCreator.DEFAULT_COVER_RES
            // when fewer than four distinct ones exist.
            String[] uris = pickCoverUris(this.getContext(), 4, this.playlist, MusicCoverCreator.DEFAULT_COVER_RES, true);
            MusicCoverCreator creator = new MusicCoverCreator(uris[0], uris[1], uris[2], uris[3]);
            this.recommendButton.setBackgroundListener(creator);
        }

        // The listener is set again on each rebuild. The activity gets a new ArrayList built from
        // playlist, so later clears of playlist do not empty the list that was passed.
        this.mySongsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recommendationIntent = new Intent(MusicCoverFragment.this.getActivity(), RecommendationActivity.class);
                recommendationIntent.putParcelableArrayListExtra("recommendation_playlist", new ArrayList(MusicCoverFragment.this.playlist));
                MusicCoverFragment.this.getActivity().startActivityForResult(recommendationIntent, 10);
            }
        });
    }

    /**
     * Uses the album art of the favourites row with the highest order value. An empty table or a
     * failed query leaves the URI empty, so the default image appears.
     */
    private void loadFavoritesCover() {
        String uri = "";

        try {
            QueryBuilder<FavoriteEntry, Long> queryBuilder = this.dbHelper.getFavoritesDao().queryBuilder();
            queryBuilder.orderBy("order", false);
            FavoriteEntry favorites = queryBuilder.queryForFirst();
            if (favorites != null) {
                uri = favorites.getAlbumArt();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.loadMenuImage(uri, this.favoritesButton, R.drawable.cover_menu_image_01);
    }

    /**
     * The row with the highest play_count supplies the art; an empty table leaves the default
     * image.
     */
    private void loadMostPlayedCover() {
        String uri = "";

        try {
            QueryBuilder<MostPlayedEntry, Long> queryBuilder = this.dbHelper.getMostPlayedDao().queryBuilder();
            queryBuilder.orderBy("play_count", false);
            MostPlayedEntry mostPlayed = queryBuilder.queryForFirst();
            if (mostPlayed != null) {
                uri = mostPlayed.getAlbumArt();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.loadMenuImage(uri, this.mostPlayedButton, R.drawable.cover_menu_image_03);
    }

    /**
     * The row with the latest play_time supplies the art for the timeline tile.
     */
    private void loadTimelineCover() {
        String uri = "";

        try {
            QueryBuilder<PlayTimelineEntry, Long> queryBuilder = this.dbHelper.getTimelineDao().queryBuilder();
            queryBuilder.orderBy("play_time", false);
            PlayTimelineEntry latest = queryBuilder.queryForFirst();
            if (latest != null) {
                uri = latest.getAlbumArt();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.loadMenuImage(uri, this.timelineButton, R.drawable.cover_menu_image_02);
    }

    /**
     * Runs two queries: the playlist with the highest order value, then its member with the lowest
     * order. The URI starts as null, which loadMenuImage handles like an empty string.
     */
    private void loadUserPlaylistCover() {
        String uri = null;

        try {
            QueryBuilder<UserPlaylist, Long> playlistQuery = this.dbHelper.getUserPlaylistDao().queryBuilder();
            playlistQuery.orderBy("order", false);
            UserPlaylist playlist = playlistQuery.queryForFirst();
            if (playlist != null) {
                QueryBuilder<UserPlaylistMember, Long> queryBuilder = this.dbHelper.getUserPlaylistMemberDao().queryBuilder();
                // Members are limited to the chosen playlist by playlist_id, so a playlist with no
                // members leaves the default image.
                queryBuilder.where().eq("playlist_id", playlist.getId());
                queryBuilder.orderBy("order", true);
                UserPlaylistMember firstMember = queryBuilder.queryForFirst();
                if (firstMember != null) {
                    uri = firstMember.getAlbumArt();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.loadMenuImage(uri, this.userPlaylistButton, R.drawable.cover_menu_image_04);
    }

    /**
     * Restarts the loader, then sets visibility from the adapter's current count. That count still
     * reflects the previous load, because the new cursor arrives later in onLoadFinished, which
     * updates visibility again.
     */
    private void reloadCps() {
        this.getLoaderManager().restartLoader(0, null, this);
        if (this.adapter != null && this.adapter.getItemCount() != 0) {
            this.noCpLayout.setVisibility(View.GONE);
            this.cpLayout.setVisibility(View.VISIBLE);
            // The scroll back to the first card waits 500 ms before running.
            this.cpRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MusicCoverFragment.this.cpRecyclerView.scrollToPosition(0);
                }
            }, 500L);
        } else {
            this.noCpLayout.setVisibility(View.VISIBLE);
            this.cpLayout.setVisibility(View.GONE);
            if (SpeakerRouteFragment.hasSpeakers()) {
                this.editButtonEmpty.setVisibility(View.VISIBLE);
            } else {
                this.editButtonEmpty.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Does nothing while a request is pending or when getDatabaseRouteSocketAddress(false) returns
     * null. The callback is stored in mDataCallbackCache under the same address before the request
     * is sent.
     */
    private void requestCpList() {
        if (!this.loadingCps) {
            Pair<InetSocketAddress, Boolean> socketAddress = this.getDatabaseRouteSocketAddress(false);
            if (socketAddress != null) {
                this.loadingCps = true;
                AsyncSocketManager.ResponseCallback cb = new AsyncSocketManager.ResponseCallback() {
                    public void handleCpResponse(final ContentsProviderListResponse response) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                // Off the socket thread, an exception is no longer caught by
                                // AsyncSocketManager, so a detached fragment skips the list.
                                if (MusicCoverFragment.this.getActivity() != null) {
                                    MusicCoverFragment.this.handleCpList(response);
                                }
                                // Cleared even when the fragment is detached, so a later load can
                                // send a new request.
                                MusicCoverFragment.this.loadingCps = false;
                            }
                        });
                    }

                    @Override
                    public void onMessageReceived(MultiroomResponse response) {
                        // Every reply on this callback is cast to ContentsProviderListResponse, so
                        // it must only receive replies to this request type.
                        handleCpResponse((ContentsProviderListResponse) response);
                    }
                };
                this.mDataCallbackCache.put(socketAddress.first, cb);
                AsyncSocketManager.getInstance().sendWithCallback(socketAddress.first, new ContentsProviderListRequest(), cb);
            }

        }
    }

    /**
     * Switches between the service row and the empty layout; in the empty layout, the edit button
     * appears only when speakers exist.
     */
    private void updateCpVisibility() {
        if (this.adapter.getItemCount() == 0) {
            this.noCpLayout.setVisibility(View.VISIBLE);
            this.cpLayout.setVisibility(View.GONE);
            if (SpeakerRouteFragment.hasSpeakers()) {
                this.editButtonEmpty.setVisibility(View.VISIBLE);
            } else {
                this.editButtonEmpty.setVisibility(View.GONE);
            }
        } else {
            this.noCpLayout.setVisibility(View.GONE);
            this.cpLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The anonymous loader captures the fragment. queryCursor takes its own helper from
        // OpenHelperManager and releases it in finally, pairing each getHelper with one
        // releaseHelper.
        return new CursorLoader(this.getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return this.queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                PlaylistsDbHelper helper = null;

                try {
                    helper = OpenHelperManager.getHelper(MusicCoverFragment.this.getActivity(), PlaylistsDbHelper.class);
                    DatabaseConnection connection = helper.getConnectionSource().getReadWriteConnection();
                    // The select comes from a query builder with no conditions or ordering, so
                    // every music cover row is returned in the database's order.
                    CompiledStatement stmt = helper.getMusicCoverDao().queryBuilder().prepare().compile(connection, StatementBuilder.StatementType.SELECT);
                    cursor = ((AndroidCompiledStatement) stmt).getCursor();
                    helper.getConnectionSource().releaseConnection(connection);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }

                if (cursor != null) {
                    // makes the cursor load its rows on this thread
                    cursor.getCount();
                }

                return cursor;
            }
        };
    }

    /**
     * Expects the cursor to carry _id, title, artist, album, duration, album_id, _data, mime_type
     * and _size, as AudioItem.projection supplies. album_id feeds both the art URI and the album
     * id field. A null _data leaves dataUri null.
     */
    protected AudioItem songFromCursor(Cursor cursor) {
        int idIndx = cursor.getColumnIndex("_id");
        int titleIndx = cursor.getColumnIndex("title");
        int artistIndx = cursor.getColumnIndex("artist");
        int albumIndx = cursor.getColumnIndex("album");
        int durationIndx = cursor.getColumnIndex("duration");
        int albumIdIndx = cursor.getColumnIndex("album_id");
        int dataIndx = cursor.getColumnIndex("_data");
        int mimeIndx = cursor.getColumnIndex("mime_type");
        long albumId = cursor.getLong(albumIdIndx);
        long id = cursor.getLong(idIndx);
        String title = cursor.getString(titleIndx);
        String album = cursor.getString(albumIndx);
        String artist = cursor.getString(artistIndx);
        long duration = cursor.getLong(durationIndx);
        String mime = cursor.getString(mimeIndx);
        Uri dataUri = null;
        if (cursor.getString(dataIndx) != null) {
            dataUri = Uri.parse(cursor.getString(dataIndx));
        }

        long columnAlbumId = cursor.getLong(albumIdIndx);
        return new AudioItem(id, title, album, AudioItem.albumArtUri(albumId), artist, duration, columnAlbumId, dataUri, cursor.getLong(cursor.getColumnIndex("_size")), mime);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rebuilds cpList from scratch. Embedded and C4A rows are always listed, other rows only
        // when DeviceUtils.isAppEnabled reports their package enabled. A null or empty cursor
        // empties the list.
        if (cursor != null && cursor.moveToFirst()) {
            this.cpList.clear();

            do {
                OnlineService item = this.cpFromCursor(cursor);
                if (item.isLocal() || item.isC4a() || DeviceUtils.isAppEnabled(this.getActivity(), item.getPackageName())) {
                    this.cpList.add(this.cpFromCursor(cursor));
                }
            } while (cursor.moveToNext());
        } else {
            this.cpList.clear();
        }

        this.adapter.notifyDataSetChanged();
        this.updateCpVisibility();
        // Unless a request is pending, each finished load asks for the provider list, so the
        // loaded rows are then filtered against the reply in handleCpList.
        if (!this.loadingCps) {
            this.requestCpList();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start uses initLoader, which reuses an existing loader with id 0; after a state
        // restore, restartLoader forces a new query.
        if (savedInstanceState == null) {
            this.getLoaderManager().initLoader(0, null, this);
        } else {
            this.getLoaderManager().restartLoader(0, null, this);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MediaBaseActivity; any other activity makes this cast throw
        // ClassCastException.
        super.onAttach(activity);
        ((MediaBaseActivity) activity).onSectionAttached(R.id.nav_music_cover);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // playlist is created here, before onCreateView, so pickRandomSongs and the click handlers
        // can rely on it being non-null.
        this.playlist = new ArrayList();
        if (this.dbHelper == null) {
            this.dbHelper = OpenHelperManager.getHelper(this.getActivity(), PlaylistsDbHelper.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music_cover, container, false);
        this.mySongsView = rootView.findViewById(R.id.view_my_songs);
        this.mySongsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_my_songs);
        this.recommendButton = (CreativeImageButton) rootView.findViewById(R.id.recommend_button);
        this.noSpeakerLayout = (LinearLayout) rootView.findViewById(R.id.no_speaker_layout_in_view);
        // One intent instance is shared by the four tiles. Each click overwrites key_tab_position
        // before launching with request code 4: favourites 0, user playlists 1, most played 2,
        // timeline 3.
        final Intent playlistsIntent = new Intent(this.getActivity(), PlaylistsTabHostActivity.class);
        this.favoritesButton = (CreativeImageButton) rootView.findViewById(R.id.favorites);
        // The two numbers passed to label_row_column are favourites 1,1, timeline 1,2, most played
        // 2,1 and user playlists 2,2.
        this.favoritesButton.setContentDescription(this.getString(R.string.label_row_column, new Object[]{this.getString(R.string.playlist_favorites), 1, 1}));
        this.favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistsIntent.putExtra("key_tab_position", 0);
                MusicCoverFragment.this.getActivity().startActivityForResult(playlistsIntent, 4);
            }
        });
        this.mostPlayedButton = (CreativeImageButton) rootView.findViewById(R.id.most_played);
        this.mostPlayedButton.setContentDescription(this.getString(R.string.label_row_column, new Object[]{this.getString(R.string.playlist_most_played), 2, 1}));
        this.mostPlayedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistsIntent.putExtra("key_tab_position", 2);
                MusicCoverFragment.this.getActivity().startActivityForResult(playlistsIntent, 4);
            }
        });
        this.userPlaylistButton = (CreativeImageButton) rootView.findViewById(R.id.user_playlist);
        this.userPlaylistButton.setContentDescription(this.getString(R.string.label_row_column, new Object[]{this.getString(R.string.playlist_my_playlists), 2, 2}));
        this.userPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistsIntent.putExtra("key_tab_position", 1);
                MusicCoverFragment.this.getActivity().startActivityForResult(playlistsIntent, 4);
            }
        });
        this.timelineButton = (CreativeImageButton) rootView.findViewById(R.id.timeline);
        this.timelineButton.setContentDescription(this.getString(R.string.label_row_column, new Object[]{this.getString(R.string.playlist_timeline), 1, 2}));
        this.timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistsIntent.putExtra("key_tab_position", 3);
                MusicCoverFragment.this.getActivity().startActivityForResult(playlistsIntent, 4);
            }
        });
        this.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        this.menuFirstRow = rootView.findViewById(R.id.music_cover_menu_1st_row);
        this.menuSecondRow = rootView.findViewById(R.id.music_cover_menu_2nd_row);
        this.menuLayout = rootView.findViewById(R.id.music_cover_menu_layout);
        this.coachMark = rootView.findViewById(R.id.music_cover_menu_coach_mark);
        Configuration config = this.getResources().getConfiguration();
        // Only portrait gets the layout listener, so in landscape the my-songs tile keeps the size
        // given by the layout file.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.registerLayoutListener(rootView);
        }

        this.initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before super.onDestroyView, while getView still returns the root
        // view it was registered on.
        this.removeLayoutListener();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // storageAllowed is reset on every result. For request code 1, a grant restarts the data
        // manager refresh when one exists, reloads all tiles and clears locationAllowed. A denial
        // sets locationAllowed to true, which onStart reads along with the storage permission.
        PermissionUtils.storageAllowed = false;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (MediaRouteService.dataManager != null) {
                        MediaRouteService.dataManager.startRefreshThread(this.getContext());
                    }

                    this.refreshAll();
                    PermissionUtils.locationAllowed = false;
                } else {
                    PermissionUtils.locationAllowed = true;
                }
            default:
        }
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        // A new route can offer other services, so the service list is reloaded; the other route
        // events leave the screen unchanged.
        this.reloadCps();
    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {
    }

    @Override
    public void onStart() {
        // Route listener and broadcast receiver are registered first, so updates during the
        // reloads below are not missed; onStop removes both.
        super.onStart();
        MediaRouteService.addRouteListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_favorites");
        intentFilter.addAction("action_update_user_playlists");
        intentFilter.addAction("action_update_most_played");
        intentFilter.addAction("action_update_timeline");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.updateReceiver, intentFilter);
        this.reloadCps();
        this.refreshAll();
        if (this.needToShowMusicLibraryTerminatedGuideDialog()) {
            this.showMusicLibraryTerminatedGuideDialog();
        }

        // Only after is_agreed is set. With storage granted and locationAllowed true, the flag is
        // cleared and tiles reload a second time. Without storage on JELLY_BEAN or later, and with
        // storageAllowed false, permission is requested under code 1.
        if (this.mPreferences.getBoolean("is_agreed", false)) {
            if (PermissionUtils.hasStoragePermission(this.getActivity()) && PermissionUtils.locationAllowed) {
                PermissionUtils.locationAllowed = false;
                this.refreshAll();
            } else if (!PermissionUtils.hasStoragePermission(this.getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !PermissionUtils.storageAllowed) {
                this.requestPermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1, true);
            }
        }

    }

    @Override
    public void onStop() {
        // Undoes onStart's registrations. playlist is emptied only while MediaRouteService.active
        // is true, so the next refresh then picks new random songs.
        MediaRouteService.removeRouteListener(this);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.updateReceiver);
        this.setProgressBarVisibility(false);
        if (MediaRouteService.active) {
            this.playlist.clear();
        }

        super.onStop();
    }

    /**
     * Shows whatever the fragment last put in cpList, since it holds that list itself; the item
     * count is the list size.
     */
    private class CpAdapter extends RecyclerView.Adapter {
        private List<OnlineService> items;
        private Context context;

        CpAdapter(Context context, ArrayList<OnlineService> services) {
            this.items = services;
            this.context = context;
        }

        public CpViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cp_horizontal_list, parent, false);
            return new CpViewHolder(view);
        }

        /**
         * Picks icon and label by entry kind. Embedded entries use the provider icon resource. C4A
         * entries drop _c4a and use a named provider icon when matchesName accepts the label, else
         * the installed app icon. The rest drop _btfi and use the app icon, so Foo_c4a shows as
         * Foo.
         */
        public void bindHolder(CpViewHolder holder, int position) {
            OnlineService item = this.items.get(position);
            String label = item.getName();
            RequestCreator loader;
            if (item.isLocal()) {
                int iconResId = OnlineService.ServiceProvider.getIconResIdForCast(item.getName(), this.context);
                loader = Picasso.with(this.context).load(iconResId);
                int defaultResId = R.drawable.ic_panel_album_art_default;
                loader = loader.placeholder(defaultResId).error(defaultResId);
            } else if (item.isC4a()) {
                // replace removes every occurrence of _c4a in the name, not only a trailing one.
                label = label.replace("_c4a", "");
                if (OnlineService.ServiceProvider.matchesName(label, this.context)) {
                    loader = Picasso.with(this.context).load(OnlineService.ServiceProvider.getIconResIdForName(label, this.context));
                } else {
                    loader = AppIconLoader.load(this.context, item.getPackageName());
                }

                loader = loader.placeholder(R.drawable.speaker_function_googlecast).error(R.drawable.speaker_function_googlecast);
            } else {
                label = label.replace("_btfi", "");
                loader = AppIconLoader.load(this.context, item.getPackageName());
                int defaultResId = android.R.drawable.sym_def_app_icon;
                loader = loader.placeholder(defaultResId).error(defaultResId);
            }

            // fit delays the load until the image view has been measured, then scales the icon to
            // its size.
            loader.fit().into(holder.cpImage);
            holder.cpName.setText(label);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((CpViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        public class CpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView cpImage;
            TextView cpName;

            /**
             * The whole item view takes clicks, with this holder as the listener, not only the
             * icon or label.
             */
            private CpViewHolder(View itemView) {
                super(itemView);
                this.cpImage = (ImageView) itemView.findViewById(R.id.cp_image);
                this.cpName = (TextView) itemView.findViewById(R.id.cp_name);
                this.itemView.setOnClickListener(this);
            }

            /**
             * getAdapterPosition can be negative while the list is changing, and such clicks are
             * ignored. C4A entries launch their app directly, embedded ones open EmbeddedActivity.
             * Others launch over Bluetooth only
             * when the selected route is MusicFlow; otherwise a route has to be picked in the
             * dialog first.
             */
            @Override
            public void onClick(View v) {
                int position = this.getAdapterPosition();
                if (position >= 0) {
                    if (SpeakerRouteFragment.hasSpeakers() && SpeakerRouteFragment.hasSpeakersWithoutTX()) {
                        OnlineService service = CpAdapter.this.items.get(position);
                        if (service.isC4a()) {
                            DeviceUtils.launchApp(MusicCoverFragment.this.getActivity(), service.getPackageName());
                        } else if (service.isLocal() && OnlineService.ServiceProvider.fromName(service.getName(), getResources()) != OnlineService.ServiceProvider.SPOTIFY) {
                            // the speaker's embedded services are browsed in EmbeddedActivity
                            MusicCoverFragment.this.startActivity(new Intent(MusicCoverFragment.this.getActivity(), EmbeddedActivity.class).putExtra("type", service.getName()));
                        } else {
                            MusicFlowRoute selectedMusicFlowRoute = MusicFlowRoute.fromRoute(MusicCoverFragment.this.getMediaRouter().getSelectedRoute());
                            // pkgName is final so the dialog listener below can capture it; the
                            // launch then runs only after the dialog reports a selected route.
                            final String pkgName = service.getPackageName();
                            if (selectedMusicFlowRoute.isMusicFlow()) {
                                MusicCoverFragment.this.launchPackageWithBluetooth(pkgName);
                            } else {
                                RouteSelectDialog.newInstance().show(MusicCoverFragment.this.getActivity().getSupportFragmentManager(), new RouteSelectDialog.RouteSelectListener() {
                                    @Override
                                    public void onRouteSelected() {
                                        MusicCoverFragment.this.launchPackageWithBluetooth(pkgName);
                                    }
                                });
                            }
                        }
                    } else {
                        // Without speakers, or without any speaker lacking TX, a tap on any card
                        // shows the alert dialog instead of launching.
                        MusicCoverFragment.this.showAlertDialog();
                    }
                }

            }
        }
    }
}
