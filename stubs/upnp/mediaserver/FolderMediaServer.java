/*
 * Stand-in for a UPnP media server on the LAN (a NAS or a computer sharing its music): a jupnp
 * LocalDevice of type urn:schemas-upnp-org:device:MediaServer:1 with a ContentDirectory computed from
 * a folder of audio files (FolderContentDirectory), announced, found and answered by its own jupnp
 * UpnpService on the network interfaces of the setting org.jupnp.network.useInterfaces (system
 * property; naming the loopback interface makes it reachable by the app on this machine), and an HTTP
 * server on the loopback address that streams the folder's files. Leaving (stop) says goodbye on the
 * network. Run alone (class path as in the README, without android-all):
 *   java -Dorg.jupnp.network.useInterfaces=lo -cp CLASS_PATH mediaserver.FolderMediaServer FOLDER [NAME]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Shares a folder as a UPnP media server through one chain of steps, each needing the one before
 * it. A loopback HTTP server on a free port starts first, since the ContentDirectory needs its
 * bound address and port to build the /media/ base URI. The jupnp service is then bound so that
 * every call reaches that single directory. The device gets a random UDN on each construction and
 * a plain generated 48x48 PNG icon. It is added to the registry only after the UpnpService has
 * started. stop() shuts UPnP down before HTTP, and a file is sent whole, with a 404 for any other
 * method or for an id that does not resolve.
 */
public class FolderMediaServer {
    public static final String MANUFACTURER = "Stand-in Audio";

    private final HttpServer httpServer;
    private final FolderContentDirectory directory;
    private final LocalDevice device;
    private final UpnpService upnpService;

    public FolderMediaServer(File folder, String name) throws Exception {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/media/", this::serve);
        httpServer.start();
        InetSocketAddress address = httpServer.getAddress();
        directory = new FolderContentDirectory(folder,
                new URI("http", null, address.getAddress().getHostAddress(), address.getPort(), "/media/", null, null));

        LocalService<FolderContentDirectory> service = new AnnotationLocalServiceBinder().read(FolderContentDirectory.class);
        service.setManager(new DefaultServiceManager<FolderContentDirectory>(service, FolderContentDirectory.class) {
            @Override
            protected FolderContentDirectory createServiceInstance() {
                return directory;
            }
        });
        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(name, new ManufacturerDetails(MANUFACTURER), new ModelDetails("Folder Server", "Shares a folder of music", "1")),
                new Icon("image/png", 48, 48, 24, "icon.png", icon()), service);

        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            public StreamClient createStreamClient() {
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(),
                        networkAddressFactory.getStreamListenPort()));
            }

            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new AndroidUpnpServiceImpl.SettingNetworkAddressFactory(streamListenPort, multicastResponsePort);
            }
        });
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
    }

    public UDN getUdn() {
        return device.getIdentity().getUdn();
    }

    /** Leaves the network (byebye) and stops serving. */
    public void stop() {
        upnpService.shutdown();
        httpServer.stop(0);
    }

    /** GET and HEAD of a file of the folder, under /media/ followed by its object id. */
    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        File file;
        try {
            file = directory.resolve(exchange.getRequestURI().getPath().substring("/media/".length()));
        } catch (ContentDirectoryException e) {
            file = null;
        }
        if (file == null || file.isDirectory() || !(method.equals("GET") || method.equals("HEAD"))) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", FolderContentDirectory.mimeType(file));
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        }
        exchange.close();
    }

    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x15, 0x65, 0xc0));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        FolderMediaServer server = new FolderMediaServer(new File(args[0]), args.length > 1 ? args[1] : "Folder Media Server");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Media server " + server.getUdn() + " sharing " + args[0]);
        Thread.currentThread().join();
    }
}
