/*
 * Keeps one asynchronous TCP socket per speaker address and exchanges JSON messages over it, each
 * framed by a type byte and a 4-byte length. Outgoing requests go through connect and sendRequest,
 * and are AES encrypted when the matching route's flag asks for it. Incoming bytes are reassembled
 * per address in onDataReceived, using pendingBuffers for split headers and partialMessages for
 * split payloads, then handed to dispatchMessage. dispatchMessage decrypts, parses the "msg" field
 * into a RouteMessageType, and delivers the result to one-shot per-address ResponseCallbacks and
 * to type-wide MessageCallbacks. A single shared Timer pings every tracked address and disconnects
 * the ones that stay silent; notifyDisconnected then clears that address's state.
 */
package com.lge.media.musicflow.route;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.lge.media.musicflow.crypto.MultiroomCipher;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SpeakerAliveRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the process-wide singleton; it is the closed callback of every socket it opens and
 * listens to route changes so it can pause pinging.
 */
public class AsyncSocketManager implements com.koushikdutta.async.callback.CompletedCallback, MediaRouteService.RouteListener {

    /**
     * Maps a message type to weak references of listeners that receive every message of that type
     * from any address; it is guarded by callbackLock and is assigned in the constructor.
     */
    protected static org.springframework.util.MultiValueMap<RouteMessageType, WeakReference<MessageCallback>> callbacksByType;
    private static AsyncSocketManager instance;
    public static Charset utf8Charset;
    private static com.google.gson.Gson gson;
    /**
     * Guards callbacksByType in dispatchMessage, addMessageCallback and removeMessageCallback.
     */
    private static final Object callbackLock;
    /**
     * A synchronized list of weak references; notifyDisconnected copies it under its own lock
     * before calling out, so listeners may register or unregister during onDisconnected.
     */
    protected static List<WeakReference<DisconnectListener>> disconnectListeners;
    /**
     * Shared by all sends; sendRequest locks on the cipher object while encrypting.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    /**
     * At most one socket per address; connect closes any open socket it replaces.
     */
    private Map<InetSocketAddress, AsyncSocket> connections;
    /**
     * Per address and request type, the weak references here are one-shot: dispatchMessage removes
     * each callback it invokes.
     */
    protected Map<InetSocketAddress, Map<RouteMessageType, List<WeakReference<ResponseCallback>>>> messageCallbacks;
    /**
     * An entry mapped to null means no message is in progress for that address; a non-null entry
     * with a null buffer means the payload is being skipped.
     */
    private Map<InetSocketAddress, PartialMessage> partialMessages; // address : buffer
    /**
     * Holds at most four leftover bytes, fewer than one 5-byte header, to be prepended to the next
     * read.
     */
    private Map<InetSocketAddress, ByteBuffer> pendingBuffers; // address : incomplete header
    /**
     * Set when the last route is removed; while it is true the ping task does nothing, so counts
     * stop growing and nothing is disconnected.
     */
    private transient boolean noRoutes;
    /**
     * Number of unanswered pings tolerated before a disconnect; setPingTimeout derives it by
     * dividing a timeout by 5000 ms.
     */
    private int pingRetryLimit;
    private final long timeoutMillis;
    private final long pingIntervalMillis;
    private final SpeakerAliveRequest aliveRequest;
    /**
     * Address to a pair of (time of the last ping or reset, pings sent since then); any received
     * data resets it through startPinging.
     */
    private Map<InetSocketAddress, Pair<Long, Integer>> lastPingTimes;
    private Timer pingTimer;

    /**
     * When buffer is non-null, expectedLength is the full payload length and buffer holds the
     * bytes received so far; when buffer is null, expectedLength is the count of bytes still to
     * skip.
     */
    class PartialMessage {
        public boolean encrypted;
        public int expectedLength;
        public ByteBufferList buffer; // payload bytes received so far

        PartialMessage(boolean encrypted, int expectedLength, ByteBufferList buffer) {
            this.encrypted = encrypted;
            this.expectedLength = expectedLength;
            this.buffer = buffer;
        }
    }

    /**
     * Runs from the static initializer before gson, utf8Charset, callbackLock and
     * disconnectListeners are assigned, so it must not touch them; cipher setup failures are only
     * printed.
     */
    protected AsyncSocketManager() {
        this.connections = new ConcurrentHashMap<>();
        this.messageCallbacks = new ConcurrentHashMap<>();
        this.partialMessages = new HashMap<>();
        this.pendingBuffers = new HashMap<>();
        this.noRoutes = false;
        this.pingRetryLimit = 4;
        this.timeoutMillis = 5000L;
        this.pingIntervalMillis = 1000L;
        this.aliveRequest = new SpeakerAliveRequest();
        this.lastPingTimes = new ConcurrentHashMap<>();
        this.pingTimer = null;
        AsyncSocketManager.callbacksByType = new org.springframework.util.LinkedMultiValueMap<RouteMessageType, WeakReference<MessageCallback>>();
        this.initCiphers();
    }

    /**
     * Maps encrypted type codes 16 and 17 to their plain counterparts 0 and 1; any other code is
     * returned unchanged, so 0x12 stays 0x12 and onDataReceived rejects it as malformed.
     */
    private byte normalizeMessageType(byte type) {
        if (type == 16) {
            type = 0;
        } else if (type == 17) {
            type = 1;
        }
        return type;
    }

    public static AsyncSocketManager getInstance() {
        return AsyncSocketManager.instance;
    }

    public static <T> T fromJson(final String json, final Class<T> clazz) {
        return AsyncSocketManager.gson.fromJson(json, clazz);
    }

    /**
     * Returns null for an empty array or on any decryption or decoding error, which makes
     * dispatchMessage drop the message; doFinal returns the cipher to its initialized state, so
     * every message is decrypted with the same key and IV.
     */
    private String decrypt(final byte[] array) {
        if (array.length == 0) {
            return null;
        }
        try {
            return new String(this.decryptCipher.doFinal(array), "UTF-8");
        }
        catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Called on connect and on every data read; each call resets the address to (now, 0), so any
     * incoming data counts as proof of life. The timer is created once and shared by all
     * addresses, ticking every 1000 ms.
     */
    private synchronized void startPinging(final InetSocketAddress inetSocketAddress, final AsyncSocket socket) {
        if (socket.isOpen()) {
            this.lastPingTimes.put(inetSocketAddress, new Pair<Long, Integer>(System.currentTimeMillis(), 0));
            if (this.pingTimer == null) {
                (this.pingTimer = new Timer()).scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Skipping the whole tick leaves every timestamp unchanged, so pings
                        // resume once a route is added again.
                        if (AsyncSocketManager.this.noRoutes) {
                            return;
                        }
                        final long currentTimeMillis = System.currentTimeMillis();
                        for (final Map.Entry<InetSocketAddress, Pair<Long, Integer>> entry : AsyncSocketManager.this.lastPingTimes.entrySet()) {
                            final InetSocketAddress inetSocketAddress = entry.getKey();
                            final long elapsed = currentTimeMillis - entry.getValue().first;
                            final int pingCount = entry.getValue().second;
                            String logMessage;
                            // Checked on every tick, whatever time has elapsed: with a limit of 4,
                            // the fifth ping raises the count to 5 and the following tick (about 1
                            // s later) disconnects.
                            if (pingCount <= AsyncSocketManager.this.pingRetryLimit) {
                                // A ping is due once at least 4500 ms have passed since the last
                                // ping or reset, e.g. elapsed 4600 gives 5100 >= 5000; with 1 s
                                // ticks this gives about one ping every 5 s.
                                if (5000L <= elapsed + 500L) {
                                    // sendRequest returns false when the address has no open
                                    // socket, which is treated as a dead connection.
                                    if (AsyncSocketManager.this.sendRequest(inetSocketAddress, AsyncSocketManager.this.aliveRequest, null)) {
                                        AsyncSocketManager.this.lastPingTimes.put(inetSocketAddress, new Pair<Long, Integer>(currentTimeMillis, pingCount + 1));
                                        logMessage = "ping (" + elapsed + ", " + pingCount + ") :" + inetSocketAddress;
                                    }
                                    else {
                                        // disconnect ends in removePingState, which removes this
                                        // entry and may cancel the timer from inside its own task;
                                        // Timer allows this, and the concurrent map's iterator
                                        // tolerates the removal.
                                        AsyncSocketManager.this.disconnect(inetSocketAddress);
                                        logMessage = "disconnect by failure:" + inetSocketAddress;
                                    }
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                AsyncSocketManager.this.disconnect(inetSocketAddress);
                                logMessage = "disconnect by timeout:" + inetSocketAddress;
                            }
                            Log.d("AsyncSocketManager", logMessage);
                        }
                    }
                }, 1000L, 1000L);
            }
        }
    }

    /**
     * Parses a complete message and dispatches it to the registered callbacks.
     *
     * @param encrypted whether the payload is encrypted
     */
    private synchronized void dispatchMessage(final InetSocketAddress inetSocketAddress, final DataEmitter emitter, final ByteBufferList data, final boolean encrypted) {
        try {
            String fullString;
            if (encrypted) {
                // The whole payload is decrypted in one call; an empty or failed result silently
                // drops the message.
                final byte[] bytes = data.getBytes(data.remaining());
                fullString = this.decrypt(bytes);
                if (TextUtils.isEmpty(fullString)) {
                    return;
                }
            }
            else {
                fullString = data.readString(AsyncSocketManager.utf8Charset);
            }
            final JSONObject jsonObject = new JSONObject(fullString);
            // The "msg" field must name a RouteMessageType constant exactly; an unknown name
            // throws IllegalArgumentException, which the outer catch prints, and the message is
            // dropped.
            final RouteMessageType value = RouteMessageType.valueOf(jsonObject.getString("msg"));
            // Product info is pushed to MediaRouteService before any callback sees the message,
            // and a failure there does not stop the callbacks.
            if (value == RouteMessageType.PRODUCT_INFO) {
                try {
                    MediaRouteService.updateProductInfo(inetSocketAddress, (ProductInfoResponse) AsyncSocketManager.gson.fromJson(jsonObject.toString(), value.responseType));
                }
                catch (Exception ex3) {
                    Log.e("AsyncSocketManager", "Exception on calling back: " + ex3);
                    ex3.printStackTrace();
                }
            }
            if (this.messageCallbacks.containsKey(inetSocketAddress)) {
                final Map<RouteMessageType, List<WeakReference<ResponseCallback>>> map = this.messageCallbacks.get(inetSocketAddress);
                if (map.containsKey(value)) {
                    final List<WeakReference<ResponseCallback>> callbacks = map.get(value);
                    // The stored list is a Collections.synchronizedList wrapper, which is its own
                    // lock, matching what sendRequest registers.
                    synchronized (callbacks) {
                    final Iterator<WeakReference<ResponseCallback>> iterator = callbacks.iterator();
                    while (iterator.hasNext()) {
                        final WeakReference weakReference = iterator.next();
                        if (weakReference == null || weakReference.get() == null) {
                            Log.w("AsyncSocketManager", "A callback has been collected as a garbage..." + value.toString());
                            iterator.remove();
                        }
                        else {
                            // The callback is removed before it is invoked and the loop breaks
                            // after a success, so each reply satisfies exactly one waiting
                            // request; if parsing or the callback throws, the next live callback
                            // is tried.
                            try {
                                final ResponseCallback callback = (ResponseCallback) weakReference.get();
                                iterator.remove();
                                callback.onMessageReceived((MultiroomResponse) AsyncSocketManager.gson.fromJson(jsonObject.toString(), value.responseType));
                                break;
                            }
                            catch (Exception ex) {
                                Log.e("AsyncSocketManager", "Exception on calling back: " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                    }
                }
            }
            final RouteMessageType value2 = RouteMessageType.valueOf(jsonObject.getString("msg"));
            // Types without a response class get no type-wide delivery; the message is parsed once
            // and the same object is passed to every listener, which runs while callbackLock is
            // held.
            if (value2 != null && value2.responseType != null) {
                try {
                    final Object parsed = AsyncSocketManager.gson.fromJson(jsonObject.toString(), value.responseType);
                    synchronized (AsyncSocketManager.callbackLock) {
                        final List<WeakReference<MessageCallback>> list = AsyncSocketManager.callbacksByType.get(value2);
                        if (list != null) {
                            final Iterator<WeakReference<MessageCallback>> iterator = list.iterator();
                            while (iterator.hasNext()) {
                                final WeakReference<MessageCallback> weakReference = iterator.next();
                                if (weakReference != null && weakReference.get() != null) {
                                    weakReference.get().onMessage(inetSocketAddress, parsed);
                                }
                                else {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            data.recycle();
        }
        catch (IllegalArgumentException | JSONException ex4) {
            ex4.printStackTrace();
        }
    }

    public static com.google.gson.Gson getGson() {
        return AsyncSocketManager.gson;
    }

    /**
     * Returns false only when no open socket exists, and in that case no callback is registered.
     * The callback is keyed by the request's own message type, so the reply must carry that same
     * "msg" value to reach it.
     */
    private boolean sendRequest(final InetSocketAddress inetSocketAddress, final MultiroomRequest<?> multiroomRequest, final ResponseCallback<?> responseCallback) {
        final AsyncSocket socket = this.connections.get(inetSocketAddress);
        if (socket == null || !socket.isOpen()) {
            return false;
        }
        if (responseCallback != null) {
            final RouteMessageType messageType = multiroomRequest.getMessageType();
            Map<RouteMessageType, List<WeakReference<ResponseCallback>>> messageCallbacks;
            List<WeakReference<ResponseCallback>> list = null;
            if (this.messageCallbacks.containsKey(inetSocketAddress)) {
                messageCallbacks = this.messageCallbacks.get(inetSocketAddress);
                list = messageCallbacks.get(messageType);
            }
            else {
                messageCallbacks = new ConcurrentHashMap<>();
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            // Wrapping makes the stored list its own lock, which dispatchMessage takes while
            // iterating it.
            final List<WeakReference<ResponseCallback>> synchronizedList = Collections.synchronizedList(list);
            synchronizedList.add(new WeakReference<ResponseCallback>(responseCallback));
            messageCallbacks.put(messageType, synchronizedList);
            this.messageCallbacks.put(inetSocketAddress, messageCallbacks);
        }
        // Encryption is chosen per route: the route with this address must have a flag whose high
        // nibble is 0x1, e.g. 0x11 encrypts while 0x01 or 0x21 does not; with no matching route
        // the request is sent plain.
        final Iterator<MusicFlowRoute> iterator = MediaRouteService.getDevices().values().iterator();
        boolean encrypt;
        while (true) {
            final boolean hasNext = iterator.hasNext();
            // Reset on every pass, so running out of routes leaves encrypt false.
            encrypt = false;
            if (!hasNext) {
                break;
            }
            final MusicFlowRoute musicFlowRoute = iterator.next();
            if (!musicFlowRoute.getSocketAddress().equals(inetSocketAddress) || (musicFlowRoute.getEncrypted() & 0xF0) != 0x10) {
                continue;
            }
            encrypt = true;
            break;
        }
        ByteBuffer byteBuffer;
        // A successful encryption breaks out of the labeled block; on a padding or block-size
        // error the plain buffer is built instead.
        build: {
            if (encrypt) {
                try {
                    synchronized (this.encryptCipher) {
                        byteBuffer = multiroomRequest.toEncryptByteBuffer(this.encryptCipher);
                    }
                    break build;
                }
                catch (BadPaddingException | IllegalBlockSizeException ex2) {
                    ex2.printStackTrace();
                }
            }
            byteBuffer = multiroomRequest.toByteBuffer();
        }
        // Frame layout: a type byte (16 encrypted, 0 plain), the payload length as a big-endian
        // int (ByteBuffer's default order), then the payload; e.g. a 30-byte payload gives a
        // 35-byte packet starting 00 00 00 00 1E.
        final int capacity = byteBuffer.capacity();
        final ByteBuffer packet = ByteBuffer.allocate(5 + capacity);
        if (encrypt) {
            packet.put((byte) 16);
        }
        else {
            packet.put((byte) 0);
        }
        packet.putInt(capacity);
        packet.put(byteBuffer);
        // The puts advanced the position to the end, so rewinding makes the write start at the
        // type byte.
        packet.rewind();
        socket.write(new ByteBufferList(packet));
        return true;
    }

    /**
     * Clears the ping entry and the reassembly state first, so a later connection starts parsing
     * at a header boundary. Cleared listener references are skipped but not pruned, and waiting
     * response callbacks are dropped last without being called.
     */
    private void notifyDisconnected(final InetSocketAddress inetSocketAddress) {
        this.removePingState(inetSocketAddress);
        synchronized (this) {
            this.partialMessages.remove(inetSocketAddress);
            this.pendingBuffers.remove(inetSocketAddress);
        }
        final List<WeakReference<DisconnectListener>> listeners;
        synchronized (AsyncSocketManager.disconnectListeners) {
            listeners = new ArrayList<>(AsyncSocketManager.disconnectListeners);
        }
        for (final WeakReference<DisconnectListener> weakReference : listeners) {
            if (weakReference.get() != null) {
                weakReference.get().onDisconnected(inetSocketAddress);
            }
        }
        this.messageCallbacks.remove(inetSocketAddress);
    }

    private void initCiphers() {
        try {
            final MultiroomCipher multiroomCipher = new MultiroomCipher();
            // Key and IV come from MultiroomCipher's strings through String.getBytes() with the
            // platform charset; mode 1 is Cipher.ENCRYPT_MODE and mode 2 is Cipher.DECRYPT_MODE,
            // and both ciphers share the IV.
            final IvParameterSpec algorithmParameterSpec = new IvParameterSpec(multiroomCipher.getIV().getBytes());
            (this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")).init(1, new SecretKeySpec(multiroomCipher.getKey().getBytes(), "AES"), algorithmParameterSpec);
            (this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")).init(2, new SecretKeySpec(multiroomCipher.getKey().getBytes(), "AES"), algorithmParameterSpec);
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Once no address is tracked, the timer is cancelled and nulled, so the next startPinging
     * creates a fresh one.
     */
    private synchronized void removePingState(final InetSocketAddress inetSocketAddress) {
        if (this.lastPingTimes.containsKey(inetSocketAddress)) {
            this.lastPingTimes.remove(inetSocketAddress);
        }
        if (this.lastPingTimes.isEmpty() && this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer = null;
        }
    }

    public void setPingTimeout(final long pingTimeoutMillis) {
        // Integer division: 20000 ms gives 4, 12000 ms gives 2, and anything under 5000 ms gives
        // 0, which disconnects on the tick after the first unanswered ping.
        this.pingRetryLimit = (int) (pingTimeoutMillis / 5000L);
    }

    /**
     * Ignores a listener that is already registered (compared by identity); it is held weakly, so
     * the caller must keep a strong reference.
     */
    public void addDisconnectListener(final DisconnectListener disconnectListener) {
        for (final WeakReference<DisconnectListener> weakReference : AsyncSocketManager.disconnectListeners) {
            if (weakReference.get() == disconnectListener) {
                return;
            }
        }
        AsyncSocketManager.disconnectListeners.add(new WeakReference<DisconnectListener>(disconnectListener));
    }

    /**
     * Duplicates are detected by identity under callbackLock; references cleared by garbage
     * collection stay in the list until dispatchMessage prunes them.
     */
    public void addMessageCallback(final RouteMessageType routeMessageType, final MessageCallback messageCallback) {
        synchronized (AsyncSocketManager.callbackLock) {
            if (AsyncSocketManager.callbacksByType.containsKey(routeMessageType)) {
                final Iterator<WeakReference<MessageCallback>> iterator = AsyncSocketManager.callbacksByType.get(routeMessageType).iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().get() == messageCallback) {
                        return;
                    }
                }
            }
            AsyncSocketManager.callbacksByType.add(routeMessageType, new WeakReference<MessageCallback>(messageCallback));
        }
    }

    @Override
    public void onCompleted(final Exception ex) {
        final Iterator<Map.Entry<InetSocketAddress, AsyncSocket>> iterator = this.connections.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<InetSocketAddress, AsyncSocket> entry = iterator.next();
            if (entry.getValue() != null && !entry.getValue().isOpen()) {
                this.notifyDisconnected(entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * Listeners are notified even when the address had no known connection.
     */
    public void disconnect(final InetSocketAddress inetSocketAddress) {
        if (this.connections.containsKey(inetSocketAddress)) {
            final AsyncSocket socket = this.connections.get(inetSocketAddress);
            if (socket != null && socket.isOpen()) {
                socket.close();
            }
            this.connections.remove(inetSocketAddress);
        }
        this.notifyDisconnected(inetSocketAddress);
    }

    /**
     * Reuses an open socket by calling complete at once with it; otherwise connects asynchronously
     * through the default AsyncServer. complete receives the library's exception and a null socket
     * when the connection fails.
     */
    public void connect(final InetSocketAddress address, final com.koushikdutta.async.callback.ConnectCallback complete) {
        final Runnable connectRunner = new Runnable() {

            @Override
            public void run() {
                AsyncServer.getDefault().connectSocket(address, new com.koushikdutta.async.callback.ConnectCallback() {

                    @Override
                    public void onConnectCompleted(final Exception ex, final AsyncSocket clientSocket) {
                        if (clientSocket != null) {
                            // Handlers are installed only if none is set, so a socket returned
                            // more than once is not wired twice.
                            if (clientSocket.getClosedCallback() == null) {
                                clientSocket.setClosedCallback(AsyncSocketManager.this);
                            }
                            if (clientSocket.getDataCallback() == null) {
                                clientSocket.setDataCallback(new com.koushikdutta.async.callback.DataCallback() {
                                    @Override
                                    public void onDataAvailable(final DataEmitter emitter, final ByteBufferList data) {
                                        AsyncSocketManager.this.onDataReceived(address, emitter, data);
                                        // Each received chunk resets the ping state for this
                                        // address, keeping an active speaker from being pinged
                                        // out.
                                        AsyncSocketManager.this.startPinging(address, clientSocket);
                                    }
                                });
                            }
                            // A still-open older socket for the address is closed before the new
                            // one takes its place.
                            if (AsyncSocketManager.this.connections.containsKey(address)) {
                                final AsyncSocket existing = AsyncSocketManager.this.connections.get(address);
                                if (existing != null && existing.isOpen()) {
                                    existing.close();
                                }
                            }
                            AsyncSocketManager.this.connections.put(address, clientSocket);
                            AsyncSocketManager.this.startPinging(address, clientSocket);
                            if (complete != null) {
                                complete.onConnectCompleted(ex, clientSocket);
                            }
                        }
                        else if (complete != null) {
                            complete.onConnectCompleted(ex, null);
                        }
                    }
                });
            }
        };
        if (this.connections.containsKey(address)) {
            final AsyncSocket existing = this.connections.get(address);
            if (existing != null && existing.isOpen()) {
                if (complete != null) {
                    complete.onConnectCompleted(null, existing);
                }
                return;
            }
        }
        connectRunner.run();
    }

    /**
     * Synchronized with dispatchMessage, so per-address reassembly state and decryption are never
     * touched by two reads at once. The loop consumes the read message by message, and a tail that
     * does not complete a message is stored for the next read.
     */
    public synchronized void onDataReceived(final InetSocketAddress inetSocketAddress, final DataEmitter emitter, final ByteBufferList data) {
        final ByteBuffer pendingBuffer = this.pendingBuffers.remove(inetSocketAddress);
        if (pendingBuffer != null && pendingBuffer.hasRemaining()) {
            data.addFirst(pendingBuffer);
        }
        final ByteBuffer incoming = data.getAll();
        while (incoming.hasRemaining()) {
            boolean encrypted = false;
            // With no message in progress, fewer than 5 bytes cannot form a header, so they are
            // saved in pendingBuffers and prepended next time.
            if (incoming.remaining() < 5 && this.partialMessages.get(inetSocketAddress) == null) {
                // keep the incomplete header for the next read
                final byte[] rest = new byte[incoming.remaining()];
                incoming.get(rest);
                this.pendingBuffers.put(inetSocketAddress, ByteBuffer.wrap(rest));
                break;
            }
            // Header bytes are read speculatively; a continuation rewinds to this mark because
            // those bytes belong to the payload.
            incoming.mark();
            final boolean hasHeader = incoming.remaining() >= 5;
            byte type = hasHeader ? incoming.get() : 0;
            final int length = hasHeader ? incoming.getInt() : 0;
            boolean newMessage;
            // An in-progress message takes precedence over the header just read, and keeps the
            // encryption flag it started with.
            if (this.partialMessages.size() != 0 && this.partialMessages.get(inetSocketAddress) != null) {
                encrypted = this.partialMessages.get(inetSocketAddress).encrypted;
                newMessage = false;
            }
            else {
                newMessage = true;
                // A high nibble of 0x1 marks an encrypted frame: 16 becomes 0 and 17 becomes 1.
                if ((type & 0xF0) == 0x10) {
                    type = this.normalizeMessageType(type);
                    encrypted = true; // decrypt this message
                }
            }
            // Only types 0 (deliver) and 1 (skip) are accepted; otherwise the rest of this read is
            // discarded, and since no state changes, the next read is parsed as a new header.
            if (newMessage && (length < 0 || (type != 0 && type != 1))) {
                // malformed header: drop the rest of this read
                incoming.position(incoming.limit());
                break;
            }
            // Type 1 payloads are skipped; when one spans reads, only the remaining count is kept,
            // e.g. length 100 with 40 bytes here stores 60 with a null buffer.
            if (newMessage && type == 1) {
                if (incoming.remaining() >= length) {
                    incoming.position(incoming.position() + length);
                }
                else {
                    // skip the rest of this payload in later reads
                    this.partialMessages.put(inetSocketAddress, new PartialMessage(encrypted, length - incoming.remaining(), null));
                    incoming.position(incoming.limit());
                }
            }
            else if (newMessage && type == 0) {
                // A complete payload is dispatched at once; otherwise the bytes received so far
                // are stored together with the full length.
                if (incoming.remaining() >= length) {
                    final byte[] payload = new byte[length];
                    incoming.get(payload, 0, length);
                    this.dispatchMessage(inetSocketAddress, emitter, new ByteBufferList(payload), encrypted);
                }
                else {
                    final byte[] firstPart = new byte[incoming.remaining()];
                    incoming.get(firstPart, 0, incoming.remaining());
                    this.partialMessages.put(inetSocketAddress, new PartialMessage(encrypted, length, new ByteBufferList(ByteBuffer.wrap(firstPart))));
                }
            }
            else {
                // continuation of a message whose header was read earlier
                incoming.reset();
                // Skip mode: e.g. 60 bytes left and 25 arriving skips 25 and leaves 35; at 0 the
                // entry is cleared and the loop parses the next header.
                if (this.partialMessages.get(inetSocketAddress).buffer == null) {
                    final int skip = Math.min(incoming.remaining(), this.partialMessages.get(inetSocketAddress).expectedLength);
                    incoming.position(incoming.position() + skip);
                    this.partialMessages.get(inetSocketAddress).expectedLength -= skip;
                    if (this.partialMessages.get(inetSocketAddress).expectedLength == 0) {
                        this.partialMessages.put(inetSocketAddress, null);
                    }
                    continue;
                }
                final ByteBufferList buffer = this.partialMessages.get(inetSocketAddress).buffer;
                final int received = buffer.remaining();
                final int expectedLength = this.partialMessages.get(inetSocketAddress).expectedLength;
                // Still short, e.g. 70 of 100 bytes received and 20 arriving makes 90 < 100, so
                // the bytes are appended and the read ends.
                if (incoming.remaining() + received < expectedLength) {
                    final byte[] nextPart = new byte[incoming.remaining()];
                    incoming.get(nextPart, 0, incoming.remaining());
                    buffer.add(ByteBuffer.wrap(nextPart));
                }
                else {
                    // Takes exactly the missing bytes, e.g. 100 - 70 = 30 of 50 arriving; the
                    // other 20 stay in incoming and are parsed as the next frame on the next pass.
                    final ByteBufferList list = new ByteBufferList();
                    if (buffer.hasRemaining()) {
                        buffer.get(list);
                    }
                    final byte[] lastPart = new byte[expectedLength - received];
                    incoming.get(lastPart, 0, lastPart.length);
                    list.add(ByteBuffer.wrap(lastPart));
                    this.dispatchMessage(inetSocketAddress, emitter, list, this.partialMessages.get(inetSocketAddress).encrypted);
                    this.partialMessages.put(inetSocketAddress, null);
                }
            }
        }
        // Every byte has been copied out or skipped by now, so the library buffer can be returned
        // to its pool.
        data.recycle();
    }

    /**
     * Fire-and-forget: connects first if needed and registers no response callback.
     */
    public void send(final InetSocketAddress inetSocketAddress, final MultiroomRequest<?> multiroomRequest) {
        this.sendWithCallback(inetSocketAddress, multiroomRequest, null);
    }

    /**
     * Sends whatever the connect result is; on failure sendRequest finds no open socket and
     * returns without registering the callback, so the callback is never invoked.
     */
    public void sendWithCallback(final InetSocketAddress inetSocketAddress, final MultiroomRequest<?> multiroomRequest, final ResponseCallback responseCallback) {
        this.connect(inetSocketAddress, new com.koushikdutta.async.callback.ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {
                AsyncSocketManager.this.sendRequest(inetSocketAddress, multiroomRequest, responseCallback);
            }
        });
    }

    public void addMessageCallbacks(final RouteMessageType[] types, final MessageCallback messageCallback) {
        for (int length = types.length, i = 0; i < length; ++i) {
            this.addMessageCallback(types[i], messageCallback);
        }
    }

    /**
     * Removes only the first entry that refers to this listener.
     */
    public void removeDisconnectListener(final DisconnectListener disconnectListener) {
        final Iterator<WeakReference<DisconnectListener>> iterator = AsyncSocketManager.disconnectListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == disconnectListener) {
                iterator.remove();
                break;
            }
        }
    }

    public void removeMessageCallback(final RouteMessageType routeMessageType, final MessageCallback messageCallback) {
        synchronized (AsyncSocketManager.callbackLock) {
            if (AsyncSocketManager.callbacksByType.containsKey(routeMessageType)) {
                final Iterator<WeakReference<MessageCallback>> iterator = AsyncSocketManager.callbacksByType.get(routeMessageType).iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().get() == messageCallback) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dates the entry 6000 ms into the future with a count of 0, so the next ping comes about 10.5
     * s from now (6000 + 4500 ms); it does not start the timer.
     */
    public void markAlive(final InetSocketAddress inetSocketAddress) {
        this.lastPingTimes.put(inetSocketAddress, new Pair<Long, Integer>(System.currentTimeMillis() + 5000L + 1000L, 0));
    }

    public void removeMessageCallbacks(final RouteMessageType[] types, final MessageCallback messageCallback) {
        for (int length = types.length, i = 0; i < length; ++i) {
            this.removeMessageCallback(types[i], messageCallback);
        }
    }

    /**
     * Only sockets still open are closed and reported to listeners; closed ones are removed
     * silently, and all waiting response callbacks are discarded.
     */
    public void disconnectAll() {
        final Iterator<Map.Entry<InetSocketAddress, AsyncSocket>> iterator = this.connections.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<InetSocketAddress, AsyncSocket> entry = iterator.next();
            final InetSocketAddress inetSocketAddress = entry.getKey();
            final AsyncSocket socket = entry.getValue();
            if (socket != null && socket.isOpen()) {
                socket.close();
                this.notifyDisconnected(inetSocketAddress);
            }
            iterator.remove();
        }
        this.connections.clear();
        this.messageCallbacks.clear();
    }

    @Override
    public void onRouteAdded(final MusicFlowRoute musicFlowRoute) {
        if (this.noRoutes) {
            this.noRoutes = false;
        }
    }

    @Override
    public void onRouteRemoved(final MusicFlowRoute musicFlowRoute) {
        // Pinging pauses only when the device map is empty after the removal.
        if (MediaRouteService.getDevices().isEmpty()) {
            this.noRoutes = true;
        }
    }

    @Override
    public void onRouteSelected(final MusicFlowRoute musicFlowRoute) {
    }

    @Override
    public void onRouteUnselected(final MusicFlowRoute musicFlowRoute) {
    }

    static {
        // The singleton is built first, so every field it uses must be set up inside the
        // constructor.
        AsyncSocketManager.instance = new AsyncSocketManager();
        AsyncSocketManager.utf8Charset = Charset.forName("UTF-8");
        AsyncSocketManager.gson = new com.google.gson.Gson();
        callbackLock = new Object();
        AsyncSocketManager.disconnectListeners = Collections.synchronizedList(new ArrayList<WeakReference<DisconnectListener>>());
    }

    /**
     * A one-shot listener for MSG_PARSING_ERROR: onMessage unregisters before calling
     * handleMessage, so each register yields at most one call, and only the address is passed on.
     */
    public abstract static class AbstractMessageCallback implements MessageCallback {
        public void register() {
            getInstance().addMessageCallback(RouteMessageType.MSG_PARSING_ERROR, this);
        }

        public abstract void handleMessage(final InetSocketAddress address);

        @Override
        public final void onMessage(final InetSocketAddress inetSocketAddress, final Object message) {
            this.unregister();
            this.handleMessage(inetSocketAddress);
        }

        public void unregister() {
            getInstance().removeMessageCallback(RouteMessageType.MSG_PARSING_ERROR, this);
        }
    }

    /**
     * Called from notifyDisconnected after the address's ping and reassembly state has been
     * cleared.
     */
    public interface DisconnectListener {
        void onDisconnected(final InetSocketAddress address);
    }

    /**
     * message is the Gson object parsed into the type's response class, shared by all listeners of
     * that type.
     */
    public interface MessageCallback {
        void onMessage(final InetSocketAddress address, final Object message);
    }

    /**
     * Held weakly and called at most once, with the reply parsed into the response class of the
     * request's message type.
     */
    public interface ResponseCallback<T extends MultiroomResponse<?>> {
        void onMessageReceived(final T response);
    }
}
