/*
 * Browses the TuneIn radio directory, shows its entries in a list with section headers, and plays
 * a chosen station on the selected speaker. Each request goes out through passURL, and onComplete
 * reads the returned text according to the mCategory and mType set beforehand: link lists are
 * flattened into mListData, audio lookups give a stream URL or a playlist file to fetch, and
 * favorite calls give a status. Work that follows a response is posted to mHandler as numbered
 * messages. mDepth and mPreviousURLMap record the forward steps so that the back key can reload
 * the list before, and failure paths undo the depth and type changes made before the request.
 */
package com.lge.media.musicflow.onlineservice.embedded.tunein;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.library.item.BasicItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.tunein.items.TuneInAudio;
import com.lge.media.musicflow.onlineservice.embedded.tunein.items.TuneInChildrenItem;
import com.lge.media.musicflow.onlineservice.embedded.tunein.items.TuneInParentItem;
import com.lge.media.musicflow.playback.GroupRouteDialog;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import com.squareup.picasso.Picasso;
import io.mikael.urlbuilder.UrlBuilder;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TuneInFragment extends EmbeddedBaseFragment {

    /**
     * Preference key for this install's serial, which onCreate generates when it is empty and
     * sends with the root, search and preset requests.
     */
    public final String KEY_TUNEIN_SERIAL = "tunein_serial";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String PARTNER_ID = "YOUR_TUNEIN_PARTNER_ID";

    /**
     * Argument key for the query text that a TYPE_SEARCH instance sends to the search endpoint.
     */
    public static final String TAG_SEARCH_TEXT = "search_text";
    public static final String TUNEIN_IS_LOGIN = "tuneinIsLogin";

    /**
     * Argument key whose value onCreate compares with TYPE_NORMAL (open the browse root) or
     * TYPE_SEARCH (run a search).
     */
    public static final String TAG_TYPE = "type";

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SEARCH = 1;

    /**
     * Argument key for the flag that onCreate copies into mFromSearch.
     */
    private static final String KEY_FROM_SEARCH = "from_search";

    /**
     * Endpoint for the directory root; onCreate adds partnerId, serial, locale and render=json to
     * it.
     */
    private static final String FIRST_PAGE_URL = "http://opml.radiotime.com/Browse.ashx";
    private static final String SEARCH_URL = "http://opml.radiotime.com/Search.ashx";
    /**
     * Endpoint for adding and removing favorites, called from the overflow menu with c=add or
     * c=remove.
     */
    private static final String FAVORITE_URL = "http://opml.radiotime.com/Preset.ashx";

    /**
     * Compared with an item's type field to tell a playable entry from a link to another list.
     */
    private final String AUDIO = "audio";
    private final String LINK = "link";

    /**
     * Rows in display order, holding both TuneInParentItem and TuneInChildrenItem objects, so an
     * adapter position is also an index into this list.
     */
    private ArrayList<Object> mListData = new ArrayList<>();

    /**
     * Handler codes for failures, set above the codes 0 to 3 used for normal handler work.
     */
    public static final int TIME_OUT = 100;
    public static final int PARSING_ERROR = 101;

    /**
     * Suffixes that mark a stream URL as a playlist file, which has to be fetched and parsed
     * before there is anything to play.
     */
    private static final String M3U = "m3u";
    private static final String PLS = "pls";
    private static final String ASX = "asx";
    private static final String ASF = "asf";

    private List<TuneInAudio> mAudioData = new ArrayList<>();
    /**
     * Maps a depth to the list URL to reload when the back key is pressed at that depth.
     */
    private SparseArray mPreviousURLMap = new SparseArray<>();

    /**
     * mLinkURL is the list currently shown, and mPreviousURL is the list shown before the last
     * forward step.
     */
    private String mLinkURL = null;
    private String mPreviousURL = null;

    /**
     * mListData positions of section headers, which getItemViewType reports as separators.
     */
    private TreeSet mSeparatorsSet = new TreeSet<>();

    /**
     * Decides how onComplete reads the next response. mPreviousType keeps the type from before a
     * click so that a failed request can restore it.
     */
    private Category mCategory = Category.BROWSE;
    private Type mType = Type.LINK;
    private Type mPreviousType = Type.LINK;

    /**
     * BROWSE covers list pages and audio lookups, FAVORITE covers preset add and remove calls, and
     * REDIRECT covers the text of a playlist file.
     */
    private enum Category {
        BROWSE, FAVORITE, REDIRECT
    }

    private enum Type {
        LINK, AUDIO
    }

    /**
     * Name and logo of the audio entry last clicked, later used for the now-playing view and the
     * playlist sent to the speaker.
     */
    private String mTitle = null;
    private String mLogoURL = null;

    /**
     * Set by setBackKeyEvent, so that onComplete and the failure paths treat the pending list
     * request as a back step rather than a forward one.
     */
    private boolean mIsBackKeyPressed = false;
    /**
     * True after entering the list whose key is "presets", so that toggling a favorite there
     * reloads the list.
     */
    private boolean mIsFavorite = false;

    /**
     * Adapter position of the row whose overflow menu was opened last. The menu's actions read the
     * item at this position.
     */
    private int mSelectedPosition = 0;
    /**
     * Starts at 1 for the first list, goes up by one on each link click and down by one on each
     * back step.
     */
    private int mDepth = 0;
    /**
     * Depth at the moment of the last back press; onComplete removes that depth's map entry once
     * the back request succeeds.
     */
    private int mBackDepth = 0;

    private boolean mFromSearch = false;
    private String mStreamingURL = null;

    /**
     * Message codes: 1 plays the stream URL in obj, 2 reflects a successful favorite change, 3
     * fetches the playlist file at index arg1 of obj, and TIME_OUT and PARSING_ERROR roll back
     * state. The no-argument Handler is bound to the looper of the thread that creates the
     * fragment.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    break;

                // The stream URL is kept in mStreamingURL because the later playlist step and
                // onRouteSelected both send it after this message has been handled.
                case 1:
                    mStreamingURL = (String) msg.obj;

                    InetSocketAddress selectedSocketAddress = getSelectedRouteSocketAddress();
                    if (selectedSocketAddress != null) {
                        // A successful play response reaches updateData, which then sends the
                        // playlist entry for the same address.
                        writeToSocket(selectedSocketAddress, new ContentsProviderPlayRequest(0, mStreamingURL, 0, 0));
                    } else {
                        // no speaker selected yet: ask the user to pick one first
                        mIsSendToSpeakerDialogExecuted = true;
                        // The flag tells onRouteSelected to send mStreamingURL once the user picks
                        // a speaker in this dialog.
                        GroupRouteDialog.newInstance(1).show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
                    }
                    // Returns instead of breaking, because the list contents did not change and no
                    // refresh is needed.
                    return;

                // The server accepted the change, so the local is_preset flag of the row at
                // mSelectedPosition is flipped to match, and the next menu offers the opposite
                // action.
                case 2:
                    if (mListData.get(mSelectedPosition) instanceof TuneInParentItem) {
                        TuneInParentItem parentItem = (TuneInParentItem) mListData.get(mSelectedPosition);
                        parentItem.is_preset = !parentItem.is_preset;

                        showToast(parentItem.is_preset);

                    } else {
                        TuneInChildrenItem childrenItem = (TuneInChildrenItem) mListData.get(mSelectedPosition);
                        childrenItem.is_preset = !childrenItem.is_preset;

                        showToast(childrenItem.is_preset);
                    }

                    // Inside the favorites list the list itself is reloaded, so that an entry
                    // removed from favorites disappears.
                    if (mIsFavorite) {
                        mType = Type.LINK;
                        mCategory = Category.BROWSE;
                        mListData.clear();
                        passURL(makeURL(mLinkURL));
                    }

                    break;

                // At depth 1 there is no step to undo. A failed list request reverses the depth
                // change made before it: a click that raised depth 2 to 3 returns to 2, and a back
                // step that lowered 3 to 2 returns to 3. Any other failure shows a playback error
                // toast.
                case TIME_OUT:
                case PARSING_ERROR:
                    if (mDepth == 1) {
                        mIsBackKeyPressed = false;
                        return;
                    }
                    if (mType == Type.LINK && mCategory == Category.BROWSE) {
                        if (mIsBackKeyPressed) {
                            mDepth++;
                        } else {
                            mDepth--;
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.cp_playback_error, Toast.LENGTH_SHORT).show();
                    }
                    // Puts back the type from before the failed request, so that the next response
                    // is read as the kind of page still shown.
                    mType = mPreviousType;

                    mIsBackKeyPressed = false;
                    return;

                // The playlist file URL is passed as is, without makeURL, because the response is
                // raw playlist text parsed in the REDIRECT branch of onComplete.
                case 3:
                    @SuppressWarnings("unchecked") List<TuneInAudio> data = (List<TuneInAudio>) msg.obj;
                    int position = msg.arg1;

                    mCategory = Category.REDIRECT;
                    passURL(data.get(position).url);
                    return;

                default:
                    return;
            }
            // Reached only by codes 0 and 2, after the favorite flag has changed in the list.
            mRecyclerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads an audio lookup, deciding only from its first entry. A null list posts TIME_OUT, and
     * an empty list does nothing. If the entry has a playlist type, or its URL ends in pls, asx,
     * m3u or asf (in any case, so a URL ending in .PLS counts), code 3 fetches the file. Otherwise
     * code 1 plays the URL directly.
     */
    private void audioSearchComplete(List<TuneInAudio> data) {
        if (data == null) {
            Message msg = mHandler.obtainMessage(TIME_OUT);
            mHandler.sendMessage(msg);
            return;
        }

        if (data.size() == 0) {
            return;
        }

        Message msg;
        String type = data.get(0).playlist_type;

        if (TextUtils.isEmpty(type)) {
            String url = data.get(0).url;

            if (TextUtils.isEmpty(url)) {
                return;
            }

            String lowerCaseUrl = url.toLowerCase();

            if (lowerCaseUrl.endsWith(PLS) || lowerCaseUrl.endsWith(ASX) || lowerCaseUrl.endsWith(M3U) || lowerCaseUrl.endsWith(ASF)) {
                msg = mHandler.obtainMessage(3);
                msg.obj = data;
                msg.arg1 = 0;
            } else {
                msg = mHandler.obtainMessage(1);
                msg.obj = data.get(0).url;
            }

        } else {
            msg = mHandler.obtainMessage(3);
            msg.obj = data;
            msg.arg1 = 0;
        }

        mHandler.sendMessage(msg);
    }

    /**
     * Flattens a list response into mListData and refreshes the view. Entries keyed "settings" or
     * "recent" are dropped. An entry without a URL becomes a separator followed by its children,
     * so a header with two children fills positions 0 (separator), 1 and 2.
     */
    private void categorySearchComplete(List<TuneInParentItem> data) {
        if (data == null) {
            Message msg = mHandler.obtainMessage(TIME_OUT);
            mHandler.sendMessage(msg);
            return;
        }

        // Both structures are rebuilt together, because the separator positions are only valid for
        // the list they were computed from.
        mListData.clear();
        mSeparatorsSet.clear();

        for (int i = 0; i <= data.size() - 1; i++) {
            if (data.get(i).key != null && (data.get(i).key.equals("settings") || data.get(i).key.equals("recent"))) continue;

            // an entry without URL is a section header followed by its children
            if (data.get(i).URL == null) {
                mListData.add(data.get(i));
                mSeparatorsSet.add(mListData.size() - 1);

                // A header's children are added as normal rows directly after it; they are never
                // marked as separators.
                if (data.get(i).children.size() != 0) {
                    for (int index = 0; index < data.get(i).children.size(); index++) {
                        mListData.add(data.get(i).children.get(index));
                    }
                }

            } else {
                mListData.add(data.get(i));
            }
        }

        // The refresh is posted to the UI thread, where adapter notifications must run, and is
        // skipped when the activity reference is gone.
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Parses ASX XML and returns the value of the first attribute of each ref element, or of REF
     * elements when there are no lowercase ones. Any failure posts PARSING_ERROR and returns null,
     * which onComplete treats as nothing to play.
     */
    private ArrayList<String> executeParser(InputSource inputSource) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Turns off external entities, so that parsing the response does not load or
                // expand content from outside the document.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser implementation supports these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(inputSource);

            // Merges adjacent text nodes before the elements are searched.
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("ref");

            if (nodeList.getLength() == 0) {
                nodeList = doc.getElementsByTagName("REF");
            }

            ArrayList<String> refUrls = new ArrayList<>();

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);

                NamedNodeMap namedNodeMap = node.getAttributes();
                refUrls.add(namedNodeMap.item(0).getNodeValue());
            }

            return refUrls;
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandler.obtainMessage(PARSING_ERROR);
            mHandler.sendMessage(msg);
            return null;
        }
    }

    /**
     * Binds a row's title and art, hides subtitle and duration, and decides whether the overflow
     * menu appears. The menu is shown only for rows with an image that are audio entries other
     * than topics, or whose item is "show"; other rows hide it.
     */
    private void fillItemViewHolder(ItemViewHolder holder, String text, String image, String type, String item) {
        holder.title.setText(text);
        holder.subtitle.setVisibility(View.GONE);
        holder.duration.setVisibility(View.GONE);

        loadCoverArt(getActivity().getApplicationContext(), holder.cover, image);

        if (image != null) {
            if (type.equals(AUDIO)) {
                // An audio topic returns here without changing the overflow button at all.
                if (item != null && item.equals("topic")) {
                    return;
                }
                setPopupWindow(holder);
                return;
            }
            if (item != null && item.equals("show")) {
                setPopupWindow(holder);
                return;
            }
        }

        holder.overflowButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds a directory URL with the device language as locale, keeps any filter value after
     * it, and adds render=json. For "X?id=a&locale=de&filter=s" the filter is "s" (the 8
     * characters of "&filter=" are skipped) and the base is "X?id=a", giving
     * "X?id=a&locale=en&filter=s&render=json" on an English device. Cutting at &locale also drops
     * anything that followed the old locale.
     */
    private String makeURL(String url) {
        String filter = null;
        String urlWithFilter = null;

        if (url.contains("&filter")) {
            filter = url.substring(url.indexOf("&filter") + 8, url.length());
        }

        if (url.contains("&locale")) {
            urlWithFilter = url.substring(0, url.indexOf("&locale"));
        } else {
            urlWithFilter = url;
        }

        StringBuilder builder = new StringBuilder(urlWithFilter);
        builder.append("&locale=");
        builder.append(Locale.getDefault().getLanguage());

        if (filter != null) {
            builder.append("&filter=");
            builder.append(filter);
        }

        builder.append("&render=json");

        return builder.toString();
    }

    /**
     * Stores the search text, start type and from-search flag as arguments, which onCreate reads
     * back.
     */
    public static TuneInFragment newInstance(String searchText, int type, boolean fromSearch) {
        TuneInFragment fragment = new TuneInFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAG_SEARCH_TEXT, searchText);
        bundle.putInt(TAG_TYPE, type);
        bundle.putBoolean(KEY_FROM_SEARCH, fromSearch);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * On the UI thread, shows the now-playing pane for mTitle and mLogoURL and sends a one-entry
     * playlist with mStreamingURL to the given speaker. A missing logo is parsed as an empty Uri.
     */
    private void sendPlaylist(final InetSocketAddress socketAddress) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BasicItem basicItem = new BasicItem(mTitle, "", Uri.parse(mLogoURL != null ? mLogoURL : ""), "", 0L, null);

                    mActivityReference.get().setCPView(basicItem, true);
                    mActivityReference.get().showSlidingUpPane();

                    ArrayList<OnlinePlaylist> playList = new ArrayList<>();
                    playList.add(new OnlinePlaylist(mTitle, "", mStreamingURL, mLogoURL, true, 0));

                    writeToSocket(socketAddress, new ContentsProviderAddPlayListRequest(playList));
                }
            });
        }
    }

    /**
     * Shows a dismissable playback error dialog on the UI thread; its OK button only closes it.
     */
    private void showFailDialog() {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivityReference.get());
                    alertBuilder.setMessage(getString(R.string.cp_playback_error))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            });
        }
    }

    private void showToast(boolean isPreset) {
        if (isPreset) {
            Toast.makeText(getContext(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses a shared menu resource and hides every action except one favorite action: remove when
     * the selected row is already a preset, add when it is not. Choosing it sets mCategory to
     * FAVORITE and sends the preset URL with the row's guide_id and the stored serial, so
     * onComplete reads the response as a status object.
     */
    public void createPopupWindow(Context context, View anchor) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.ab_deezer, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                mCategory = Category.FAVORITE;

                String id;

                // Rows are either parent or children items, and both carry a guide_id, which
                // identifies the station on the preset endpoint.
                if (mListData.get(mSelectedPosition) instanceof TuneInParentItem) {
                    id = ((TuneInParentItem) mListData.get(mSelectedPosition)).guide_id;
                } else {
                    id = ((TuneInChildrenItem) mListData.get(mSelectedPosition)).guide_id;
                }

                UrlBuilder urlBuilder = UrlBuilder.fromString(FAVORITE_URL)
                        .addParameter("id", id)
                        .addParameter("partnerId", PARTNER_ID)
                        .addParameter("serial", mPreferences.getString(KEY_TUNEIN_SERIAL, null))
                        .addParameter("render", "json");

                switch (item.getItemId()) {
                    case R.id.add_to_favorite:
                        passURL(urlBuilder.addParameter("c", "add").toString());
                        return true;

                    case R.id.remove_from_favorite:
                        passURL(urlBuilder.addParameter("c", "remove").toString());
                        return true;
                }
                return false;
            }
        });

        boolean isPreset;
        if (mListData.get(mSelectedPosition) instanceof TuneInParentItem) {
            isPreset = ((TuneInParentItem) mListData.get(mSelectedPosition)).is_preset;
        } else {
            isPreset = ((TuneInChildrenItem) mListData.get(mSelectedPosition)).is_preset;
        }

        if (isPreset) {
            popupMenu.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
        }

        popupMenu.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
        popupMenu.getMenu().findItem(R.id.artist_page).setVisible(false);
        popupMenu.getMenu().findItem(R.id.album_page).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.play_next).setVisible(false);
        popupMenu.getMenu().findItem(R.id.play).setVisible(false);

        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    /**
     * Header positions recorded by categorySearchComplete are drawn as separators; all other
     * positions are normal rows.
     */
    @Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tunein);
    }

    /**
     * An empty URL shows the built-in radio icon. Otherwise the image is loaded with the default
     * album art as placeholder and as fallback when loading fails.
     */
    @Override
    protected void loadCoverArt(Context context, ImageView view, String url) {
        boolean empty = TextUtils.isEmpty(url);
        Picasso imageLoader = Picasso.with(context);
        (empty ? imageLoader.load(R.drawable.global_radio_list_normal)
                : imageLoader.load(url).placeholder(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default)).into(view);
    }

    /**
     * Parent items can be either separators or rows, so the holder's view type decides. Children
     * items are always bound as normal rows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mListData.get(position) instanceof TuneInParentItem) {
            TuneInParentItem parentItem = (TuneInParentItem) mListData.get(position);

            if (holder.getItemViewType() == VIEW_TYPE_SEPARATOR) {
                ((CategoryViewHolder) holder).category.setText(parentItem.text);
            } else {
                fillItemViewHolder((ItemViewHolder) holder, parentItem.text, parentItem.image, parentItem.type, parentItem.item);
            }

        } else {
            TuneInChildrenItem childrenItem = (TuneInChildrenItem) mListData.get(position);

            fillItemViewHolder((ItemViewHolder) holder, childrenItem.text, childrenItem.image, childrenItem.type, childrenItem.item);
        }
    }

    /**
     * Handles every response. A null result is ignored, and the "time_out" text is turned into a
     * TIME_OUT message. The rest is parsed according to mCategory and mType.
     */
    @Override
    public void onComplete(String result) {
        if (result == null) {
            return;
        }

        if (result.equals("time_out")) {
            Message msg = mHandler.obtainMessage(TIME_OUT);
            mHandler.sendMessage(msg);
            return;
        }

        if (mCategory == Category.BROWSE) {
            // An audio lookup keeps its parsed entries in mAudioData before passing them on. A
            // parse failure posts PARSING_ERROR, which restores the previous type.
            if (mType == Type.AUDIO) {
                try {
                    final OnlineListDataReader<TuneInAudio> reader = new OnlineListDataReader<>(TuneInAudio.class, "body");
                    mAudioData = reader.readList(result);

                    audioSearchComplete(mAudioData);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Message msg = mHandler.obtainMessage(PARSING_ERROR);
                    mHandler.sendMessage(msg);
                }
            } else if (mType == Type.LINK) {
                // On a forward step mDepth has already been raised by onItemClick, so the previous
                // list is stored under the new depth. Going from depth 1 to 2 stores the root URL
                // under 2, and a back press at depth 2 reloads it. Depth 1 itself has nothing
                // before it to store.
                if (!mIsBackKeyPressed) {
                    if (mDepth > 1) {
                        mPreviousURLMap.put(mDepth, mPreviousURL);
                    }
                } else {
                    // The entry for the depth being left is no longer needed. The list just loaded
                    // becomes mPreviousURL, so that the next forward step records it.
                    mPreviousURLMap.remove(mBackDepth);
                    mPreviousURL = mLinkURL;
                }
                try {
                    final OnlineListDataReader<TuneInParentItem> reader = new OnlineListDataReader<>(TuneInParentItem.class, "body");
                    List<TuneInParentItem> data = reader.readList(result);

                    categorySearchComplete(data);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Message msg = mHandler.obtainMessage(PARSING_ERROR);
                    mHandler.sendMessage(msg);
                }
            }

            // Cleared after every browse response, so that the next request counts as a forward
            // step unless setBackKeyEvent sets the flag again.
            mIsBackKeyPressed = false;
        } else if (mCategory == Category.FAVORITE) {
            try {
                JSONObject responseJSONObject = new JSONObject(result);

                JSONObject headJSONObject = new JSONObject(responseJSONObject.getString("head"));

                String status = headJSONObject.getString("status");

                if (Integer.parseInt(status) == 200) {
                    Message msg = mHandler.obtainMessage(2);
                    mHandler.sendMessage(msg);
                } else {
                    Integer.parseInt(status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Code -1 matches no handler case, so a malformed favorite response changes
                // nothing.
                Message msg = mHandler.obtainMessage(-1);
                mHandler.sendMessage(msg);
            }

        } else if (mCategory == Category.REDIRECT) {
            ArrayList<String> parsingList = new ArrayList<>();
            Message msg;

            if (result.contains("[playlist]")) {
                // PLS: strip the "FileN=" prefix
                int entryOffset = 6;

                String lines[] = result.split("\r?\n");
                for (int index = 0; index < lines.length; index++) {
                    if (lines[index].startsWith("File")) {
                        if (parsingList.size() >= 99) {
                            entryOffset = 8;
                        } else if (parsingList.size() >= 9) {
                            entryOffset = 7;
                        }

                        parsingList.add(lines[index].substring(entryOffset));
                    }
                }
            } else if (result.contains("[Reference]")) {
                // ASX reference file: strip the "RefN=" prefix
                int entryOffset = 5;
                String lines[] = result.split("\r?\n");

                for (int index = 0; index < lines.length; index++) {
                    if (lines[index].startsWith("Ref")) {
                        if (parsingList.size() >= 99) {
                            entryOffset = 7;
                        } else if (parsingList.size() >= 9) {
                            entryOffset = 6;
                        }

                        parsingList.add(lines[index].substring(entryOffset));
                    }
                }
            } else if (result.contains("<asx") || result.contains("<ASX") || result.contains("<Asx")) {
                parsingList = executeParser(new InputSource(new StringReader(result)));
            } else {
                // M3U: every non-empty line that is not a comment is a stream URL
                result = result.replaceAll("\r", "");

                String lines[] = result.split("\n");

                for (int index = 0; index < lines.length; index++) {
                    if (!TextUtils.isEmpty(lines[index])) {
                        if (!lines[index].startsWith("#")) {
                            parsingList.add(lines[index]);
                        }
                    }
                }
            }

            // Null comes from executeParser after it has already posted PARSING_ERROR. An empty
            // result leaves the screen unchanged.
            if (parsingList == null || parsingList.size() == 0) {
                return;
            }

            msg = mHandler.obtainMessage(1);
            msg.obj = parsingList.get(0);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Makes sure a serial exists: a new one is a random UUID with its dashes removed (32 hex
     * digits) and is saved for later runs. Then it loads the browse root, with locale and
     * render=json added by makeURL, or the search endpoint with render=json and no locale. The
     * depth is set to 1 for the first list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String serial = mPreferences.getString(KEY_TUNEIN_SERIAL, null);

        if (TextUtils.isEmpty(serial)) {
            serial = UUID.randomUUID().toString().replace("-", "");

            mPreferences.edit().putString(KEY_TUNEIN_SERIAL, serial).apply();
        }

        mFromSearch = getArguments().getBoolean(KEY_FROM_SEARCH);
        int type = getArguments().getInt(TAG_TYPE);

        if (type == TYPE_NORMAL) {
            mLinkURL = FIRST_PAGE_URL;

            UrlBuilder urlBuilder = UrlBuilder.fromString(mLinkURL)
                    .addParameter("partnerId", PARTNER_ID)
                    .addParameter("serial", serial);

            mLinkURL = makeURL(urlBuilder.toString());

        } else if (type == TYPE_SEARCH) {
            mLinkURL = SEARCH_URL;

            UrlBuilder urlBuilder = UrlBuilder.fromString(mLinkURL)
                    .addParameter("query", getArguments().getString(TAG_SEARCH_TEXT))
                    .addParameter("partnerId", PARTNER_ID)
                    .addParameter("serial", serial)
                    .addParameter("render", "json");

            mLinkURL = urlBuilder.toString();
        }

        passURL(mLinkURL);

        mDepth = 1;
    }

    /**
     * Applies the same rollback as the TIME_OUT handler case, but directly in this call instead of
     * through a message.
     */
    @Override
    public void onError(int error) {
        if (mDepth == 1) {
            mIsBackKeyPressed = false;
            return;
        }
        if (mType == Type.LINK && mCategory == Category.BROWSE) {
            mDepth = mIsBackKeyPressed ? mDepth + 1 : mDepth - 1;
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.cp_playback_error, Toast.LENGTH_SHORT).show();
        }
        mType = mPreviousType;

        mIsBackKeyPressed = false;
    }

    /**
     * Starts a browse request for the clicked row. Header rows without a URL are ignored. A link
     * saves the current list as mPreviousURL, makes the new URL current and raises mDepth. An
     * audio entry keeps its title and logo for playback. The old type is saved so that a failure
     * can restore it.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
        mCategory = Category.BROWSE;

        String url;
        if (mListData.get(position) instanceof TuneInParentItem) {
            TuneInParentItem parentItem = (TuneInParentItem) mListData.get(position);
            if (parentItem.URL == null) {
                return;
            }

            mPreviousType = mType;
            if (parentItem.type.equals(LINK)) {
                mPreviousURL = mLinkURL;

                mLinkURL = parentItem.URL;
                mType = Type.LINK;
                mDepth++;

                // mIsFavorite changes only when the link has a key, so a keyless link keeps the
                // value set by the last keyed link.
                if (parentItem.key != null) {
                    if ("presets".equals(parentItem.key)) {
                        mIsFavorite = true;
                    } else {
                        mIsFavorite = false;
                    }
                }

            } else if (parentItem.type.equals(AUDIO)) {
                mType = Type.AUDIO;

                mTitle = parentItem.text;
                mLogoURL = parentItem.image;
            }

            url = parentItem.URL;
        } else {
            if (!(mListData.get(position) instanceof TuneInChildrenItem)) {
                return;
            }

            TuneInChildrenItem childrenItem = (TuneInChildrenItem) mListData.get(position);
            mPreviousType = mType;

            if (childrenItem.type.equals(LINK)) {
                mPreviousURL = mLinkURL;
                mLinkURL = childrenItem.URL;

                mType = Type.LINK;
                mDepth++;
            } else if (childrenItem.type.equals(AUDIO)) {
                mType = Type.AUDIO;

                mTitle = childrenItem.text;
                mLogoURL = childrenItem.image;
            }

            url = childrenItem.URL;
        }

        // Every clicked URL gets the device locale and JSON rendering before it is requested.
        passURL(makeURL(url));
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getTitle());
    }

    /**
     * Sends the stored stream only when the speaker dialog was opened by handler code 1. The flag
     * is cleared after any selection, so later route changes do not start playback.
     */
    @Override
    public void onRouteSelected(MusicFlowRoute route) {
        if (mIsSendToSpeakerDialogExecuted) {
            InetSocketAddress selectedSocketAddress = getSelectedRouteSocketAddress();

            if (selectedSocketAddress != null) {
                writeToSocket(selectedSocketAddress, new ContentsProviderPlayRequest(0, mStreamingURL, 0, 0));
            }
        }
        mIsSendToSpeakerDialogExecuted = false;
    }

    /**
     * The route listener is registered only between onStart and onStop, so route selections made
     * while the fragment is stopped are not received.
     */
    @Override
    public void onStart() {
        super.onStart();
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaRouteService.removeRouteListener(this);
    }

    /**
     * Handles a back press and returns the new depth. At depth 2 or more it reloads the URL stored
     * for the current depth and lowers the depth, so depth 3 loads the map entry for 3 and returns
     * 2. If nothing is stored, the depth is returned unchanged. At depth 1 the history is cleared
     * and the result drops to 0.
     */
    public int setBackKeyEvent(boolean isBackKeyPressed) {
        mType = Type.LINK;
        mCategory = Category.BROWSE;

        if (mDepth >= 2) {
            mIsBackKeyPressed = true;
            mLinkURL = (String) mPreviousURLMap.get(mDepth);
            mBackDepth = mDepth;

            if (mLinkURL == null) {
                return mDepth;
            }

            passURL(makeURL(mLinkURL));
            --mDepth;
            return mDepth;
        } else {
            mPreviousURLMap.clear();
            --mDepth;
            return mDepth;
        }
    }

    /**
     * Shows the row's overflow button and labels it with the row title for accessibility. The
     * adapter position is stored as the tag at bind time; a click reads it back into
     * mSelectedPosition before the menu is built.
     */
    public void setPopupWindow(ItemViewHolder holder) {
        holder.overflowButton.setVisibility(View.VISIBLE);
        holder.overflowButton.setContentDescription(getString(R.string.label_option, holder.title.getText()));
        holder.overflowButton.setTag(holder.getAdapterPosition());
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedPosition = Integer.parseInt(v.getTag().toString());
                createPopupWindow(getActivity(), v);
            }
        });
    }

    /**
     * Reacts only to play responses: success sends the playlist entry to the same speaker address,
     * failure shows the error dialog.
     */
    @Override
    public void updateData(MultiroomResponse<?> model, InetSocketAddress socketAddress) {
        if (model instanceof ContentsProviderPlayResponse) {
            if (model.isResultOk()) {
                sendPlaylist(socketAddress);
            } else {
                showFailDialog();
            }
        }
    }

}
