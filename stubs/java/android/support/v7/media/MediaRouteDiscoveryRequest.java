// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

/**
 * What the router asks providers to discover: routes matching a selector, with or without an
 * active scan.
 */
public final class MediaRouteDiscoveryRequest {

    private final MediaRouteSelector mSelector;
    private final boolean mActiveScan;

    public MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
        mActiveScan = activeScan;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    public boolean isActiveScan() {
        return mActiveScan;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRouteDiscoveryRequest)) {
            return false;
        }
        MediaRouteDiscoveryRequest other = (MediaRouteDiscoveryRequest) o;
        return mSelector.equals(other.mSelector) && mActiveScan == other.mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() ^ (mActiveScan ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DiscoveryRequest{ selector=" + mSelector + ", activeScan=" + mActiveScan + " }";
    }
}
