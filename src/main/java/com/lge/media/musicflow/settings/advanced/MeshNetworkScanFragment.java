/*
 * Runs a timed wait, after a channel has been chosen, for registered speakers of network type 1 to
 * come back as network type 2. startScan, called from onCreate with the channel from the
 * arguments, sends each such speaker a ChannelSetRequest, records it as not yet found and starts
 * the ticker. The route listener then marks speakers as found when their routes arrive. The scan
 * ends in onRouteAdded once every recorded speaker is found, which shows a success toast and
 * unwinds the back stack. It also ends when the ticker reaches its limit with a speaker still
 * missing, which opens the error screen.
 */
package com.lge.media.musicflow.settings.advanced;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ChannelSetRequest;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.settings.BaseSettingsFragment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.UUID;

public class MeshNetworkScanFragment extends BaseSettingsFragment implements MediaRouteService.RouteListener {
    /**
     * Number of ticks before the scan gives up. With tickIntervalMs of 1000 and a first tick after
     * 100 ms, the limit is checked about 60.1 seconds after beginScanning.
     */
    private final int scanLimit = 60;
    private final int tickIntervalMs = 1000;
    /**
     * Counts ticks since the scan began and drives the progress bar; stopScan resets it to 0 so a
     * new scan starts from the beginning.
     */
    private int elapsedTicks = 0;
    private Handler handler = new Handler();
    // One tick per interval; rescans every second tick until the limit is reached
    private Runnable scanTicker = new Runnable() {
        @Override
        public void run() {
            // The check comes before the increment, so the run that sees 60 is the 61st, and it
            // does not repost, which ends the ticker. The error screen opens only if some recorded
            // speaker is still unfound; with none recorded the scan just stops.
            if (elapsedTicks == scanLimit) {
                stopScan();
                for (ScannedSpeaker speaker : foundSpeakers) {
                    if (!speaker.found) {
                        mActivityReference.get().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, MeshNetworkErrorFragment.newInstance(selectedChannel))
                                .addToBackStack("MeshNetworkConfigurationErrorFragment")
                                .commitAllowingStateLoss();
                        // One missing speaker is enough; the break keeps the error fragment from
                        // being added once for each missing speaker.
                        break;
                    }
                }
            } else {
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Removing before posting leaves at most one pending tick in the queue, so a
                // second post cannot double the tick rate.
                handler.removeCallbacks(scanTicker);
                handler.postDelayed(scanTicker, tickIntervalMs);

                // Rescans on even ticks, 2, 4, up to 60, which together with the scan in
                // beginScanning gives 31 scans over a full run.
                if (elapsedTicks % 2 == 0) {
                    scanSpeakers();
                }
            }
        }
    };
    private int selectedChannel = 0;
    /**
     * One speaker that was sent the channel change; found starts false and is set by onRouteAdded
     * when a route with the same uuid reports network type 2.
     */
    class ScannedSpeaker {
        public boolean found = false;
        public UUID uuid = null;
        public InetAddress address = null;
        public String name = null;

        ScannedSpeaker(UUID uuid, InetAddress address, String name, boolean found) {
            this.address = address;
            this.uuid = uuid;
            this.name = name;
            this.found = found;
        }
    }

    /**
     * Cleared at the start of startScan, so each scan tracks only the speakers it sent requests to
     * in that pass.
     */
    private ArrayList<ScannedSpeaker> foundSpeakers = new ArrayList<ScannedSpeaker>();

    private ProgressBar progressBar;
    /**
     * Guards startScan so beginScanning runs once per scan even when several speakers match.
     */
    private boolean scanning = false;

    public static MeshNetworkScanFragment newInstance(int initialChannel) {
        Bundle bundle = new Bundle();
        bundle.putInt("selected_channel", initialChannel);
        MeshNetworkScanFragment fragment = new MeshNetworkScanFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.mesh_network_configuration);
    }

    @Override
    public void onMultiroomResponse(final MultiroomResponse<?> response, InetSocketAddress sender) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response instanceof ProductInfoResponse) {
                    } else if (response instanceof DefaultResponse) {
                    }
                }
            });
        }
    }


    /**
     * If no registered route has network type 1, no request is sent and scanning never starts, so
     * neither the ticker nor the listener runs.
     */
    public void startScan() {
        foundSpeakers.clear();
        // Built once from selectedChannel before the loop, ahead of every requestMultiroom call
        // below.
        multiroomRequest = new ChannelSetRequest(true, selectedChannel);
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            boolean isRegistered = route.isRegistered();
            int networkType = route.getNetworkType();
            String name = route.getDisplayName();

            if (isRegistered && networkType == 1) {
                if (!scanning) {
                    beginScanning();
                }
                requestMultiroom(route.getSocketAddress());
                foundSpeakers.add(
                        new ScannedSpeaker(route.getUuid(), route.getAddress(), name, false));
            }
        }
    }

    /**
     * The listener is registered before the first scanSpeakers call, so routes reported by that
     * scan reach onRouteAdded.
     */
    public void beginScanning() {
        scanning = true;
        handler.removeCallbacks(scanTicker);
        handler.postDelayed(scanTicker, 100);
        MediaRouteService.addRouteListener(this);
        scanSpeakers();
    }

    /**
     * Resets the counter and the progress so a later startScan starts from zero, and detaches the
     * listener so late route events are ignored.
     */
    public void stopScan() {
        scanning = false;
        elapsedTicks = 0;
        progressBar.setProgress(0);

        if (handler != null) {
            handler.removeCallbacks(scanTicker);
        }
        MediaRouteService.removeRouteListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedChannel = getArguments().getInt("selected_channel");

        broadcastRefresh();
        startScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meshnetwork_configuration_layout, container, false);

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        setActionBarTitle(getTitle());
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending tick and the listener so no tick or route event reaches this
        // fragment after it is destroyed.
        scanning = false;
        handler.removeCallbacks(scanTicker);
        MediaRouteService.removeRouteListener(this);
        super.onDestroy();
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        UUID uuid = route.getUuid();
        int networkType = route.getNetworkType();

        fetchProductInfo(uuid, route);
        int foundCount = 0;
        // Marks and counts in one pass, and a speaker is marked before its own found check, so the
        // route that completes the set is counted in the same call. Example: with three recorded
        // speakers and two already found, the third arriving with type 2 brings foundCount to 3
        // and ends the scan.
        for (ScannedSpeaker speaker : foundSpeakers) {
            if (speaker.uuid.equals(uuid)) {
                // Only a route now reporting network type 2 marks a speaker; the same uuid with
                // any other type leaves it unfound.
                if (networkType == 2) {
                    speaker.found = true;
                }
            }
            if (speaker.found) {
                foundCount++;
                if (foundCount == foundSpeakers.size()) {
                    stopScan();
                    Toast.makeText(getActivity().getApplicationContext(), R.string.mesh_network_configuration_success, Toast.LENGTH_LONG).show();

                    FragmentManager fragmentManager = mActivityReference.get().getSupportFragmentManager();
                    // Pops every back-stack entry except the bottom one. Example: with 3 entries,
                    // 2 are popped at once, leaving the first.
                    int size = fragmentManager.getBackStackEntryCount();
                    for (int i = 0; i < size - 1; i++) {
                        fragmentManager.popBackStackImmediate();
                    }
                }
            }
        }
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {
    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {
    }
}
