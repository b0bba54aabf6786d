// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service that hosts a provider in this process. It creates the provider in onCreate and
 * registers it with the application's router under this service's component name (so the
 * provider is known even when the service is started by other means than the router's bind).
 * Binding with SERVICE_INTERFACE returns a binder that hands the provider to the router.
 */
public abstract class MediaRouteProviderService extends Service {

    public static final String SERVICE_INTERFACE = "android.media.MediaRouteProviderService";

    private MediaRouteProvider mProvider;

    public abstract MediaRouteProvider onCreateMediaRouteProvider();

    public MediaRouteProvider getMediaRouteProvider() {
        return mProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (ensureProvider()) {
            MediaRouter.getInstance(this).addProvider(new ComponentName(this, getClass()), mProvider);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction()) && ensureProvider()) {
            return new ProviderBinder(mProvider);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        if (mProvider != null) {
            MediaRouter.getInstance(this).removeProvider(mProvider);
            mProvider = null;
        }
        super.onDestroy();
    }

    private boolean ensureProvider() {
        if (mProvider == null) {
            mProvider = onCreateMediaRouteProvider();
        }
        return mProvider != null;
    }

    /** Binder returned to in-process clients; the router takes the provider from it. */
    static final class ProviderBinder extends Binder {
        final MediaRouteProvider mProvider;

        ProviderBinder(MediaRouteProvider provider) {
            mProvider = provider;
        }
    }
}
