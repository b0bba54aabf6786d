/*
 * Loads a logged-in user's playlists and favourite ids from the Deezer batch endpoint into one
 * shared instance. initDeezerFavorite sends a batch of three playlist pages. In PLAYLIST mode,
 * onComplete splits the replies into loved-tracks and own playlists, and setPlaylist builds
 * mPlaylist with a separator entry. If favourites have not been fetched yet, setPlaylist switches
 * mRequestType to FAVORITE and sends a second batch of loved-track pages, albums and artists,
 * whose ids onComplete stores as FavoriteData. checkLibrary later searches those ids, and
 * onComplete chooses its parser from mRequestType, which each phase sets before sending.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import io.mikael.urlbuilder.UrlBuilder;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeezerFavoriteInfo implements Requestable {

    /**
     * Each request puts a JSON array of sub-requests into this endpoint's "methods" query
     * parameter.
     */
    private static final String BATCH_URL = "https://api.deezer.com/batch";
    /**
     * Page size per sub-request. Three pages at indexes 0, 400 and 800 cover up to 1200 playlists
     * or loved tracks, while albums and artists each get a single page of up to 400.
     */
    private static final int REQUEST_COUNT = 400;
    private DeezerFavoriteInfo(){}

    private static DeezerFavoriteInfo sInstance = new DeezerFavoriteInfo();

    /**
     * Set by initDeezerFavorite to the application context, and mPreferences with it.
     * initDeezerFavorite must run before any request builder reads the token or user id.
     */
    private Context mContext = null;
    private SharedPreferences mPreferences = null;
    /**
     * Tells onComplete how to parse the next reply. It is set to PLAYLIST before the playlist
     * batch and to FAVORITE before the favourites batch.
     */
    private RequestType mRequestType = RequestType.PLAYLIST;
    /**
     * Loved-tracks playlists. Only the first one is used to build track-page requests.
     */
    private List<DeezerPlaylist> mLovedList = new ArrayList<>();
    private List<DeezerPlaylist> mMyList = new ArrayList<>();
    /**
     * Flat list of favourite ids of every kind, filled by onComplete and searched by checkLibrary.
     */
    private ArrayList<FavoriteData> mFavoriteArrayList = new ArrayList<>();
    private ArrayList<DeezerPlaylist> mPlaylist = new ArrayList<>();
    /**
     * Index in mFavoriteArrayList of the last hit found by checkLibrary. A miss leaves it
     * unchanged.
     */
    private int mSelectedPosition = 0;
    /**
     * When true, setPlaylist sends no favourites batch.
     */
    private boolean mGotFavorite = false;
    /**
     * Positions in mPlaylist that hold the separator entry. setPlaylist adds at most one.
     */
    private TreeSet mSeparatorsSet = new TreeSet<>();

    /**
     * Builds one sub-request for "user/me/<type>" with the stored token, a start index and the
     * page size. For example, type "albums" with index 0 gives relative_url user/me/albums, index
     * 0 and nb_items 400. If no token is stored, org.json's put with a null value leaves no
     * access_token key. A JSONException is printed, and the partly filled object is still
     * returned.
     */
    private JSONObject getFavoriteItemRequest(String type, int index){
        JSONObject item = new JSONObject();
        try {
            item.put("request_method", "get");
            item.put("relative_url", "user/me/" + type);
            JSONObject sub = new JSONObject();
            sub.put("access_token", mPreferences.getString("deezer_token", null));
            sub.put("index", index);
            sub.put("nb_items", REQUEST_COUNT);
            item.put("params", sub);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Builds one page of tracks from the first loved-tracks playlist in mLovedList, so mLovedList
     * must not be empty when this is called.
     */
    private JSONObject getFavoritePlaylistRequest(int index){
        JSONObject item = new JSONObject();
        try {
            item.put("request_method", "get");
            // Unlike getFavoriteItemRequest, no access token is added to these params.
            item.put("relative_url", "playlist/" + mLovedList.get(0).getId() + "/tracks");
            JSONObject sub = new JSONObject();
            sub.put("index", index);
            sub.put("nb_items", REQUEST_COUNT);
            item.put("params", sub);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * onComplete reads the replies by position: 0 to 2 are track pages, 3 is albums and 4 is
     * artists. Without a loved-tracks playlist the track pages are left out and onComplete shifts
     * the positions. Reordering these lines breaks that parsing.
     */
    private JSONArray getFavoritesRequest(){
        JSONArray array = new JSONArray();
        // With a loved playlist the batch holds five sub-requests: tracks at 0, 400 and 800, then
        // albums and artists. Without one it holds only the last two.
        if(!mLovedList.isEmpty()){
            array.put(getFavoritePlaylistRequest(0));
            array.put(getFavoritePlaylistRequest(REQUEST_COUNT));
            array.put(getFavoritePlaylistRequest(REQUEST_COUNT*2));
        }
        array.put(getFavoriteItemRequest("albums", 0));
        array.put(getFavoriteItemRequest("artists", 0));
        return array;
    }

    public static DeezerFavoriteInfo getInstance() {
        if(sInstance == null){
            sInstance = new DeezerFavoriteInfo();
        }
        return sInstance;
    }

    /**
     * Asks for three pages of the user's playlists. onComplete parses every reply the same way, so
     * their order does not matter.
     */
    private JSONArray getPlaylistsRequest(){
        JSONArray array = new JSONArray();
        array.put(getFavoriteItemRequest("playlists", 0));
        array.put(getFavoriteItemRequest("playlists", REQUEST_COUNT));
        array.put(getFavoriteItemRequest("playlists", REQUEST_COUNT*2));
        return array;
    }

    /**
     * Sends a GET and hands a successful body to onComplete. On failure nothing changes, so after
     * a failed playlist batch mPlaylist stays empty and a later initDeezerFavorite sends it again.
     */
    private void passURL(String url){
        EmbeddedBaseFragment.sendHttpGetRequest(mContext, url, new EmbeddedBaseFragment.RequestListener(){

            @Override
            public void onFailed(int error) {

            }

            @Override
            public void onSuccess(String json) {
                DeezerFavoriteInfo.this.onComplete(json);
            }
        } );
    }

    /**
     * Loved-tracks playlists always go to mLovedList. Other playlists are kept only when the
     * creator id equals the stored user id, which defaults to 0.
     */
    private void playlistSearchComplete(List<DeezerPlaylist> playlists) {
        long userId = mPreferences.getLong("deezer_user_id", 0L);
        for (DeezerPlaylist playlist : playlists) {
            if (!playlist.getIsLovedTrack()) {
                // A non-loved playlist with a null creator throws here. onComplete catches and
                // prints the exception, so setPlaylist is skipped for that reply.
                if(playlist.getCreator().getId() == userId){
                    mMyList.add(playlist);
                }
            } else {
                mLovedList.add(playlist);
            }
        }
    }

    /**
     * Rebuilds mPlaylist as the loved playlists, then, if the user owns any, a separator with id
     * -1 and the my_library title, followed by the own playlists. For example, two loved and three
     * own playlists give positions 0–1 loved, 2 the separator (recorded in the separators set) and
     * 3–5 own.
     */
    private void setPlaylist(){
        mPlaylist.clear();
        sInstance.getSeparatorsSet().clear();
        mPlaylist.addAll(mLovedList);

        if(mMyList.size() > 0){
            DeezerPlaylist playlist = new DeezerPlaylist();
            playlist.setTitle(mContext.getResources().getString(R.string.my_library));
            playlist.setId(-1L);
            mPlaylist.add(playlist);
            sInstance.getSeparatorsSet().add(mPlaylist.size() - 1);
            mPlaylist.addAll(mMyList);
        }

        // Favourites are fetched only once. getFavoritesRequest reads mLovedList, which is
        // filled before this runs.
        if(!sInstance.getHasFavorite()){
            // Must be set before passURL so that the reply goes through the FAVORITE branch of
            // onComplete.
            mRequestType = RequestType.FAVORITE;

            String uri = UrlBuilder.fromString(BATCH_URL)
                    .encodeAs(Charset.forName("UTF-8"))
                    .addParameter("methods", getFavoritesRequest().toString())
                    .addParameter("output", "json").toString();

            passURL(uri);
        }

        // sInstance is this same instance, so mPlaylist is assigned to itself here.
        sInstance.setPlaylist(mPlaylist);
    }

    /**
     * Appends without checking for duplicates, so an id seen in two categories is stored twice.
     */
    public void addFavoriteData(FavoriteData data){
        mFavoriteArrayList.add(data);
    }

    /**
     * Searches linearly for the first entry with this id, of any kind, and on a hit stores its
     * index. For example, ids [5, 9, 9] searched for 9 return true with position 1.
     */
    public boolean checkLibrary(long id){
        boolean result = false;

        for(int i = 0; i < mFavoriteArrayList.size(); i++){
            if(mFavoriteArrayList.get(i).getId() == id){
                mSelectedPosition = i;
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Leaves mGotFavorite, mLovedList and mMyList untouched. If mGotFavorite was true, the next
     * setPlaylist sends no favourites batch, so mFavoriteArrayList stays empty until
     * setHasFavorite(false) is called.
     */
    public void clearPlaylist(){
        mPlaylist.clear();
        mFavoriteArrayList.clear();
        mSeparatorsSet.clear();
    }

    /**
     * Returns the live list, so a caller's changes affect checkLibrary.
     */
    public ArrayList<FavoriteData> getFavoriteArrayList(){
        return mFavoriteArrayList;
    }

    public boolean getHasFavorite(){
        return mGotFavorite;
    }

    public ArrayList<DeezerPlaylist> getPlaylist() {
        return mPlaylist;
    }

    public int getSelectedPosition(){
        return mSelectedPosition;
    }

    public TreeSet getSeparatorsSet(){
        return mSeparatorsSet;
    }

    /**
     * Always stores the context and preferences. It returns early unless the stored login flag is
     * true and mPlaylist is still empty, so calls after a successful load send nothing. Otherwise
     * it resets both playlist buckets and sends the playlist batch.
     */
    public void initDeezerFavorite(Context context){
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        boolean isLogIn = mPreferences.getBoolean("deezer_is_login", false);

        if(isLogIn == false){
            return;
        }

        if(!mPlaylist.isEmpty()){
            return;
        }

        mRequestType = RequestType.PLAYLIST;
        mMyList.clear();
        mLovedList.clear();

        String uri = UrlBuilder.fromString(BATCH_URL)
                .encodeAs(Charset.forName("UTF-8"))
                .addParameter("methods", getPlaylistsRequest().toString())
                .addParameter("output", "json").toString();

        passURL(uri);
    }

    @Override
    public void onComplete(String data) {
        if(mRequestType == RequestType.PLAYLIST){
            try {
                JSONObject json = new JSONObject(data);
                JSONArray results = json.getJSONArray("batch_result");

                if(results != null){
                    for(int i = 0 ; i < results.length(); i++){
                        JSONObject result = results.getJSONObject(i);

                        List<DeezerPlaylist> list = new OnlineListDataReader<>(DeezerPlaylist.class, "data").
                                readList(result.toString());

                        playlistSearchComplete(list);
                    }

                    setPlaylist();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if(mRequestType == RequestType.FAVORITE){
            try {
                JSONObject json = new JSONObject(data);
                JSONArray results = json.getJSONArray("batch_result");

                if(results != null){
                    for(int i = 0 ; i < results.length(); i++){
                        JSONObject result = results.getJSONObject(i);
                        // Without a loved playlist, reply 0 maps to 3 (albums) and reply 1 to 4
                        // (artists). With one, replies 0–2 are track pages.
                        int pos = mLovedList.isEmpty() ? i + 3 : i;

                        if(pos == 3){
                            List<DeezerAlbum> list = new OnlineListDataReader<>(DeezerAlbum.class, "data").
                                    readList(result.toString());

                            for (DeezerAlbum album : list) {
                                // The flags are ordered playlist, tracks you love, album, artist,
                                // and only album is set here.
                                sInstance.addFavoriteData(new FavoriteData(album.getId(), false, false, true, false));
                            }
                        } else if(pos == 4){
                            List<DeezerArtist> list = new OnlineListDataReader<>(DeezerArtist.class, "data").
                                    readList(result.toString());

                            for(DeezerArtist artist : list){
                                sInstance.addFavoriteData(new FavoriteData(artist.getId(), false, false, false, true));
                            }
                        } else if(pos >= 0 && pos < 3){
                            List<DeezerTrackItem> list = new OnlineListDataReader<>(DeezerTrackItem.class, "data").
                                    readList(result.toString());

                            for(DeezerTrackItem track : list){
                                sInstance.addFavoriteData(new FavoriteData(track.getId(), false, true, false, false));
                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Runs even when parsing threw, so setPlaylist does not request favourites again.
            sInstance.setHasFavorite(true);
        }
    }

    public void setHasFavorite(boolean value){
        mGotFavorite = value;
    }

    /**
     * Replaces the list reference, so getPlaylist, clearPlaylist and the private setPlaylist all
     * work on the caller's list from then on.
     */
    public void setPlaylist(ArrayList<DeezerPlaylist> list){
        mPlaylist = list;
    }

    /**
     * In onComplete each entry has exactly one kind flag set, and the playlist flag is always
     * passed as false.
     */
    public static class  FavoriteData{
        private long mID = 0;
        private boolean mIsPlaylist = false;
        private boolean mIsTracksYouLove = false;
        private boolean mIsFavoriteAlbum = false;
        private boolean mIsFavoriteArtist = false;

        public FavoriteData(long id, boolean playlist, boolean youLove, boolean album, boolean artist){
            mID = id;
            mIsPlaylist = playlist;
            mIsTracksYouLove = youLove;
            mIsFavoriteAlbum = album;
            mIsFavoriteArtist = artist;
        }

        public long getId(){
            return mID;
        }

        public boolean getIsFavoriteAlbum(){
            return mIsFavoriteAlbum;
        }

        public boolean getIsFavoriteArtist(){
            return mIsFavoriteArtist;
        }

        public boolean getIsPlaylist(){
            return mIsPlaylist;
        }

        public boolean getIsTracksYouLove(){
            return mIsTracksYouLove;
        }

        public void setId(long id){
            mID = id;
        }

        public void setIsFavoriteAlbum(boolean value){
            mIsFavoriteAlbum = value;
        }

        public void setIsFavoriteArtist(boolean value){
            mIsFavoriteArtist = value;
        }

        public void setIsPlaylist(boolean value){
            mIsPlaylist = value;
        }

        public void setIsTracksYouLove(boolean value){
            mIsTracksYouLove = value;
        }
    }

    private enum RequestType{
        PLAYLIST,
        FAVORITE
    }
}
