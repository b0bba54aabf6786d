/*
 * Lists the media servers currently known to MultiroomRemotePlayService and opens a server's
 * contents when its row is tapped. refreshServers copies the service's server map into a
 * MatrixCursor, one row per device, and swaps it into a MediaServerAdapter. It runs on every start
 * and again whenever the server-changed broadcast arrives while the fragment is started. A tap
 * checks that the UPnP service exists and that Wi-Fi is the active network, then starts
 * MediaContentsActivity with that row's udn and title.
 */
package com.lge.media.musicflow.upnp.mediaservers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.Server;
import com.lge.media.musicflow.route.MultiroomRemotePlayService;
import com.lge.media.musicflow.upnp.DiscoveredDevice;
import com.lge.media.musicflow.upnp.mediaservers.mediacontent.MediaContentsActivity;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.Collection;
import java.util.Iterator;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;

/**
 * Lists the discovered media servers. The list is rebuilt by hand on start and on every
 * server-changed broadcast, not through a loader, which is why onCreateLoader returns null.
 */
@CursorMediaFragment.NoAutoLoad
@MediaListFragment.ListOption
public class MediaServerListFragment extends CursorMediaFragment {
    public static String TAG = "a";
    /**
     * Registered in onStart and unregistered in onStop, so list updates arrive only between those
     * two calls.
     */
    private BroadcastReceiver serverChangedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lge.media.musicflow.upnp.media_server_changed".equals(intent.getAction())) {
                MediaServerListFragment.this.refreshServers();
                return;
            }
        }
    };

    public static MediaServerListFragment newInstance() {
        return new MediaServerListFragment();
    }

    private void refreshServers() {
        // The map is read once per refresh; devices found later appear only after the next
        // broadcast or start.
        Collection<DiscoveredDevice> collection = MultiroomRemotePlayService.getMediaServers().values();
        MatrixCursor matrixCursor = new MatrixCursor(Server.PROJECTION, collection.size());
        Iterator<DiscoveredDevice> iterator = collection.iterator();
        while (iterator.hasNext()) {
            String iconUrl = null;
            DiscoveredDevice deviceItem = iterator.next();
            try {
                if (deviceItem.getDevice() instanceof RemoteDevice) {
                    StringBuilder stringBuilder = new StringBuilder().append("http://");
                    iconUrl = ((RemoteDevice) deviceItem.getDevice()).getIdentity().getDescriptorURL().getAuthority();
                    iconUrl = stringBuilder.append(iconUrl).append(deviceItem.getDevice().getIcons()[0].getUri()).toString();
                } else if (deviceItem.getDevice() instanceof LocalDevice) {
                    iconUrl = deviceItem.getDevice().getIcons()[0].getUri().toString();
                }
            } catch (Exception e) {
                // A device with no icons fails at index 0; the exception is caught so the row is
                // still added, with a null icon URL.
                e.printStackTrace();
            }
            // MatrixCursor fills columns by position, so these five values must follow
            // Server.PROJECTION's order; every row gets id -1, and the name and udn are read back
            // later as "title" and "udn".
            matrixCursor.newRow().add(Long.valueOf(-1L)).add(deviceItem.getDevice().getDetails().getFriendlyName()).add(iconUrl).add(deviceItem.getDevice().getDetails().getManufacturerDetails().getManufacturer()).add(deviceItem.getDevice().getIdentity().getUdn());
        }
        ((MediaServerAdapter) this.adapter).swapCursor(matrixCursor);
        // Runs after the swap so the empty state reflects the new row count.
        this.setEmptyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        WifiManager wifiManager = (WifiManager) this.mActivityReference.get().getApplicationContext().getSystemService("wifi");
        // Browsing needs the UPnP service and a Wi-Fi link, so the tap proceeds only when the
        // service exists, Wi-Fi is enabled and Wi-Fi is the active network type.
        if (MultiroomRemotePlayService.getUpnpService() != null && wifiManager.isWifiEnabled() && DeviceUtils.getActiveNetworkType(this.mActivityReference.get().getApplicationContext()) == ConnectivityManager.TYPE_WIFI) {
            // The adapter's rows keep the order of the cursor built by refreshServers, so position
            // selects the tapped device's row.
            Cursor cursor = (Cursor) ((MediaServerAdapter) this.adapter).getCursorAt(position);
            Intent intent = new Intent(this.getActivity(), MediaContentsActivity.class);
            intent.putExtra("udn", cursor.getString(cursor.getColumnIndex("udn")));
            intent.putExtra("server", cursor.getString(cursor.getColumnIndex("title")));
            // Started through the activity, so the result for request code 23 is delivered to the
            // activity and not to this fragment.
            this.getActivity().startActivityForResult(intent, 23);
            return;
        }
        // Every failed check ends here: a short toast is shown and nothing opens.
        Toast.makeText(this.getActivity().getApplicationContext(), "upnp service is null", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected CursorMediaAdapter newAdapter() {
        return this.createServerAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        // After attaching, the host is told which navigation section is showing; the cast requires
        // the host to be a MediaBaseActivity.
        super.onAttach(activity);
        ((MediaBaseActivity)this.getActivity()).onSectionAttached(R.id.nav_music_server);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes before registering, so the list is current even if no broadcast arrives while
        // the fragment is started.
        this.refreshServers();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lge.media.musicflow.upnp.media_server_changed");
        this.getActivity().registerReceiver(this.serverChangedReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must mirror the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        this.getActivity().unregisterReceiver(this.serverChangedReceiver);
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return this.createServerAdapter();
    }

    /**
     * Both adapter factories return this adapter with no cursor; rows appear only once
     * refreshServers swaps one in.
     */
    protected MediaServerAdapter createServerAdapter() {
        return new MediaServerAdapter(this.getActivity(), null, this);
    }

}
