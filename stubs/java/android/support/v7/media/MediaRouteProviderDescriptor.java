// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Everything a provider publishes: the list of its routes. */
public final class MediaRouteProviderDescriptor {

    private final List<MediaRouteDescriptor> mRoutes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = Collections.unmodifiableList(routes);
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return mRoutes;
    }

    @Override
    public String toString() {
        return "MediaRouteProviderDescriptor{ routes=" + mRoutes + " }";
    }

    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> mRoutes = new ArrayList<>();

        public Builder() {
        }

        public Builder addRoute(MediaRouteDescriptor route) {
            if (route == null) {
                throw new IllegalArgumentException("route must not be null");
            }
            if (mRoutes.contains(route)) {
                throw new IllegalArgumentException("route descriptor already added");
            }
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<>(mRoutes));
        }
    }
}
