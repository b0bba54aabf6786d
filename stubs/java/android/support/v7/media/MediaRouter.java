// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-process media router, one per application. It keeps a synthetic default route (provider
 * package "android", category LIVE_AUDIO) and the routes of the app's own
 * MediaRouteProviderService providers. Callbacks run on the main looper, after the router's state
 * has changed.
 */
public final class MediaRouter {

    private static final String TAG = "MediaRouter";

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final int EVENT_ADDED = 1;
    private static final int EVENT_REMOVED = 2;
    private static final int EVENT_CHANGED = 3;
    private static final int EVENT_SELECTED = 4;
    private static final int EVENT_UNSELECTED = 5;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ProviderInfo mSystemProvider;
    private final RouteInfo mDefaultRoute;
    private final List<ProviderInfo> mProviders = new ArrayList<>();
    private final List<CallbackRecord> mCallbacks = new ArrayList<>();
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private Object mMediaSession;

    private MediaRouter(Context context) {
        mContext = context;
        mSystemProvider = new ProviderInfo(
                new ComponentName("android", "android.support.v7.media.SystemMediaRouteProvider"),
                null);
        IntentFilter liveAudio = new IntentFilter();
        liveAudio.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
        mDefaultRoute = new RouteInfo(this, mSystemProvider,
                new MediaRouteDescriptor.Builder("DEFAULT_ROUTE", "Phone")
                        .addControlFilters(Collections.singletonList(liveAudio))
                        .setPlaybackType(RouteInfo.PLAYBACK_TYPE_LOCAL)
                        .build());
        mSystemProvider.mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /** Returns the router of the context's application, creating it on first use. */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // One router is kept for the whole process and is rebuilt when a different application
        // context is passed. The library instead gives each context its own MediaRouter backed by
        // one shared global router. Its public router methods also throw IllegalStateException
        // when called off the main thread, a check this stub never makes.
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MediaRouter(app);
            sInstance.bindProviderServices();
        }
        return sInstance;
    }

    /**
     * Binds every service of the app's own package that handles SERVICE_INTERFACE. The bound
     * service's binder carries its provider, which is then registered. A service that starts by
     * other means registers itself from its onCreate (MediaRouteProviderService).
     */
    private void bindProviderServices() {
        // Only services of the app's own package are queried here, and each one is bound at once.
        // The library's watcher also finds provider services of other packages, and it keeps one
        // bound only while discovery is requested or a route controller is in use.
        Intent query = new Intent(MediaRouteProviderService.SERVICE_INTERFACE)
                .setPackage(mContext.getPackageName());
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(query, 0);
        if (services == null) {
            return;
        }
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            final ComponentName component =
                    new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Intent intent = new Intent(MediaRouteProviderService.SERVICE_INTERFACE)
                    .setComponent(component);
            try {
                mContext.bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The provider object is taken straight from the binder, so this works
                        // only inside this process; the library reaches provider services through
                        // a Messenger.
                        if (binder instanceof MediaRouteProviderService.ProviderBinder) {
                            addProvider(component,
                                    ((MediaRouteProviderService.ProviderBinder) binder).mProvider);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        ProviderInfo provider = findProvider(component);
                        if (provider != null) {
                            removeProvider(provider.mProvider);
                        }
                    }
                }, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot bind provider service " + component, e);
            }
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /** Adding a callback again merges the new selector and flags into its registration. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        CallbackRecord record = findCallback(callback);
        if (record == null) {
            mCallbacks.add(new CallbackRecord(selector, callback, flags));
        } else {
            record.mFlags |= flags;
            record.mSelector = new MediaRouteSelector.Builder()
                    .addSelector(record.mSelector).addSelector(selector).build();
        }
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        CallbackRecord record = findCallback(callback);
        if (record != null) {
            mCallbacks.remove(record);
            updateDiscoveryRequest();
        }
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /** The default route first, then the routes of each provider. */
    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>(mSystemProvider.mRoutes);
        for (ProviderInfo provider : mProviders) {
            routes.addAll(provider.mRoutes);
        }
        return routes;
    }

    /** The synthetic system provider first, then the registered providers. */
    public List<ProviderInfo> getProviders() {
        List<ProviderInfo> providers = new ArrayList<>();
        providers.add(mSystemProvider);
        providers.addAll(mProviders);
        return providers;
    }

    /** Routes that are no longer published are ignored. */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (!route.mProvider.mRoutes.contains(route)
                || (route.mProvider != mSystemProvider && !mProviders.contains(route.mProvider))) {
            Log.w(TAG, "Ignoring attempt to select removed route: " + route);
            return;
        }
        setSelectedRoute(route);
    }

    /** Falls back to the default route when the selected route does not match the selector. */
    public void updateSelectedRoute(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (!mSelectedRoute.isDefault() && !mSelectedRoute.matchesSelector(selector)) {
            setSelectedRoute(mDefaultRoute);
        }
    }

    /** Only kept: this stand-in has no system route that a session could be linked to. */
    public void setMediaSession(Object mediaSession) {
        mMediaSession = mediaSession;
    }

    void addProvider(ComponentName component, MediaRouteProvider provider) {
        ProviderInfo existing = findProvider(component);
        if (existing != null) {
            if (existing.mProvider == provider) {
                return;
            }
            removeProvider(existing.mProvider);
        }
        ProviderInfo info = new ProviderInfo(component, provider);
        mProviders.add(info);
        provider.mRouter = this;
        provider.setDiscoveryRequest(mDiscoveryRequest);
        syncRoutes(info);
    }

    /** Takes the provider's routes away, as if it had published none. */
    void removeProvider(MediaRouteProvider provider) {
        for (ProviderInfo info : mProviders) {
            if (info.mProvider == provider) {
                provider.mRouter = null;
                mProviders.remove(info);
                info.mRemoved = true;
                syncRoutes(info);
                return;
            }
        }
    }

    void onProviderChanged(MediaRouteProvider provider) {
        for (ProviderInfo info : mProviders) {
            if (info.mProvider == provider) {
                syncRoutes(info);
                return;
            }
        }
    }

    /**
     * Brings the provider's routes in line with its descriptor. A route keeps its RouteInfo while
     * its descriptor id stays published; a new descriptor for it counts as a change.
     */
    private void syncRoutes(ProviderInfo info) {
        MediaRouteProviderDescriptor descriptor = info.mProvider.getDescriptor();
        List<MediaRouteDescriptor> descriptors = descriptor == null || info.mRemoved
                ? Collections.<MediaRouteDescriptor>emptyList() : descriptor.getRoutes();
        List<RouteInfo> old = new ArrayList<>(info.mRoutes);
        List<RouteInfo> routes = new ArrayList<>();
        List<RouteInfo> added = new ArrayList<>();
        List<RouteInfo> changed = new ArrayList<>();
        for (MediaRouteDescriptor d : descriptors) {
            if (findRoute(routes, d.getId()) != null) {
                Log.w(TAG, "Ignoring route with duplicate id: " + d);
                continue;
            }
            RouteInfo route = findRoute(old, d.getId());
            if (route == null) {
                route = new RouteInfo(this, info, d);
                added.add(route);
            } else {
                old.remove(route);
                if (route.mDescriptor != d) {
                    route.mDescriptor = d;
                    changed.add(route);
                }
            }
            routes.add(route);
        }
        info.mRoutes.clear();
        info.mRoutes.addAll(routes);

        for (RouteInfo route : old) {
            dispatch(EVENT_REMOVED, route);
        }
        for (RouteInfo route : added) {
            dispatch(EVENT_ADDED, route);
        }
        for (RouteInfo route : changed) {
            dispatch(EVENT_CHANGED, route);
        }
        if (old.contains(mSelectedRoute)) {
            setSelectedRoute(mDefaultRoute);
        }
    }

    /** Releases the old route's controller, then creates and selects the new one's. */
    private void setSelectedRoute(RouteInfo route) {
        if (mSelectedRoute == route) {
            return;
        }
        RouteInfo old = mSelectedRoute;
        if (mSelectedController != null) {
            mSelectedController.onUnselect();
            mSelectedController.onRelease();
            mSelectedController = null;
        }
        dispatch(EVENT_UNSELECTED, old);

        mSelectedRoute = route;
        MediaRouteProvider provider = route.mProvider.mProvider;
        if (provider != null) {
            mSelectedController = provider.onCreateRouteController(route.mDescriptor.getId());
            if (mSelectedController != null) {
                mSelectedController.onSelect();
            }
        }
        dispatch(EVENT_SELECTED, route);
    }

    /**
     * Providers discover while a callback asks for discovery or an active scan. The request
     * selects every category any callback is interested in.
     */
    private void updateDiscoveryRequest() {
        boolean discover = false;
        boolean activeScan = false;
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (CallbackRecord record : mCallbacks) {
            builder.addSelector(record.mSelector);
            if ((record.mFlags & (CALLBACK_FLAG_REQUEST_DISCOVERY
                    | CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)) != 0) {
                discover = true;
            }
            if ((record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
                activeScan = true;
            }
        }
        MediaRouteSelector selector = builder.build();
        MediaRouteDiscoveryRequest request = discover && (activeScan || !selector.isEmpty())
                ? new MediaRouteDiscoveryRequest(selector, activeScan) : null;
        if (request == null ? mDiscoveryRequest == null : request.equals(mDiscoveryRequest)) {
            return;
        }
        mDiscoveryRequest = request;
        for (ProviderInfo provider : mProviders) {
            provider.mProvider.setDiscoveryRequest(request);
        }
    }

    private void sendControlRequest(RouteInfo route, Intent intent,
            ControlRequestCallback callback) {
        if (intent == null) {
            throw new IllegalArgumentException("intent must not be null");
        }
        if (route == mSelectedRoute && mSelectedController != null
                && mSelectedController.onControlRequest(intent, callback)) {
            return;
        }
        if (callback != null) {
            callback.onError(null, null);
        }
    }

    /** Posts the event; each callback whose selector matches the route gets it. */
    private void dispatch(final int event, final RouteInfo route) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<>(mCallbacks)) {
                    // Every callback is filtered by its selector here. The library skips that
                    // filter for callbacks registered with CALLBACK_FLAG_UNFILTERED_EVENTS, a flag
                    // this stub does not define.
                    if (!mCallbacks.contains(record) || !route.matchesSelector(record.mSelector)) {
                        continue;
                    }
                    Callback cb = record.mCallback;
                    switch (event) {
                        case EVENT_ADDED:
                            cb.onRouteAdded(MediaRouter.this, route);
                            break;
                        case EVENT_REMOVED:
                            cb.onRouteRemoved(MediaRouter.this, route);
                            break;
                        case EVENT_CHANGED:
                            cb.onRouteChanged(MediaRouter.this, route);
                            break;
                        case EVENT_SELECTED:
                            cb.onRouteSelected(MediaRouter.this, route);
                            break;
                        case EVENT_UNSELECTED:
                            cb.onRouteUnselected(MediaRouter.this, route);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private CallbackRecord findCallback(Callback callback) {
        for (CallbackRecord record : mCallbacks) {
            if (record.mCallback == callback) {
                return record;
            }
        }
        return null;
    }

    private ProviderInfo findProvider(ComponentName component) {
        for (ProviderInfo info : mProviders) {
            if (info.mComponent.equals(component)) {
                return info;
            }
        }
        return null;
    }

    private static RouteInfo findRoute(List<RouteInfo> routes, String descriptorId) {
        for (RouteInfo route : routes) {
            if (route.mDescriptor.getId().equals(descriptorId)) {
                return route;
            }
        }
        return null;
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector;
        int mFlags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            mSelector = selector;
            mCallback = callback;
            mFlags = flags;
        }
    }

    /** Route events. Every method does nothing unless overridden. */
    public static abstract class Callback {

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /** Answer to a control request. Every method does nothing unless overridden. */
    public static abstract class ControlRequestCallback {

        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    /** A provider as the router sees it: its component and its current routes. */
    public static final class ProviderInfo {
        final ComponentName mComponent;
        final MediaRouteProvider mProvider;
        final List<RouteInfo> mRoutes = new ArrayList<>();
        boolean mRemoved;

        ProviderInfo(ComponentName component, MediaRouteProvider provider) {
            mComponent = component;
            mProvider = provider;
        }

        /** Null for the synthetic system provider. */
        public MediaRouteProvider getProviderInstance() {
            return mProvider;
        }

        public String getPackageName() {
            return mComponent.getPackageName();
        }

        public List<RouteInfo> getRoutes() {
            return Collections.unmodifiableList(new ArrayList<>(mRoutes));
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteProviderInfo{ packageName=" + getPackageName() + " }";
        }
    }

    /**
     * A route. Its id is "<provider component, short form>:<descriptor id>", e.g.
     * "com.example/.route.ExampleProviderService:1234". Its data comes from the latest descriptor.
     */
    public static final class RouteInfo {

        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        final MediaRouter mRouter;
        final ProviderInfo mProvider;
        final String mUniqueId;
        MediaRouteDescriptor mDescriptor;

        RouteInfo(MediaRouter router, ProviderInfo provider, MediaRouteDescriptor descriptor) {
            mRouter = router;
            mProvider = provider;
            mDescriptor = descriptor;
            mUniqueId = provider.mComponent.flattenToShortString() + ":" + descriptor.getId();
        }

        public ProviderInfo getProvider() {
            return mProvider;
        }

        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mDescriptor.getName();
        }

        public Bundle getExtras() {
            return mDescriptor.getExtras();
        }

        public int getPlaybackType() {
            return mDescriptor.getPlaybackType();
        }

        /** Descriptors here have no enabled flag, so every route is enabled. */
        public boolean isEnabled() {
            return true;
        }

        public boolean isDefault() {
            return this == mRouter.mDefaultRoute;
        }

        public boolean isSelected() {
            return this == mRouter.mSelectedRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector == null) {
                throw new IllegalArgumentException("selector must not be null");
            }
            return selector.matchesControlFilters(mDescriptor.getControlFilters());
        }

        public boolean supportsControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            for (IntentFilter filter : mDescriptor.getControlFilters()) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        /** Goes to the controller of this route if it is selected; otherwise answers onError. */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            mRouter.sendControlRequest(this, intent, callback);
        }

        public void requestSetVolume(int volume) {
            MediaRouteProvider.RouteController controller = mRouter.mSelectedController;
            if (this == mRouter.mSelectedRoute && controller != null) {
                controller.onSetVolume(
                        Math.max(0, Math.min(volume, mDescriptor.getVolumeMax())));
            }
        }

        public void requestUpdateVolume(int delta) {
            MediaRouteProvider.RouteController controller = mRouter.mSelectedController;
            if (this == mRouter.mSelectedRoute && controller != null && delta != 0) {
                controller.onUpdateVolume(delta);
            }
        }

        public void select() {
            mRouter.selectRoute(this);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ uniqueId=" + mUniqueId + ", name=" + getName()
                    + ", playbackType=" + getPlaybackType() + " }";
        }
    }
}
