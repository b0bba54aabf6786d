/*
 * Hosts the support-library media route provider service, creating one MultiroomRouteProvider
 * lazily and releasing its remote binding on destroy.
 */
package com.lge.media.musicflow.route;

import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderService;

public class MultiroomMediaRouteProviderService extends MediaRouteProviderService {

    private MultiroomRouteProvider routeProvider = null;

    public MultiroomMediaRouteProviderService() {
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        if (routeProvider == null) {
            routeProvider = new MultiroomRouteProvider(this);
        }
        return routeProvider;
    }

    @Override
    public void onDestroy() {
        // The provider is unbound and dropped before superclass teardown, so a later
        // onCreateMediaRouteProvider builds a fresh one.
        if( routeProvider != null ) {
            routeProvider.unbindRemoteService();
        }
        routeProvider = null;
        super.onDestroy();
    }
}
