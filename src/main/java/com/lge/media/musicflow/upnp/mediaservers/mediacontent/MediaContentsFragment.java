/*
 * Browses one UPnP media server's content directory folder by folder, listing each folder's
 * subfolders and audio tracks. Folders are MediaNode objects that form a tree from a root built
 * here with id "0". loadChildren fetches a node's children once, with a ContentDirectory Browse on
 * a background thread, and keeps them in the node. populateAdapter turns them into a MatrixCursor
 * that is swapped into the TrackCursorAdapter on the main thread. currentNode is shared by the UI
 * and browse threads, while pathStack and currentPath keep the action-bar path in step with each
 * descent and ascent.
 */
package com.lge.media.musicflow.upnp.mediaservers.mediacontent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.LocalTrackItem;
import com.lge.media.musicflow.route.MultiroomRemotePlayService;
import com.lge.media.musicflow.upnp.DiscoveredDevice;
import com.lge.media.musicflow.upnp.MediaNode;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

@CursorMediaFragment.NoAutoLoad
public class MediaContentsFragment extends CursorMediaFragment implements Converter<Cursor, AudioItem>, ItemsProvider {
    public static final String TAG = "a";
    /**
     * The folder being shown or loaded; it is set before each browse so that a reply for any other
     * node can be recognised and dropped.
     */
    private MediaNode currentNode;
    private String serverName = null;
    private String serverUdn = null;
    /**
     * Joins the non-empty pathStack entries and is shown under the server name in the action bar,
     * for example "/Music/Rock".
     */
    private String currentPath = "";
    /**
     * Set when a folder tap starts a load and cleared only by populateAdapter's main-thread step,
     * so further folder taps are ignored until then.
     */
    private boolean loading = false;
    /**
     * True when the last listing built at least one track row; onCreateOptionsMenu hides the
     * select action otherwise.
     */
    private boolean hasMedia = false;
    /**
     * Holds one entry for each folder entered: "/title", or "" for an untitled folder, so popPath
     * removes exactly one entry for each level left.
     */
    private Stack<String> pathStack = new Stack<>();
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // The "networkInfo" extra describes the network whose state changed; only a Wi-Fi
                // disconnect closes the activity, and only while the fragment is attached.
                NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.DISCONNECTED && MediaContentsFragment.this.getActivity() != null) {
                    MediaContentsFragment.this.getActivity().finish();
                }
            }
        }
    };
    private BroadcastReceiver serverChangedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the browser only when the status extra is 0 and the udn matches this server;
            // a missing status reads as -1 and is ignored, as is any other server's udn.
            if ("com.lge.media.musicflow.upnp.media_server_changed".equals(intent.getAction()) && intent.getIntExtra("status", -1) == 0 && !TextUtils.isEmpty(MediaContentsFragment.this.serverUdn) && MediaContentsFragment.this.serverUdn.equals(intent.getStringExtra("udn")) && MediaContentsFragment.this.getActivity() != null) {
                MediaContentsFragment.this.getActivity().finish();
            }
        }
    };

    /**
     * The argument keys match those read back in onCreate.
     */
    public static MediaContentsFragment newInstance(String udn, String server) {
        MediaContentsFragment mediaContentsFragment = new MediaContentsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("udn", udn);
        bundle.putString("server", server);
        mediaContentsFragment.setArguments(bundle);
        return mediaContentsFragment;
    }

    /**
     * Shows mediaNode's children, fetching them from the server the first time. currentNode is set
     * before any check, so later folder taps and navigateUp index into this node, and the browse
     * thread can drop a reply once another node has been chosen. If the server has left the
     * service's map or the UPnP service is gone, the activity is finished.
     */
    private void loadChildren(final MediaNode mediaNode) {
        // Without a udn from the arguments nothing is loaded and the list stays empty.
        if (this.serverUdn == null) {
            return;
        }
        final AndroidUpnpService androidUpnpService = MultiroomRemotePlayService.getUpnpService();
        // UDN.valueOf turns the stored string back into the map's key type.
        final DiscoveredDevice deviceItem = MultiroomRemotePlayService.getMediaServers().get(UDN.valueOf(this.serverUdn));
        this.currentNode = mediaNode;
        if (deviceItem != null && androidUpnpService != null) {
            // A null child list means this node has never been fetched; once fetched, its children
            // are reused whenever the user returns to it.
            if (mediaNode.getChildren() == null) {
                this.setProgressBarVisibility(true);
                // Browse the content directory off the main thread
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        // Asks the server's ContentDirectory service for the direct children of
                        // this node's container id, which is "0" for the root.
                        Browse browse = new Browse(deviceItem.getDevice().findService(new UDAServiceId("ContentDirectory")), mediaNode.getContainer().getId(), BrowseFlag.DIRECT_CHILDREN){

                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String message) {
                                Log.e(MediaContentsFragment.TAG, actionInvocation.toString());
                                MediaContentsFragment.this.onBrowseFailed();
                            }

                            @Override
                            public void received(ActionInvocation actionInvocation, DIDLContent didlContent) {
                                try {
                                    for (Container container : didlContent.getContainers()) {
                                        // Subfolders are added before tracks; populateAdapter
                                        // keeps that order and onItemClick's folder count depends
                                        // on it.
                                        MediaContentsFragment.this.currentNode.addChild(new MediaNode(MediaContentsFragment.this.currentNode, container));
                                    }
                                    for (Item item : didlContent.getItems()) {
                                        DIDLObject.Class clazz = item.getClazz();
                                        if (clazz != null) {
                                            String value = clazz.getValue();
                                            // Only entries whose class contains audioItem and
                                            // whose first resource states a duration are kept;
                                            // image or video items are skipped. An item without a
                                            // first resource throws here and is handled by the
                                            // catch below.
                                            if (!TextUtils.isEmpty(value) && value.contains("audioItem") && item.getFirstResource().getDuration() != null) {
                                                MediaContentsFragment.this.currentNode.addChild(new MediaNode(MediaContentsFragment.this.currentNode, item));
                                            }
                                        }
                                    }
                                    // A folder with nothing usable is handled like a failed
                                    // browse, so it is never shown empty.
                                    if (MediaContentsFragment.this.currentNode.getChildren() == null || MediaContentsFragment.this.currentNode.getChildren().size() == 0) {
                                        throw new Exception("no Items");
                                    }
                                    MediaContentsFragment.this.populateAdapter();
                                }
                                catch (Exception exception) {
                                    // Records the error on the invocation and routes it to the
                                    // failure override above, which posts onBrowseFailed.
                                    actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't create tree child nodes: " + exception, exception));
                                    this.failure(actionInvocation, null);
                                }
                            }

                            @Override
                            public void updateStatus(Browse.Status status) {
                            }

                        };
                        ActionInvocation actionInvocation = browse.getActionInvocation();
                        // ActionCallback.Default runs the invocation synchronously on this thread
                        // through the control point, so the reply or its failure is already on
                        // actionInvocation when run returns.
                        ActionCallback.Default defaultCallback = new ActionCallback.Default(actionInvocation, androidUpnpService.getControlPoint());
                        defaultCallback.run();
                        // The reply for a folder the user has already left is dropped.
                        if (MediaContentsFragment.this.currentNode != mediaNode) {
                            return;
                        }
                        // A transport or server error finishes the activity; only errors raised
                        // inside received lead to onBrowseFailed and a step back.
                        if (actionInvocation.getFailure() != null) {
                            MediaContentsFragment.this.finishWithError();
                            return;
                        }
                        // Hands the reply to the Browse callback, which parses the DIDL result and
                        // calls received.
                        browse.success(actionInvocation);
                        return;
                    }
                }).start();
                return;
            }
            // The children are already cached, so they are listed without a network call.
            this.populateAdapter();
            return;
        }
        // Reached when the server has left the service's map or the UPnP service is gone.
        this.finishWithError();
    }

    /**
     * Builds one cursor row per child of currentNode, in child order, then swaps the rows in on
     * the main thread. It may run on the browse thread or the main thread, so only the cursor is
     * built here and all view work is posted.
     */
    private void populateAdapter() {
        final MatrixCursor matrixCursor = new MatrixCursor(LocalTrackItem.PROJECTION, this.currentNode.getChildren().size());
        this.hasMedia = false;
        for (MediaNode node : this.currentNode.getChildren()) {
            // Containers get key type 0, playable items 1
            int keyType = 1;
            String artist = "";
            String title;
            String album;
            String mimeType;
            String albumArt;
            String data;
            long duration;
            long size;
            // Folder rows carry only a title; their other text columns are empty, their numbers
            // are 0 and their keyType is 0.
            if (!node.isItem()) {
                title = node.getContainer().getTitle();
                album = "";
                mimeType = "";
                albumArt = "";
                data = "";
                keyType = 0;
                duration = 0L;
                size = 0L;
            } else {
                Item item = node.getItem();
                // A track without a resource has nothing to play and gets no row.
                if (item.getFirstResource() == null) continue;
                title = item.getTitle();
                String creator = item.getCreator();
                // Converts the resource's duration text to milliseconds for the duration column.
                duration = DeviceUtils.parseTimeToMillis(item.getFirstResource().getDuration());
                data = item.getFirstResource().getValue();
                try {
                    // getSize returns a Long; when the resource has no size, unboxing the null
                    // throws and the size falls back to 0.
                    size = item.getFirstResource().getSize();
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    size = 0L;
                }
                ProtocolInfo protocolInfo = item.getFirstResource().getProtocolInfo();
                MimeType contentFormatMimeType;
                // Takes the content format from the protocolInfo, so http-get:*:audio/mpeg:* gives
                // audio/mpeg; missing protocol info or format gives an empty string.
                mimeType = protocolInfo != null && (contentFormatMimeType = protocolInfo.getContentFormatMimeType()) != null ? contentFormatMimeType.toString() : "";
                // Album art and album name come from the item's first matching upnp property and
                // stay empty when it has none.
                albumArt = item.hasProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class) ? item.getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString() : "";
                album = "";
                if (item.hasProperty(DIDLObject.Property.UPNP.ALBUM.class)) {
                    album = item.getFirstProperty(DIDLObject.Property.UPNP.ALBUM.class).getValue();
                }
                // Any track row makes the select action available once the menu is rebuilt.
                this.hasMedia = true;
                artist = creator;
            }
            // Values are added by position and must follow LocalTrackItem.PROJECTION's order,
            // since convert reads them back by column name; the row id is always -1 and the album
            // id always 0.
            matrixCursor.newRow().add(Long.valueOf(-1L)).add(title).add(artist).add(Long.valueOf(duration)).add(album).add(Long.valueOf(0L)).add(data).add(Long.valueOf(size)).add(mimeType).add(albumArt).add(Integer.valueOf(keyType));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable(){

            @Override
            public void run() {
                // If the fragment has been detached by the time the post runs, nothing is updated
                // and loading stays set.
                if (MediaContentsFragment.this.getActivity() != null) {
                    ((TrackCursorAdapter) MediaContentsFragment.this.adapter).swapCursor(matrixCursor);
                    // Each listing starts scrolled to the top with a collapsed toolbar, however
                    // the previous folder was left.
                    MediaContentsFragment.this.recyclerView.scrollToPosition(0);
                    ((MediaContentsActivity) MediaContentsFragment.this.getActivity()).collapseToolbar();
                    MediaContentsFragment.this.setEmptyView();
                    // The items list is emptied and refilled so its positions match the new cursor
                    // rows, which onItemClick relies on.
                    if (((TrackCursorAdapter) MediaContentsFragment.this.adapter).getItems() != null && ((TrackCursorAdapter) MediaContentsFragment.this.adapter).getItems().size() > 0) {
                        ((TrackCursorAdapter) MediaContentsFragment.this.adapter).getItems().clear();
                    }
                    ((TrackCursorAdapter) MediaContentsFragment.this.adapter).appendItems(MediaContentsFragment.this);
                    MediaContentsFragment.this.loading = false;
                    MediaContentsFragment.this.setProgressBarVisibility(false);
                    // Rebuilds the options menu so the select action follows the new hasMedia
                    // value.
                    MediaContentsFragment.this.getActivity().invalidateOptionsMenu();
                    return;
                }
            }
        });
    }

    /**
     * Failures are reported on the browse thread, so the handling is posted to the main thread. At
     * a node below the root it reloads the parent, normally from cached children, and pops the
     * path entry pushed when this folder was entered.
     */
    private void onBrowseFailed() {
        new Handler(Looper.getMainLooper()).post(new Runnable(){

            @Override
            public void run() {
                MediaContentsFragment.this.toastMessage(R.string.no_song);
                // The root has no parent to go back to: its listing stays empty.
                if (MediaContentsFragment.this.currentNode.getParent() == null) {
                    MediaContentsFragment.this.setEmptyView();
                    MediaContentsFragment.this.setProgressBarVisibility(false);
                    return;
                }
                MediaContentsFragment.this.loadChildren(MediaContentsFragment.this.currentNode.getParent());
                MediaContentsFragment.this.popPath();
            }
        });
    }

    /**
     * Used when the device or UPnP service is missing or the browse request fails; finishing the
     * activity leaves this browser.
     */
    private void finishWithError() {
        this.toastMessage("service or deviceItem is null");
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return null;
    }

    /**
     * Builds a LocalTrackItem from the current row by column name, so it does not depend on column
     * order; folder rows have empty data and art strings, which Uri.parse turns into empty URIs.
     */
    public AudioItem convert(Cursor cursor) {
        int titleColumn = cursor.getColumnIndex("title");
        int artistColumn = cursor.getColumnIndex("artist");
        int albumColumn = cursor.getColumnIndex("album");
        int durationColumn = cursor.getColumnIndex("duration");
        int albumIdColumn = cursor.getColumnIndex("album_id");
        int dataColumn = cursor.getColumnIndex("_data");
        int sizeColumn = cursor.getColumnIndex("_size");
        int mimeTypeColumn = cursor.getColumnIndex("mime_type");
        int albumArtColumn = cursor.getColumnIndex("album_art");
        int keyTypeColumn = cursor.getColumnIndex("key_type");
        return new LocalTrackItem(cursor.getString(titleColumn), cursor.getString(albumColumn), Uri.parse(cursor.getString(albumArtColumn)), cursor.getString(artistColumn), cursor.getLong(durationColumn), cursor.getLong(albumIdColumn), Uri.parse(cursor.getString(dataColumn)), cursor.getLong(sizeColumn), cursor.getString(mimeTypeColumn), cursor.getInt(keyTypeColumn));
    }

    @Override
    public List<AudioItem> getItems() {
        return ((TrackCursorAdapter)this.adapter).getItems();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (position < 0) {
            return;
        }
        // While a selection action mode is active, taps go to the superclass instead of opening
        // folders or playing.
        if (this.actionMode == null) {
            // Entries reporting isVisible() are opened as folders. All others start playback of the
            // folder's tracks at that track.
            if (((LocalTrackItem)((TrackCursorAdapter)this.adapter).getItems().get(position)).isVisible()) {
                // Folder taps made while a load is running are dropped until populateAdapter
                // clears loading.
                if (!this.loading) {
                    this.loading = true;
                    // position indexes both the items list and currentNode's children, which share order
                    // because rows are built from the children.
                    this.loadChildren(this.currentNode.getChildren().get(position));
                    String title = ((LocalTrackItem)((TrackCursorAdapter)this.adapter).getItems().get(position)).getTitle();
                    // An untitled folder pushes an empty entry, so the later pop still matches
                    // this push but leaves currentPath unchanged.
                    this.pathStack.add(TextUtils.isEmpty(title) ? "" : "/" + title);
                    if (!TextUtils.isEmpty(title)) {
                        this.currentPath = this.currentPath + "/" + title;
                        this.setCustomActionBar(this.serverName, this.currentPath);
                    }
                }
            } else if (this.getActivity() != null) {
                // Folders are listed before the tracks; the queue holds only the tracks.
                List<AudioItem> items = ((TrackCursorAdapter)this.adapter).getItems();
                int folders = 0;
                // Counts the leading folder rows. For example, with two folders and three tracks,
                // a tap at position 3 queues items 2 to 4 and starts at index 1.
                while (((LocalTrackItem)items.get(folders)).isVisible()) {
                    folders++;
                }
                ((MediaBaseActivity)this.getActivity()).playTrack(items.subList(folders, items.size()), position - folders);
            }
        } else {
            super.onItemClick(view, position, id);
        }
    }

    @Override
    protected List<AudioItem> getSelectedTracks() {
        // Returns copies of the selected track items only; folder rows are never included even if
        // marked selected, and a null list gives an empty result.
        List<AudioItem> list = ((TrackCursorAdapter)this.adapter).getItems();
        ArrayList<AudioItem> arrayList = new ArrayList<AudioItem>();
        if (list != null) {
            for (AudioItem audioItem : list) {
                if (((LocalTrackItem)audioItem).isVisible() || !audioItem.isSelected()) continue;
                arrayList.add(new AudioItem(audioItem));
            }
        }
        return arrayList;
    }

    @Override
    protected CursorMediaAdapter newAdapter() {
        return this.createTrackAdapter();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (!TextUtils.isEmpty(this.serverName)) {
            this.setCustomActionBar(this.serverName, "");
        }
        // Browsing always starts from a new root node, so children fetched by an earlier fragment
        // instance are not reused.
        this.loadChildren(new MediaNode((MediaNode) null, this.createRootContainer()));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true);
        // The arguments replace the saved-state bundle, so udn and server always come from
        // newInstance, including after recreation.
        bundle = this.getArguments();
        if (bundle != null) {
            this.serverUdn = bundle.getString("udn");
            this.serverName = bundle.getString("server");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.ab_media_list, menu);
        // hasMedia reflects the last listing, and populateAdapter's invalidateOptionsMenu re-runs
        // this method after each listing; search is hidden in every case.
        if (!this.hasMedia) {
            menu.findItem(R.id.media_select_menu_item).setVisible(false);
        }
        menu.findItem(R.id.media_search_menu_item).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The select action is routed to onRefreshDone and consumed here; every other item goes to
        // the superclass.
        if (menuItem.getItemId() == R.id.media_select_menu_item) {
            this.onRefreshDone();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // RSSI_CHANGED broadcasts also reach connectivityReceiver, which acts only on
        // CONNECTIVITY_CHANGE.
        if (this.getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
            this.getActivity().registerReceiver(this.connectivityReceiver, intentFilter);
            IntentFilter serverChangedFilter = new IntentFilter();
            serverChangedFilter.addAction("com.lge.media.musicflow.upnp.media_server_changed");
            this.getActivity().registerReceiver(this.serverChangedReceiver, serverChangedFilter);
        }
    }

    @Override
    public void onStop() {
        // Uses the same activity check as onStart, so each registration there is matched by one
        // removal here.
        if (this.getActivity() != null) {
            this.getActivity().unregisterReceiver(this.connectivityReceiver);
            this.getActivity().unregisterReceiver(this.serverChangedReceiver);
        }
        super.onStop();
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return this.createTrackAdapter();
    }

    @Override
    protected void configureAdapter() {
    }

    protected TrackCursorAdapter createTrackAdapter() {
        return new TrackCursorAdapter(this.getActivity(), null, this);
    }

    /**
     * Builds the root container locally instead of fetching it; "0" is the ContentDirectory root
     * object id, and navigateUp checks for the same id to detect the root.
     */
    protected Container createRootContainer() {
        Container container = new Container();
        container.setId("0");
        container.setTitle("Content Directory on " + this.serverName);
        return container;
    }

    /**
     * Returns false at the root, which makes MediaContentsActivity finish; otherwise it shows the
     * parent and pops one path entry.
     */
    public boolean navigateUp() {
        if (!this.currentNode.getContainer().getId().equals("0")) {
            this.loadChildren(this.currentNode.getParent());
            this.popPath();
            return true;
        }
        return false;
    }

    /**
     * Cuts currentPath at the last occurrence of the popped segment, so "/Music/Rock" with "/Rock"
     * popped becomes "/Music"; empty segments from untitled folders leave the path unchanged.
     */
    public void popPath() {
        String segment = this.pathStack.pop();
        if (!TextUtils.isEmpty(segment)) {
            this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf(segment));
            this.setCustomActionBar(this.serverName, this.currentPath);
        }
    }

}
