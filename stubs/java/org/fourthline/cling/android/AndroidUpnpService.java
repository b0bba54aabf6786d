// Stand-in for org.fourthline.cling.android.AndroidUpnpService, the Android part of Cling that jupnp
// does not have: what the binder of the app's UPnP service hands out. Only the members the app calls.
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
