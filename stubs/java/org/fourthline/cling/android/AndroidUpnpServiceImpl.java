// Stand-in for org.fourthline.cling.android.AndroidUpnpServiceImpl, the Android part of Cling that
// jupnp does not have: a Service that runs jupnp's UpnpServiceImpl (default configuration) and hands
// it out through its binder, an AndroidUpnpService. The phone's network interfaces are jupnp's:
// the setting org.jupnp.network.useInterfaces (system property) may also name a loopback interface,
// which points the service at this machine.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;

    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        // jupnp refuses to run its default configuration on Android unless its runtime check is off,
        // and its default configuration leaves the stream client without settings.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
            @Override
            public StreamClient createStreamClient() {
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }

            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new SettingNetworkAddressFactory(streamListenPort, multicastResponsePort);
            }
        });
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }

    /**
     * jupnp's network address factory, which skips loopback interfaces even when the setting
     * org.jupnp.network.useInterfaces names them; this one takes a loopback interface named there.
     */
    public static class SettingNetworkAddressFactory extends NetworkAddressFactoryImpl {

        public SettingNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            super(streamListenPort, multicastResponsePort);
        }

        @Override
        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
            return iface.isLoopback() && iface.isUp() && useInterfaces.contains(iface.getName())
                    || super.isUsableNetworkInterface(iface);
        }

        @Override
        protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
            return address.isLoopbackAddress() && address instanceof Inet4Address && useInterfaces.contains(iface.getName())
                    || super.isUsableAddress(iface, address);
        }
    }
}
