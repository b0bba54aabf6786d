// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Publishes routes to the router in this process. Descriptor and discovery request changes are
 * delivered later on the main looper, once per burst of changes.
 */
public abstract class MediaRouteProvider {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRouteProviderDescriptor mDescriptor;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private boolean mPendingDescriptorChange;
    private boolean mPendingDiscoveryRequestChange;

    /** The router this provider is registered with, set and cleared by the router. */
    MediaRouter mRouter;

    private final Runnable mDeliverDescriptor = new Runnable() {
        @Override
        public void run() {
            mPendingDescriptorChange = false;
            if (mRouter != null) {
                mRouter.onProviderChanged(MediaRouteProvider.this);
            }
        }
    };

    private final Runnable mDeliverDiscoveryRequest = new Runnable() {
        @Override
        public void run() {
            mPendingDiscoveryRequestChange = false;
            onDiscoveryRequestChanged(mDiscoveryRequest);
        }
    };

    public MediaRouteProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    public final MediaRouteDiscoveryRequest getDiscoveryRequest() {
        return mDiscoveryRequest;
    }

    /** Stores the request; onDiscoveryRequestChanged follows on the main looper if it changed. */
    public final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (request == null ? mDiscoveryRequest == null : request.equals(mDiscoveryRequest)) {
            return;
        }
        mDiscoveryRequest = request;
        if (!mPendingDiscoveryRequestChange) {
            mPendingDiscoveryRequestChange = true;
            mHandler.post(mDeliverDiscoveryRequest);
        }
    }

    /** Called on the main looper with the latest request, which may be null. */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /** Stores the descriptor; the router updates its routes from it on the main looper. */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        if (mDescriptor == descriptor) {
            return;
        }
        mDescriptor = descriptor;
        if (!mPendingDescriptorChange) {
            mPendingDescriptorChange = true;
            mHandler.post(mDeliverDescriptor);
        }
    }

    /** Returns the controller of the route with this descriptor id, or null if it is unknown. */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    /** Controls one selected route. Every method does nothing unless overridden. */
    public static abstract class RouteController {

        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect() {
        }

        public void onSetVolume(int volume) {
        }

        public void onUpdateVolume(int delta) {
        }

        /** Returns true if the request is handled, in which case it must answer the callback. */
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
