/*
 * Publishes a UPnP MediaServer LocalDevice whose only service is the annotated
 * MusicContentDirectory, and serves item files over an AsyncHttpServer on port 8192. Each request
 * path is treated as an item id; an id not in the audio-/image-item-<uuid>-<index> form is rebuilt
 * around this device's UDN, then looked up in MediaNodeRegistry, and an item node's key is opened
 * as a file path. GET sends the file with a MIME type guessed from its extension, HEAD sends only
 * length and range headers, and ids with no item behind them get 404. The constructor starts the
 * server; stop() halts it.
 */
package com.lge.media.musicflow.server;

import android.os.Build;
import android.webkit.MimeTypeMap;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.lge.media.musicflow.upnp.MediaNode;
import com.lge.media.musicflow.upnp.MediaNodeRegistry;
import com.lge.media.musicflow.upnp.MusicContentDirectory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

public class MediaServerDevice {

    private static final String PREFIX_AUDIO = "audio-item-";
    private static final String PREFIX_IMAGE = "image-item-";

    /**
     * Matches "audio-item-" or "image-item-" at the very start of the input; the replace calls
     * escape the hyphens.
     */
    private static final String PREFIX_PATTERN =
            "^(" + PREFIX_AUDIO.replace("-", "\\-") + "|" +
                    PREFIX_IMAGE.replace("-", "\\-") + ")";
    /**
     * The prefix, a UUID in 8-4-4-4-12 hex groups, a hyphen and a decimal index, e.g.
     * "audio-item-0123abcd-0123-4567-89ab-0123456789ab-42".
     */
    private static final String ITEM_ID_PATTERN = PREFIX_PATTERN +
            "[a-fA-F0-9]{8}\\-[a-fA-F0-9]{4}\\-[a-fA-F0-9]{4}\\-[a-fA-F0-9]{4}\\-[a-fA-F0-9]{12}\\-\\d+";

    private LocalDevice device;
    private AsyncHttpServer httpServer;

    public MediaServerDevice(UUID uuid, Icon icon) throws ValidationException {

        UDADeviceType deviceType = new UDADeviceType("MediaServer", 1);

        DeviceDetails details = new DeviceDetails(
                "Music Flow Media Server" + " (" + Build.MODEL + ")",
                new ManufacturerDetails("Example Corp"),
                new ModelDetails("Music Flow", "Music Flow Media Server", "v1")
        );

        final AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        // Builds the service description from MusicContentDirectory's annotations; the manager
        // then supplies the instance that serves its actions.
        final LocalService service = binder.read(MusicContentDirectory.class);
        service.setManager(new DefaultServiceManager<MusicContentDirectory>(service, MusicContentDirectory.class));

        UDN udn = new UDN(uuid);
        device = new LocalDevice(new DeviceIdentity(udn), deviceType, details, icon, service);

        httpServer = new AsyncHttpServer();

        HttpServerRequestCallback fileHandler = new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Drops only the leading slash, so "/audio-item-…" becomes the bare item id.
                String itemId = request.getPath().replaceFirst("/", "");
                if (!matchesItemId(itemId)) {
                    itemId = rebuildItemPath(itemId);
                }

                String itemKey = null;
                // Only item nodes yield a file key; an unknown id or a container node leaves
                // itemKey null and ends in 404.
                if (MediaNodeRegistry.contains(itemId)) {
                    MediaNode node = MediaNodeRegistry.find(itemId);
                    if (node.isItem()) {
                        itemKey = node.getItemKey();
                    }
                }

                if (itemKey != null) {
                    File file = new File(itemKey);
                    String contentType = null;
                    try {
                        // The extension is taken after the last '.' of the canonical path, so
                        // "/music/A.MP3" looks up "mp3"; no dot or an IOException leaves
                        // contentType null and falls back to application/octet-stream.
                        int pos = file.getCanonicalPath().lastIndexOf('.');
                        if (pos >= 0) {
                            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                            contentType = mimeMap.getMimeTypeFromExtension(file.getCanonicalPath().substring(pos + 1).toLowerCase());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    response.setContentType(contentType);

                    String method = request.getMethod();
                    if (method.equals("GET")) {
                        response.sendFile(file);
                        if (contentType.startsWith("image")) {
                            response.end();
                        }
                    }
                    if (method.equals("HEAD")) {
                        // HEAD: send only the headers
                        Headers headers = response.getHeaders();
                        headers.set("Accept-Ranges", "bytes");
                        // file.length() is 0 for a missing file, so the header then reports zero
                        // bytes.
                        headers.set("Content-Length", String.valueOf(file.length()));
                        response.writeHead();
                    }
                } else {
                    response.code(404);
                    response.send("Error 404, file not found.");
                    response.end();
                }
            }
        };

        // Only GET and HEAD are routed; the path regex admits letters, digits, underscore, slash
        // and hyphen, so paths with other characters, such as '.', never reach the handler.
        httpServer.addAction("HEAD", "[\\w/\\-]*", fileHandler);
        httpServer.get("[\\w/\\-]*", fileHandler);
        // server errors are ignored
        httpServer.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {

            }
        });
        // The server starts listening as the constructor's last step; stop() is its only shutdown.
        httpServer.listen(8192);
    }

    /**
     * Check whether item id is in valid format.
     * Item id should follow the format [audio|image]-item-[device uuid]-[path index].
     * This method is only for the file access.
     */
    private boolean matchesItemId(String value) {
        return Pattern.matches(ITEM_ID_PATTERN, value);
    }

    /**
     * If incoming item id is malformed, try to find out
     * prefix [audio|image]-item- and overwrite device uuid
     */
    private String rebuildItemPath(String itemId) {
        // Returns "" when the prefix is absent.
        String rebuiltId = "";
        Pattern pattern = Pattern.compile(PREFIX_PATTERN);
        Matcher matcher = pattern.matcher(itemId);
        if (matcher.find()) {
            rebuiltId += itemId.substring(matcher.start(), matcher.end());
            rebuiltId += getDevice().getIdentity().getUdn().getIdentifierString() + "-";
            // The index is whatever follows the last hyphen: "audio-item-bad-7" becomes
            // "audio-item-" plus this device's UDN identifier, "-" and "7".
            String index = itemId.substring(itemId.lastIndexOf("-") + 1);
            rebuiltId += index;
        }
        return rebuiltId;
    }

    public void stop() {
        httpServer.stop();
    }

    public LocalDevice getDevice() {
        return device;
    }

}
