// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.app;

import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

/**
 * Fragment that keeps a router callback registered, with the fragment's selector and flags,
 * while it is started.
 */
public class MediaRouteDiscoveryFragment extends Fragment {

    private MediaRouter mRouter;
    private MediaRouteSelector mSelector;
    private MediaRouter.Callback mCallback;

    public MediaRouteDiscoveryFragment() {
    }

    /** The router of the fragment's application; needs the fragment to be attached. */
    public MediaRouter getMediaRouter() {
        if (mRouter == null) {
            mRouter = MediaRouter.getInstance(getContext());
        }
        return mRouter;
    }

    /** The selector set with setRouteSelector, or an empty one. */
    public MediaRouteSelector getRouteSelector() {
        if (mSelector == null) {
            mSelector = new MediaRouteSelector.Builder().build();
        }
        return mSelector;
    }

    /** A new selector takes effect at once when the fragment is started. */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (selector.equals(mSelector)) {
            return;
        }
        mSelector = selector;
        if (mCallback != null) {
            mRouter.removeCallback(mCallback);
            mRouter.addCallback(mSelector, mCallback, onPrepareCallbackFlags());
        }
    }

    public MediaRouter.Callback onCreateCallback() {
        return new MediaRouter.Callback() {
        };
    }

    public int onPrepareCallbackFlags() {
        return MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;
    }

    @Override
    public void onStart() {
        super.onStart();
        mCallback = onCreateCallback();
        if (mCallback != null) {
            getMediaRouter().addCallback(getRouteSelector(), mCallback, onPrepareCallbackFlags());
        }
    }

    @Override
    public void onStop() {
        if (mCallback != null) {
            mRouter.removeCallback(mCallback);
            mCallback = null;
        }
        super.onStop();
    }
}
