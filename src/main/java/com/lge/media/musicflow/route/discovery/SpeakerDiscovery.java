/*
 * Sends a fixed UDP probe to the broadcast address on port 9742, but only over Wi-Fi, and reports
 * each datagram that comes back through onSpeakerFound. That method does nothing here, so a
 * subclass overrides it to act on replies. One socket is opened and reused for later probes until
 * stopSearch closes it.
 */
package com.lge.media.musicflow.route.discovery;

import android.content.Context;
import android.net.ConnectivityManager;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.lge.media.musicflow.route.MultiroomRemotePlayService;
import com.lge.media.musicflow.util.DeviceUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Broadcasts the speaker discovery probe (the one MultiroomRemotePlayService sends) and hands every
 * reply to onSpeakerFound, with the speaker's control address (port 9741).
 */
public class SpeakerDiscovery {

    private static final byte[] discoveryPayload = { '_', '_', '_', '_', 'W' };

    private final Context context;
    private AsyncDatagramSocket socket = null;

    public SpeakerDiscovery(Context context) {
        this.context = context;
    }

    public void startSearch() {
        // When the active network is not Wi-Fi, no socket is opened and no probe is sent.
        if (DeviceUtils.getActiveNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        try {
            // The open socket is reused; a new one is opened when there is none or the old one was
            // closed. Broadcast must be enabled before sending to a broadcast address.
            if (socket == null || ((DatagramSocket) socket.getSocket()).isClosed()) {
                socket = AsyncServer.getDefault().openDatagram();
                ((DatagramSocket) socket.getSocket()).setBroadcast(true);
                socket.setDataCallback(new DataCallback() {
                    @Override
                    public void onDataAvailable(DataEmitter emitter, ByteBufferList data) {
                        InetSocketAddress sender = ((AsyncDatagramSocket) emitter).getRemoteAddress();
                        // The reply's source port is dropped, and the address is rebuilt on the
                        // control port 9741.
                        onSpeakerFound(new InetSocketAddress(sender.getAddress(), 9741), data);
                    }
                });
            }
            socket.send(MultiroomRemotePlayService.broadcastAddress, 9742, ByteBuffer.wrap(discoveryPayload));
        } catch (IOException e) {
            // An IOException is only logged, so that search sends nothing and reports nothing.
            e.printStackTrace();
        }
    }

    public void stopSearch() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void onSpeakerFound(InetSocketAddress address, ByteBufferList jsonMessage) {
    }
}
