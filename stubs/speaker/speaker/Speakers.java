/*
 * Stand-in for the multiroom speakers on the LAN, which can't be had here: a set of
 * Speaker devices on this machine, one loopback address each (127.0.0.2, 127.0.0.3, ...), speaking the
 * app's protocol as route/MultiroomRemotePlayService, route/AsyncSocketManager and route/model frame and
 * parse it:
 * - UDP 9742: the discovery probe "____W", which the app sends to its broadcast address (pointed at this
 *   machine by the setting multiroom.broadcast.address), is answered by every speaker that answers,
 *   unicast from its own address, with its descriptor (route/discovery/SpeakerInfo);
 * - UDP 20000: a speaker that comes up, or answers again, advertises {"hosts":["<its address>"]}
 *   to the same broadcast address (route/protocol/MessageParser);
 * - TCP 9741: see Speaker.
 * Start N speakers with Speakers.start(n) (tests, the start command) or
 * `java -cp <test class path> speaker.Speakers N` (runs until stopped).
 */
package speaker;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Speakers implements Closeable {
    static final int CONTROL_PORT = 9741;
    static final int DISCOVERY_PORT = 9742;
    static final int ADVERTISE_PORT = 20000;
    private static final byte[] PROBE = {'_', '_', '_', '_', 'W'};

    /** Where the app's probe goes and where speakers advertise: the loopback network's broadcast address. */
    final InetAddress broadcast;
    private final DatagramSocket probes;
    private final List<Speaker> speakers = new CopyOnWriteArrayList<>();

    public Speakers() throws IOException {
        broadcast = InetAddress.getByName(System.getProperty("multiroom.broadcast.address", "127.255.255.255"));
        probes = new DatagramSocket(null);
        bind(() -> probes.bind(new InetSocketAddress(broadcast, DISCOVERY_PORT)));
        Thread thread = new Thread(this::listen, "speaker discovery");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * n speakers "Speaker 1".."Speaker n" on 127.0.0.2 onwards; every second one talks AES-encrypted
     * frames, so both frame types are in use.
     */
    public static Speakers start(int n) throws IOException {
        Speakers set = new Speakers();
        try {
            for (int i = 0; i < n; i++) {
                set.add(new Speaker(InetAddress.getByName("127.0.0." + (i + 2)), "Speaker " + (i + 1),
                        i % 2 == 0 ? "NP8540" : "NP8340", 1, i % 2 == 1));
            }
        } catch (IOException | RuntimeException e) {
            set.close();
            throw e;
        }
        return set;
    }

    /** The speaker comes up: it serves TCP 9741 on its address and advertises itself. */
    public Speaker add(Speaker speaker) throws IOException {
        speakers.add(speaker);
        speaker.start(this);
        return speaker;
    }

    /**
     * Groups the speakers as another phone did before (GROUP_SET to each): the first is the master, the
     * group id the last octet of its address.
     */
    public void group(Speaker master, Speaker... slaves) {
        int id = master.address.getAddress()[3] & 0xff;
        master.joined(Speaker.MASTER, id);
        for (Speaker slave : slaves) {
            slave.joined(Speaker.SLAVE, id);
        }
    }

    public Speaker get(int index) {
        return speakers.get(index);
    }

    public List<Speaker> all() {
        return speakers;
    }

    /** The speaker on that address (dotted text), or null. */
    public Speaker find(String host) {
        for (Speaker speaker : speakers) {
            if (speaker.address.getHostAddress().equals(host)) {
                return speaker;
            }
        }
        return null;
    }

    private void listen() {
        byte[] buffer = new byte[1024];
        while (!probes.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                probes.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (Arrays.equals(PROBE, Arrays.copyOf(packet.getData(), packet.getLength()))) {
                for (Speaker speaker : speakers) {
                    speaker.answerProbe((InetSocketAddress) packet.getSocketAddress());
                }
            }
        }
    }

    @Override
    public void close() {
        probes.close();
        for (Speaker speaker : speakers) {
            speaker.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Speakers set = start(args.length > 0 ? Integer.parseInt(args[0]) : 2);
        for (Speaker speaker : set.all()) {
            System.out.println(speaker);
        }
        Thread.currentThread().join();
    }

    interface Binding {
        void bind() throws IOException;
    }

    /**
     * Binds; while another stand-in on this machine (another test run) holds the address, waits for it
     * to be given up, up to three minutes.
     */
    static void bind(Binding binding) throws IOException {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                binding.bind();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    static DatagramSocket udp(InetAddress address, int port) throws SocketException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }
}
