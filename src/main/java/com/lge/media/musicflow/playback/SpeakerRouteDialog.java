/*
 * Builds a dialog listing output routes and moves playback to the route the user taps. The list
 * can hold the local device, registered non-bridge speakers and connected Bluetooth A2DP routes.
 * onCreate seeds mMediaRoutes, and onStart registers an active-scan router callback. Router
 * events, the A2DP proxy connecting and product-info replies all lead to refreshRoutes, which
 * rebuilds and sorts the list that SpeakerAdapter shows. Speakers not yet listed are queried over
 * AsyncSocketManager and added once a reply arrives. The dialog dismisses after a tap or when the
 * router reports a selection.
 */
package com.lge.media.musicflow.playback;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SpeakerRouteDialog extends MultiroomDialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Argument key for the source. Source 0 adds the local device row and allows Bluetooth rows,
     * and subclasses set it through newInstance.
     */
    public static final String KEY_SOURCE = "source";

    protected MediaRouter mRouter;
    protected MediaRouter.RouteInfo mSelectedRoute;
    protected String mDefaultRouteName;
    protected List<MediaRouteItem> mMediaRoutes;
    protected RouteCallback mCallback;
    protected SpeakerAdapter mMediaRoutesAdapter;
    protected int mSource = 0;

    private BluetoothA2dp mBluetoothA2dp = null;
    private BluetoothAdapter mBTAdapter = null;
    /**
     * Set in onDestroy so that an A2DP proxy delivered afterwards is closed instead of kept.
     */
    private boolean mDestroyed = false;

    /**
     * Pairs a RouteInfo with cached display data. List entries are matched by route id, not by
     * object identity.
     */
    public class MediaRouteItem {
        public MediaRouter.RouteInfo route;
        public String typeName;
        public String name;
        public int typeId;
        public int groupId;
        public ProductInfoResponse.Role role;

        MediaRouteItem(MediaRouter.RouteInfo route, String modelName, String productName, int productIcon, int groupId, ProductInfoResponse.Role role) {
            this.route = route;
            typeName = modelName;
            name = productName;
            typeId = productIcon;
            this.groupId = groupId;
            this.role = role;
        }

        /**
         * mSelectedRoute is only assigned in onCreate, so this reflects the selection at creation
         * time; the dialog dismisses itself in onRouteSelected.
         */
        public boolean isSelected() {
            return route.equals(mSelectedRoute);
        }
    }

    /**
     * Singleton comparator whose default name is static shared state. forDefaultRouteName
     * overwrites it before returning INSTANCE, so each sort uses whichever name was set last.
     */
    private static final class RouteComparator implements Comparator {
        private final static RouteComparator INSTANCE = new RouteComparator();
        private static String defaultRouteName = "";
        public static RouteComparator forDefaultRouteName(String routeName) {
            defaultRouteName = routeName;
            return INSTANCE;
        }

        /**
         * Example with default name "Phone": comparing "Kitchen" to "Phone" skips the first two
         * checks and returns 1 at the third, so Phone sorts first. Two items both named "Den" are
         * ordered by their id strings.
         */
        public int compareRoutes(MediaRouteItem a, MediaRouteItem b) {
            // Equal names are ordered by route id, the default route comes first,
            // all others are ordered by name.

            if (a.name.equals(b.name)) {
                return a.route.getId().compareTo(b.route.getId());
            }

            if (a.name.equals(defaultRouteName)) {
                return -1;
            }
            if (b.name.equals(defaultRouteName)) {
                return 1;
            }

            // String.compareTo is case-sensitive, so "bedroom" sorts after "Kitchen".
            return a.name.compareTo(b.name);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareRoutes((MediaRouteItem)a, (MediaRouteItem)b);
        }
    }

    /**
     * The list is handed to ArrayAdapter by reference, so changes refreshRoutes makes to
     * mMediaRoutes show up after notifyDataSetChanged.
     */
    public final class SpeakerAdapter extends ArrayAdapter<MediaRouteItem> {
        private final LayoutInflater inflater;
        private final List<MediaRouteItem> items;

        public SpeakerAdapter(Context context, List<MediaRouteItem> routes) {
            super(context, 0, routes);
            inflater = LayoutInflater.from(context);
            this.items = routes;
        }

        /**
         * Counts every item with the given group id, whatever its role. Example: three items with
         * groupId 3 return 3.
         */
        private int countSameGroup(int groupId) {
            if (groupId <= 0) return 1; // ungrouped routes count as one

            int count = 0;
            for (MediaRouteItem route : items) {
                if (route.groupId == groupId) count++;
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaRouteItem route = getItem(position);
            View view;

            // Only these three roles get a visible speaker row. Other roles get item_empty, but
            // they are still counted into the "+ n" suffix of their group's listed row.
            if (route.role == ProductInfoResponse.Role.INDIVIDUAL
                    || route.role == ProductInfoResponse.Role.MASTER
                    || route.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                // convertView is never reused: each call inflates a fresh row, because rows switch
                // between two layouts.
                view = inflater.inflate(R.layout.item_send_to_speaker, parent, false);

                ImageView iconView = (ImageView) view.findViewById(R.id.speaker_icon);
                iconView.setBackgroundResource(ProductModel.getIconResByName(route.typeName, route.isSelected()));

                int nSpeakers = countSameGroup(route.groupId);
                TextView nameView = (TextView) view.findViewById(R.id.speaker_name);
                // Example: a group of 3 named "Living" shows as "Living + 2", while an ungrouped
                // route shows its name alone.
                nameView.setText(route.name + (nSpeakers > 1 ? " + " + (nSpeakers - 1) : ""));
                nameView.setTextColor(ContextCompat.getColor(getContext(),
                        route.isSelected() ? R.color.multiroom_highlight : R.color.multiroom_default));

                if (route.isSelected()){
                    nameView.setTypeface(null, Typeface.BOLD);
                } else {
                    nameView.setTypeface(null, Typeface.NORMAL);
                }

            } else {
                view = inflater.inflate(R.layout.item_empty, parent, false);
            }

            return view;
        }
    }

    /**
     * The adapter is created here, so mMediaRoutesAdapter is null until the dialog view is built;
     * refreshRoutes checks for that before notifying.
     */
    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.send_to_speaker)));

        View view = inflater.inflate(R.layout.dialog_common_list, null);
        if (view != null) {
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setAdapter(mMediaRoutesAdapter = new SpeakerAdapter(getActivity(), mMediaRoutes));
            listView.setOnItemClickListener(this);
        }

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling resets the service's route-change flags before closing, so a
                // cancelled pick leaves no pending change flagged.
                MediaRouteService.resetRouteChangeFlags();
                dialog.cancel();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mMediaRoutes, the router callback and the Bluetooth proxy
        // across configuration changes.
        setRetainInstance(true);

        Context context = getActivity().getApplicationContext();
        Bundle args = getArguments();
        mSource = args.getInt(KEY_SOURCE);
        mRouter = MediaRouter.getInstance(context);
        mCallback = new RouteCallback();
        mSelectedRoute = mRouter.getSelectedRoute();
        mMediaRoutes = new ArrayList<MediaRouteItem>();
        mDefaultRouteName = DeviceUtils.isTablet(context)
                ? getString(R.string.navigation_music_library_local_tablet)
                : getString(R.string.navigation_music_library_local_phone);

        // Source 0 also lists the local device.
        if (mSource == 0) {
            // The local row uses the router's default route with group 0, so it never gets a "+ n"
            // suffix.
            mMediaRoutes.add(new MediaRouteItem(mRouter.getDefaultRoute(),
                    ProductModel.DEVICE.toString(),
                    DeviceUtils.isTablet(context)
                            ? getString(R.string.navigation_music_library_local_tablet)
                            : getString(R.string.navigation_music_library_local_phone),
                    ProductModel.DEVICE.ordinal(),
                    0,
                    ProductInfoResponse.Role.INDIVIDUAL));
        }

        // Initial rows come from the inherited route map, keeping only registered non-bridge
        // speaker routes.
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            if (route.isMusicFlow() && route.isRegistered() && !route.isBridge()) {
                mMediaRoutes.add(new MediaRouteItem(route.getRouteInfo(),
                        route.getModelName(),
                        route.getDisplayName(),
                        route.getIcon(),
                        route.getGroupId(),
                        route.getRole()));
            }
        }

        // The A2DP proxy arrives asynchronously; refreshRoutes runs again when it connects.
        getBluetoothA2dp();
    }

    /**
     * Synchronized with addMediaRoutes. Returns with nothing changed once the activity reference
     * is gone. Rows are rebuilt from the router's current routes, so routes the router no longer
     * reports drop out.
     */
    private synchronized void refreshRoutes() {
        if (mActivityReference == null || mActivityReference.get() == null) {
            return;
        }

        // The copy is taken before clearing because old items supply the cached names and roles
        // for routes seen before.
        List<MediaRouteItem> oldRoutes = new ArrayList<MediaRouteItem>(mMediaRoutes);
        mMediaRoutes.clear();

        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            boolean bNew = true;
            for (MediaRouteItem mri : oldRoutes) {
                if (mri.route.getId().equals(route.getId())) {
                    // A known route keeps its cached display data but gets the router's fresh
                    // RouteInfo.
                    mMediaRoutes.add(new MediaRouteItem(route, mri.typeName, mri.name, mri.typeId, mri.groupId, mri.role));
                    bNew = false;
                    break;
                }
            }

            if(bNew) {
                // A speaker route not yet listed is not added here; it is only queried. Each
                // refresh before its reply arrives sends another request.
                if (MusicFlowRoute.isMusicFlowRoute(route)) {
                    MusicFlowRoute mfr = MusicFlowRoute.fromRoute(route);

                    if (mfr.isBridge())
                        continue;

                    InetSocketAddress address = mfr.getSocketAddress();
                    MultiroomCallback callback = new MultiroomCallback(route);
                    // The callback is stored under the speaker's socket address before the request
                    // is sent.
                    mDataCallbackCache.put(address, callback);
                    AsyncSocketManager.getInstance().sendWithCallback(address, new ProductInfoRequest(true, MediaBaseActivity.getDeviceUniqueId()), callback);
                } else if (!route.isDefault() && (mSource == 0)
                        && MusicFlowRoute.supportsLiveAudio(route) && route.isEnabled()) {
                    // Bluetooth routes are listed only while an A2DP device is connected
                    // and the route id holds fewer than two '_'.
                    if(mBluetoothA2dp != null && mBluetoothA2dp.getConnectedDevices().size() > 0 && org.apache.commons.lang3.StringUtils.countMatches(route.getId(), "_") < 2) {
                        // addMediaRoutes replaces any item with the same id rather than adding a
                        // second one.
                        addMediaRoutes(new MediaRouteItem(route,
                                ProductModel.BLUETOOTH.toString(),
                                route.getName(),
                                ProductModel.BLUETOOTH.ordinal(),
                                0,
                                ProductInfoResponse.Role.INDIVIDUAL));
                    }
                }
            }
        }
        // Sorting follows the rebuild, so items appended by addMediaRoutes are ordered here.
        java.util.Collections.sort(mMediaRoutes, RouteComparator.forDefaultRouteName(mDefaultRouteName));

        if (mMediaRoutesAdapter != null) {
            mMediaRoutesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the adapter; both callers rely on refreshRoutes to notify it afterwards.
     */
    public synchronized void addMediaRoutes(MediaRouteItem route) {
        // An item with the same route id is replaced instead of added twice.
        int nCount = mMediaRoutes.size();
        boolean bNew = true;
        for (int k = 0; k < nCount; k++) {
            if (mMediaRoutes.get(k).route.getId().equals(route.route.getId())) {
                mMediaRoutes.set(k, route);
                bNew = false;
                break;
            }
        }

        if (bNew)
            mMediaRoutes.add(route);
    }

    /**
     * Tied to one route, so the reply's product data is attached to that RouteInfo.
     */
    protected class MultiroomCallback implements AsyncSocketManager.ResponseCallback {
        private MediaRouter.RouteInfo route;

        MultiroomCallback(MediaRouter.RouteInfo route) {
            this.route = route;
        }

        @Override
        public void onMessageReceived(MultiroomResponse message) {
            // The cast assumes every reply for this request is a ProductInfoResponse.
            onProductInfo((ProductInfoResponse) message);
        }

        public void onProductInfo(final ProductInfoResponse info) {
            // Replies that fail, are unregistered or come from a bridge are dropped, and that
            // route never gets a row.
            if (info.isResultOk() && info.isRegistered() && !info.isBridge()) {
                // Posting to the main looper keeps list and adapter changes on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ProductInfoResponse.Info product = info.getProductInfo();
                        addMediaRoutes(
                            new MediaRouteItem(route,
                                info.getModelName(),
                                product.name,
                                product.icon,
                                product.groupid,
                                info.getRole()));
                        // The new item survives this rebuild only if the router still lists its
                        // route, because the rebuild matches it by id in the old list. The rebuild
                        // also sorts the list and notifies the adapter.
                        refreshRoutes();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before closing, so a proxy that connects later is closed by the
        // listener.
        mDestroyed = true;
        closeBluetoothA2dp();

        super.onDestroy();
    }

    public void closeBluetoothA2dp() {
        // Needs both the adapter and the proxy. The field is then nulled, so a second call does
        // nothing.
        if(mBTAdapter != null && mBluetoothA2dp != null){
            mBTAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            mBluetoothA2dp = null;
        }
    }

    public void getBluetoothA2dp(){
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        // Skipped when there is no adapter, Bluetooth is off, or a proxy is already held.
        if(mBTAdapter != null && mBTAdapter.isEnabled() && mBluetoothA2dp == null){
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener(){
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if(profile == BluetoothProfile.A2DP){
                        if (mDestroyed) {
                            mBTAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                            return;
                        }
                        mBluetoothA2dp = (BluetoothA2dp) proxy;
                        refreshRoutes();
                    }
                }
                public void onServiceDisconnected(int profile) {
                    if(profile == BluetoothProfile.A2DP){
                        // Clearing the field stops new Bluetooth rows from being added. Rows
                        // already listed stay while the router reports them, because refreshRoutes
                        // keeps any route found in the old list.
                        mBluetoothA2dp = null;
                    }
                }
            };
            mBTAdapter.getProfileProxy(getActivity().getApplicationContext(), profileListener, BluetoothProfile.A2DP);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Active scanning runs only between onStart and onStop, and every add, remove or change
        // event rebuilds the list.
        mRouter.addCallback(MediaRouteService.getRouteSelector(), mCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // Refreshing here picks up routes that changed between onCreate and registering the
        // callback.
        refreshRoutes();

        scanSpeakers();
    }

    @Override
    public void onStop() {
        // Removing the callback stops rebuilds while the dialog is not visible.
        mRouter.removeCallback(mCallback);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaRouteItem route = mMediaRoutesAdapter.getItem(position);

        // Tapping the already-selected route or a disabled route leaves the dialog open.
        if (route.isSelected() || !route.route.isEnabled()) {
            return;
        }

        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        if (service != null) {
            service.selectRouteAndSession(route.route);
        }

        dismiss();
    }

    protected final class RouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }


        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Any route selection, including one made outside this dialog, closes the picker.
            dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss lets the dialog be added after the activity has saved its state;
        // the addition can then be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }
}
