package com.lge.media.musicflow.upnp;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * The app's UPnP service: started by MediaRouteService and MultiroomRemotePlayService, which binds
 * it and casts the binder to AndroidUpnpService.
 */
public class MultiroomUpnpService extends AndroidUpnpServiceImpl {
}
