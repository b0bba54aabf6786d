/*
 * Checks how AsyncSocketManager cuts frames out of each connected speaker's byte stream, skips
 * frames with an unknown message, and routes replies to callbacks. Before each test two speakers
 * are started and the shared manager connects to both on port 9741. A VOLUME_CHANGE callback then
 * records each volume under the sender's address. After each test the callback is removed and all
 * connections are closed. The tests write raw frames from the speaker side or send requests from
 * the app side, then poll the volumes map or the replies list while the manager fills them.
 */
package com.lge.media.musicflow.route;

import static org.junit.Assert.assertEquals;

import com.lge.media.musicflow.route.model.FunctionInfoRequest;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.FunctionSetRequest;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.VolumeChangeResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The protocol rules the speaker jobs rest on, as route/AsyncSocketManager applies them to what the speaker
 * stand-in sends: a plain and an AES speaker, one TCP connection each.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncSocketManagerTest {
    /**
     * The manager comes from getInstance and is not created per test, so disconnect must undo
     * everything connect set up.
     */
    private final AsyncSocketManager manager = AsyncSocketManager.getInstance();
    private Speakers speakers;
    /**
     * Volumes are kept per sending address in arrival order; a concurrent map and synchronized
     * lists are used because the test polls while callbacks add.
     */
    private final Map<InetSocketAddress, List<Integer>> volumes = new ConcurrentHashMap<>();
    /**
     * The cast assumes every VOLUME_CHANGE message arrives as a VolumeChangeResponse;
     * computeIfAbsent creates an address's list on its first notice.
     */
    private final AsyncSocketManager.MessageCallback volumeNotices = (address, message) ->
            volumes.computeIfAbsent(address, a -> Collections.synchronizedList(new ArrayList<>()))
                    .add(((VolumeChangeResponse) message).getVolume());
    // callbacks are held weakly by the manager, so the test holds them
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());
    private final AsyncSocketManager.ResponseCallback<FunctionInfoResponse> before = r -> replies.add("before: function " + r.getFunction());
    private final AsyncSocketManager.ResponseCallback<FunctionInfoResponse> after = r -> replies.add("after: function " + r.getFunction());
    private final AsyncSocketManager.ResponseCallback<ProductInfoResponse> firstInfo = r -> replies.add("first: " + r.getPetName());
    private final AsyncSocketManager.ResponseCallback<ProductInfoResponse> secondInfo = r -> replies.add("second: " + r.getPetName());

    @Before
    public void connect() throws Exception {
        // no speaker routes: the app writes plain frames, and reads what a speaker sends by its type byte
        assertEquals(0, MediaRouteService.getDevices().size());
        speakers = Speakers.start(2);
        Set<InetSocketAddress> connected = ConcurrentHashMap.newKeySet();
        for (Speaker speaker : speakers.all()) {
            // Each connect adds its speaker's address when its callback runs; both must arrive
            // before the volume callback is registered and any test writes.
            manager.connect(address(speaker), (ex, socket) -> connected.add(address(speaker)));
        }
        SpeakerUser.waitFor(() -> connected.size() == 2);
        manager.addMessageCallback(RouteMessageType.VOLUME_CHANGE, volumeNotices);
    }

    @After
    public void disconnect() {
        // Undoes connect in reverse order: the callback is removed, connections are closed, then
        // the speakers are stopped.
        manager.removeMessageCallback(RouteMessageType.VOLUME_CHANGE, volumeNotices);
        manager.disconnectAll();
        speakers.close();
    }

    @Test
    public void framesAreCutOutOfJoinedAndSplitReadsOfEachSpeaker() throws Exception {
        Speaker plain = speakers.get(0);
        Speaker aes = speakers.get(1);
        // a12 and b22 are built up front so each can be sent in pieces.
        byte[] a12 = volume(plain, 12);
        byte[] b22 = volume(aes, 22);

        plain.write(concat(volume(plain, 10), volume(plain, 11)));   // two frames in one read
        aes.write(concat(volume(aes, 20), volume(aes, 21)));
        plain.write(Arrays.copyOfRange(a12, 0, 3));                  // a header cut short ...
        pause();
        aes.write(Arrays.copyOfRange(b22, 0, 9));                    // ... while the other speaker's payload is cut
        pause();
        // The rest of b22 completes that frame while plain's header is still unfinished, so both
        // connections hold a partial frame at once and need separate buffers.
        aes.write(Arrays.copyOfRange(b22, 9, b22.length));
        pause();
        // The rest of a12 is joined to a fourth frame, so one read both finishes a frame and
        // carries a whole one.
        plain.write(concat(Arrays.copyOfRange(a12, 3, a12.length), volume(plain, 13)));

        // Counts of 4 and 3 are every frame written per speaker, and the lists must also match the
        // order written.
        SpeakerUser.waitFor(() -> count(plain) == 4 && count(aes) == 3);
        assertEquals(List.of(10, 11, 12, 13), volumes.get(address(plain)));
        assertEquals(List.of(20, 21, 22), volumes.get(address(aes)));
    }

    @Test
    public void aFrameWithAnUnknownMessageIsDroppedAndTheNextOneRead() throws Exception {
        Speaker plain = speakers.get(0);
        // The unknown message and a volume frame arrive in one write; only 30 is recorded, so the
        // bad frame was consumed whole without shifting the next one.
        plain.write(concat(plain.frame("{\"msg\":\"NO_SUCH_MESSAGE\",\"data\":{\"vol\":1}}"), volume(plain, 30)));
        SpeakerUser.waitFor(() -> count(plain) == 1);
        assertEquals(List.of(30), volumes.get(address(plain)));
    }

    @Test
    public void repliesGoToTheCallbackOfTheirSpeakerAndMessageTypeInOrder() throws Exception {
        InetSocketAddress first = address(speakers.get(0));
        InetSocketAddress second = address(speakers.get(1));

        // Two FunctionInfoRequests go to the first speaker with different callbacks; between them,
        // a FunctionSetRequest to 4 is sent without a callback.
        manager.sendWithCallback(first, new FunctionInfoRequest(), before);
        manager.sendWithCallback(second, new ProductInfoRequest(true, "id"), secondInfo);
        manager.send(first, new FunctionSetRequest(4));
        manager.sendWithCallback(first, new FunctionInfoRequest(), after);
        manager.sendWithCallback(first, new ProductInfoRequest(true, "id"), firstInfo);
        // Four replies are expected, one per callback; before reports 0 and after reports 4, so
        // each reply reached the callback pending when it was sent.
        SpeakerUser.waitFor(() -> replies.size() == 4);

        // Replies from the two speakers can arrive in any order, so the list is sorted; each
        // entry's prefix still names the callback that ran.
        Collections.sort(replies);
        assertEquals(List.of("after: function 4", "before: function 0", "first: Speaker 1", "second: Speaker 2"), replies);
    }

    /**
     * Zero until the address's first notice creates its list.
     */
    private int count(Speaker speaker) {
        List<Integer> list = volumes.get(address(speaker));
        return list == null ? 0 : list.size();
    }

    /**
     * Each speaker is reached at its own address on port 9741, the same address the volumes map is
     * keyed by.
     */
    private static InetSocketAddress address(Speaker speaker) {
        return new InetSocketAddress(speaker.address, 9741);
    }

    /**
     * Builds one volume notice through the speaker's own frame method, so the plain and AES
     * speakers each give their own byte form.
     */
    private static byte[] volume(Speaker speaker, int vol) {
        return speaker.frame("{\"msg\":\"VOLUME_CHANGE\",\"result\":\"OK\",\"data\":{\"vol\":" + vol + "}}");
    }

    /**
     * Copies a and appends b, so two frames, or a tail and a frame, go out in one write.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /** Long enough for the app to take what was written in a read of its own. */
    private static void pause() throws InterruptedException {
        Thread.sleep(150);
    }
}
