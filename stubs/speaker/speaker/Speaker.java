/*
 * Stand-in for one multiroom speaker (a network speaker on the LAN), part of Speakers. It serves the
 * app's control protocol on TCP <its address>:9741 exactly as route/AsyncSocketManager frames it: a type byte
 * (0x00 plain, 0x10 AES/CBC/PKCS5Padding with the key and IV of the settings multiroom.cipher.key /
 * multiroom.cipher.iv, which stubs/native-lib hands to the app), a big-endian int32 length and a UTF-8 JSON
 * payload {"msg":"<RouteMessageType name>","data":{...}}. Each request is answered with the same msg,
 * "result":"OK" (or "FAIL") and data computed from the speaker's state, which the commands set (name,
 * volume, mute, function, group and surround roles, queue and play state, equalizer and sound settings,
 * alarms, sleep, time zone, versions); changes are pushed to the app as notices (VOLUME_CHANGE, PLAY_INFO,
 * ...). An unknown msg is answered with MSG_PARSING_ERROR. Told a stream URL, the speaker fetches it over
 * HTTP, as a real one does from the phone's media server. Told to update (UPDATE_START), it asks the update
 * server (cdn.example, stubs/online's UpdateService) for its model's firmware and, if that is newer, downloads
 * and installs it, telling the app its progress (UPDATE_PROGRESS, UPDATE_DOWN_RESULT, UPDATE_COMPLETE).
 */
package speaker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs one speaker in-process for the app's tests. A daemon thread accepts control connections on
 * the speaker's address, and each connection gets its own daemon thread, which reads frames and
 * hands the decoded JSON to handle. Inside handle, answer works out the reply and the notices
 * while holding the speaker's own lock, and they are sent only after that lock is released.
 * Notices go to every open connection, except that the three playlist edits skip the connection
 * that asked. Test code reads and drives the same state through the synchronized getters and
 * through next, enqueue, joined and setAnswering.
 */
public final class Speaker implements Closeable {
    /** PlaylistItem.playing values. */
    public static final int PLAYING = 0, PAUSED = 1, STOPPED = 2, FULL_STOP = 3, ERROR = 5;
    /** ProductInfoResponse roles (info.spktype). */
    public static final int INDIVIDUAL = 0, MASTER = 1, SLAVE = 2, SURROUND_MASTER = 3, SURROUND_SLAVE = 4;
    private static final int PAGE = 50;
    private static final Gson gson = new Gson();

    public final InetAddress address;
    public final UUID id;
    /** Its Bluetooth address and name, as its BLE advertisement and its NFC tag give them. */
    public final String btMac;
    public final String btName;
    final boolean encrypted;
    private final String modelName;
    private final int modelType;
    private final int[] functions = {0, 1, 2, 3, 4, 5, 14};
    private final int[] effects = {0, 1, 2, 3, 4, 5};

    private Speakers set;
    private ServerSocket server;
    private DatagramSocket udp;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean answering = true;
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final List<String> fetched = new CopyOnWriteArrayList<>();

    private String name;
    private int icon;
    private boolean registered = true;
    private int volume = 20;
    private boolean mute;
    private int function;
    private String btPeer;
    private int role = INDIVIDUAL;
    private int groupId;
    private int groupColor;
    private int channel;
    private final List<JsonObject> queue = new ArrayList<>();
    private long playlistVersion;
    private JsonObject current;
    private int index;
    private int playing = FULL_STOP;
    private int position;
    private long since;
    private int repeat;
    private boolean shuffle;
    private boolean playTime;
    /** Effect, bass, treble, balance as set, and as last confirmed. */
    private final int[] eq = {0, 6, 6, 20};
    private final int[] eqConfirmed = eq.clone();
    private final JsonObject settings = new JsonObject();
    private final List<JsonObject> alarms = new ArrayList<>();
    private int alarmIds;
    private final List<JsonObject> alarmPlaylist = new ArrayList<>();
    private int sleep;
    private String timeZone = "UTC";
    private boolean tos;
    private boolean usageSharing;
    private String homeSsid = "";
    private String homePassword = "";
    private int meshChannel = 1;
    private int meshId;
    /** 0 wired (the root of the mesh network), 1 wireless. */
    private int network = 1;
    private boolean testTone;
    private String beVersion = "4.912.10000.C";
    /** The firmware update running (download, install), or null. */
    private Thread updating;
    /** The services the speaker plays from: name, package id of the phone app ("ffff": none), Google Cast app. */
    private final Object[][] services = {{"Deezer", "ffff", false}, {"TuneIn", "ffff", false},
            {"iHeartRadio", "ffff", false}, {"Rhapsody", "ffff", false}, {"Juke", "ffff", false},
            {"Pandora", "com.pandora.android", true}, {"Spotify", "ffff", true}};

    public Speaker(InetAddress address, String name, String modelName, int modelType, boolean encrypted) {
        this.address = address;
        this.id = UUID.nameUUIDFromBytes(("speaker " + address.getHostAddress()).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.modelName = modelName;
        this.modelType = modelType;
        this.encrypted = encrypted;
        byte[] a = address.getAddress();
        this.btMac = String.format("02:00:%02X:%02X:%02X:%02X", a[0], a[1], a[2], a[3]);
        this.btName = (modelType == 2 ? "Sound Bar " : "Smart Audio ") + modelName + String.format(" (%02X)", a[3]);
        resetSettings();
    }

    private void resetSettings() {
        for (String key : settings.keySet().toArray(new String[0])) {
            settings.remove(key);
        }
        // what every model has; a sound bar (model type 2) has its TV, woofer and rear speaker settings
        // instead of the Bluetooth party mode
        for (String key : new String[] {"drc", "autovol", "nightmode", "limit_bt_conn", "btstandby"}) {
            settings.addProperty(key, false);
        }
        settings.addProperty("autopower", true);
        settings.addProperty("ledset", true);
        if (modelType != 2) {
            settings.addProperty("btparty", false);
        } else {
            for (String key : new String[] {"autodisplay", "tvremote", "rearboxon"}) {
                settings.addProperty(key, false);
            }
            settings.addProperty("wooferlevel", 0);
            settings.addProperty("woofermax", 21);
            settings.addProperty("wooferoffset", -15);
            settings.addProperty("rearboxlevel", 0);
            settings.addProperty("rearboxmax", 6);
            settings.addProperty("rearboxoffset", -6);
            settings.addProperty("groupcompress", 0);
            settings.addProperty("avsync", 0);
        }
        settings.addProperty("settinginfover", 1);
        settings.addProperty("ipv4addr", address.getHostAddress());
        settings.addProperty("ipv6addr", "");
    }

    void start(Speakers set) throws IOException {
        this.set = set;
        server = new ServerSocket();
        server.setReuseAddress(true);
        Speakers.bind(() -> server.bind(new InetSocketAddress(address, Speakers.CONTROL_PORT)));
        udp = Speakers.udp(address, Speakers.DISCOVERY_PORT);
        Thread thread = new Thread(this::accept, "speaker " + address.getHostAddress());
        thread.setDaemon(true);
        thread.start();
        advertise();
    }

    // ------------------------------------------------------------------ what tests and people do to it

    /**
     * A speaker that stops answering keeps its connections and takes in what comes, but answers nothing (no
     * reply, no notice, no discovery reply); answering again, it advertises itself.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
        if (answering) {
            advertise();
        }
    }

    /** Fresh from the box (or reset on the speaker itself): nobody has set it up, so it is not registered. */
    public synchronized void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /** Set up before on the home Wi-Fi: it knows the network's name and password, and its mesh network id. */
    public synchronized void setHomeNetwork(String ssid, String password, int meshId) {
        this.homeSsid = ssid;
        this.homePassword = password;
        this.meshId = meshId;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getTimeZone() {
        return timeZone;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return mute;
    }

    public synchronized int getFunction() {
        return function;
    }

    public synchronized int getRole() {
        return role;
    }

    public synchronized int getGroupId() {
        return groupId;
    }

    public synchronized int getChannel() {
        return channel;
    }

    /** The alarms as the speaker holds them (ALARM_SET's data, with the id the speaker gave). */
    public synchronized List<JsonObject> getAlarms() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject alarm : alarms) {
            list.add(alarm.deepCopy());
        }
        return list;
    }

    /** Titles of the alarm playlist the app uploaded (SET_ALARM_PLAYLIST). */
    public synchronized List<String> getAlarmPlaylist() {
        List<String> titles = new ArrayList<>();
        for (JsonObject item : alarmPlaylist) {
            titles.add(string(item, "title"));
        }
        return titles;
    }

    /** Sleep timer minutes as set (SLEEP_SET), 0 or -1 when off. */
    public synchronized int getSleep() {
        return sleep;
    }

    /** A setting as the speaker holds it (the data of its SETTING_INFO_REQ reply), or null. */
    public synchronized JsonElement getSetting(String key) {
        JsonElement value = settings.get(key);
        return value == null ? null : value.deepCopy();
    }

    /** Effect, bass, treble and balance as last confirmed (EQ_SETTING type 4). */
    public synchronized int[] getEqualizer() {
        return eqConfirmed.clone();
    }

    public synchronized int getPlayState() {
        return playing;
    }

    public synchronized int getIndex() {
        return index;
    }

    /** Position in seconds, moving on while playing. */
    public synchronized int getPosition() {
        // The position is worked out from the wall clock since the last start, resume or seek, not
        // from any audio played. It therefore keeps counting past the track's duration, and
        // nothing here ends a track by itself; next() is how a caller moves on. For example,
        // playing from 10 for 4.5 s gives 14.
        return playing == PLAYING ? position + (int) ((System.currentTimeMillis() - since) / 1000) : position;
    }

    /** Titles of the speaker's queue. */
    public synchronized List<String> getQueue() {
        List<String> titles = new ArrayList<>();
        for (JsonObject item : queue) {
            titles.add(string(item, "title"));
        }
        return titles;
    }

    /** The stream URLs the speaker fetched, each with the number of bytes it got: "url bytes". */
    public List<String> getFetched() {
        return fetched;
    }

    /** The data of every request the speaker got under that msg, in order. */
    public List<JsonObject> received(String msg) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject request : received) {
            if (msg.equals(string(request, "msg"))) {
                list.add(request.has("data") && request.get("data").isJsonObject()
                        ? request.getAsJsonObject("data") : new JsonObject());
            }
        }
        return list;
    }

    /** Pushes a notice to every connected app, as the speaker does when its state changes by itself. */
    public void notice(String msg, JsonObject data) {
        JsonObject message = message(msg, data);
        for (Connection connection : connections) {
            connection.send(message);
        }
    }

    /** One frame, as this speaker frames what it sends. */
    public byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        if (encrypted) {
            body = crypt(Cipher.ENCRYPT_MODE, body);
        }
        return ByteBuffer.allocate(5 + body.length).put((byte) (encrypted ? 0x10 : 0x00)).putInt(body.length)
                .put(body).array();
    }

    /** Writes raw bytes to every connected app in one write. */
    public void write(byte[] bytes) {
        for (Connection connection : connections) {
            connection.write(bytes);
        }
    }

    void joined(int role, int groupId) {
        synchronized (this) {
            this.role = role;
            this.groupId = groupId;
            this.groupColor = 1;
        }
        notice("PRODUCT_INFO_UPDATE", new JsonObject());
    }

    /** Another phone adds a track at the end of the speaker's queue. */
    public void enqueue(String title, String uri) {
        JsonObject item = new JsonObject();
        item.addProperty("uri", uri);
        item.addProperty("title", title);
        synchronized (this) {
            queue.add(item);
            playlistVersion++;
        }
        notice("PLAYLIST_CHANGE", new JsonObject());
    }

    /** The user presses next on the speaker itself, or its track ends. */
    public void next() {
        JsonObject data = new JsonObject();
        data.addProperty("ctrl", "NEXT_SKIP");
        data.addProperty("value", repeat);
        List<JsonObject> notices = new ArrayList<>();
        synchronized (this) {
            playCommand(data);
            playNotices(notices);
        }
        for (JsonObject message : notices) {
            notice(string(message, "msg"), message.getAsJsonObject("data"));
        }
    }

    @Override
    public String toString() {
        return name + " (" + modelName + ") " + address.getHostAddress() + " " + id + (encrypted ? " AES" : "");
    }

    @Override
    public void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        if (udp != null) {
            udp.close();
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    // ------------------------------------------------------------------ UDP

    void answerProbe(InetSocketAddress phone) {
        if (!answering || udp == null) {
            return;
        }
        JsonObject info = new JsonObject();
        synchronized (this) {
            info.addProperty("id", id.toString());
            info.addProperty("name", name);
            info.addProperty("modelname", modelName);
            info.addProperty("modeltype", modelType);
            info.addProperty("network", network);
            info.addProperty("reg", registered);
            info.addProperty("region", "EU");
            info.addProperty("protover", 2);
            info.addProperty("vol", volume);
            info.addProperty("mute", mute);
            info.addProperty("groupid", groupId);
            info.addProperty("spktype", role);
            info.addProperty("function", function);
            info.add("functionlist", gson.toJsonTree(functions));
            info.add("eqlist", gson.toJsonTree(effects));
            info.addProperty("icon", icon);
            info.addProperty("channel", channel);
            info.addProperty("update", false);
            info.addProperty("btmac", btMac);
            info.addProperty("btname", btName);
            info.addProperty("wiredmac", "");
            info.addProperty("wirelessmac", btMac);
            info.addProperty("bever", beVersion);
            info.addProperty("micom", "1.02");
            info.addProperty("dsp", "1.10");
            info.addProperty("hdmi", "");
            info.addProperty("meshid", meshId);
            info.addProperty("meshch", meshChannel);
            info.addProperty("encrypt", encrypted ? 0x10 : 0);
        }
        byte[] bytes = gson.toJson(info).getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(bytes, bytes.length, phone));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void advertise() {
        byte[] bytes = ("{\"hosts\":[\"" + address.getHostAddress() + "\"]}").getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(bytes, bytes.length, set.broadcast, Speakers.ADVERTISE_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ TCP

    private void accept() {
        while (!server.isClosed()) {
            try {
                Connection connection = new Connection(server.accept());
                connections.add(connection);
                Thread thread = new Thread(connection, "speaker " + address.getHostAddress() + " connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private byte[] crypt(int mode, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(setting("multiroom.cipher.key", "MULTIROOM_CIPHER_KEY"), "AES"),
                    new IvParameterSpec(setting("multiroom.cipher.iv", "MULTIROOM_CIPHER_IV")));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] setting(String property, String variable) {
        String value = System.getProperty(property, System.getenv(variable));
        if (value == null) {
            throw new IllegalStateException("set " + property);
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int type = in.read();
                    if (type < 0) {
                        break;
                    }
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    if ((type & 0xF0) == 0x10) {
                        body = crypt(Cipher.DECRYPT_MODE, body);
                    }
                    handle(this, new String(body, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the app closed the connection
            } finally {
                close();
            }
        }

        void send(JsonObject message) {
            write(frame(gson.toJson(message)));
        }

        synchronized void write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ------------------------------------------------------------------ messages

    private static JsonObject message(String msg, JsonElement data) {
        JsonObject message = new JsonObject();
        message.addProperty("msg", msg);
        message.addProperty("result", "OK");
        if (data != null) {
            message.add("data", data);
        }
        return message;
    }

    private void handle(Connection from, String json) {
        JsonObject request;
        String msg;
        try {
            request = JsonParser.parseString(json).getAsJsonObject();
            msg = string(request, "msg");
        } catch (RuntimeException e) {
            if (answering) {
                from.send(fail("MSG_PARSING_ERROR"));
            }
            return;
        }
        received.add(request);
        if (!answering) {
            return;
        }
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        List<JsonObject> notices = new ArrayList<>();
        JsonObject reply;
        boolean others = false;
        synchronized (this) {
            reply = answer(msg, data, notices);
            others = "ADD_PLAYLIST".equals(msg) || "DELETE_PLAYLIST".equals(msg) || "CHANGE_PLAYLIST_IDX".equals(msg);
        }
        if (reply != null) {
            from.send(reply);
        }
        for (JsonObject notice : notices) {
            for (Connection connection : connections) {
                if (!others || connection != from) {
                    connection.send(notice);
                }
            }
        }
    }

    /**
     * The reply to one request (null where the protocol has none), computed from the state after the
     * request changed it; notices to push go into the list.
     */
    private JsonObject answer(String msg, JsonObject data, List<JsonObject> notices) {
        JsonObject out = new JsonObject();
        switch (msg) {
            case "SPK_ALIVE":
            case "ALARM_STATE_REQ":
            case "RETURN_LG_GRP_REQ":
            case "MUSIC_INDEX_UPDATE":
            case "CP_PLAY_URL":
            case "CP_ADD_PLAYLIST":
                return message(msg, null);
            case "PRODUCT_INFO":
                return message(msg, productInfo());
            case "SYSTEM_VER_REQ":
                out.addProperty("needable", false);
                out.addProperty("be", beVersion);
                out.addProperty("micom", "1.02");
                out.addProperty("hdmi", "");
                out.addProperty("dsp", "1.10");
                out.addProperty("demomusic", "1.00");
                out.addProperty("meq", "1.00");
                out.addProperty("c4a", "1.28");
                return message(msg, out);
            case "SPK_ADD_SET":
                name = string(data, "name");
                icon = integer(data, "icon");
                registered = true;
                notices.add(message("SPK_ADD_NOTI", new JsonObject()));
                return message(msg, null);
            case "SPK_INFO_MODIFY":
                name = string(data, "name");
                icon = integer(data, "icon");
                out.addProperty("name", name);
                out.addProperty("icon", icon);
                out.addProperty("macAddress", btMac);
                notices.add(message("SPK_NAME_CHANGE", out));
                return message(msg, new JsonObject());
            case "SHARE_HOME_INFO":
                homeSsid = string(data, "ssid");
                homePassword = string(data, "pwd");
                return message(msg, null);
            case "SHARE_HOME_SSID":
                homeSsid = string(data, "ssid");
                return message(msg, null);
            case "NETWORK_INFO_REQ":
                out.addProperty("network", network);
                out.addProperty("ssid", homeSsid);
                out.addProperty("pwd", homePassword);
                out.addProperty("meshid", meshId);
                out.addProperty("meshch", meshChannel);
                return message(msg, out);
            case "CHANNEL_INFO_REQ":
                out.add("channel", gson.toJsonTree(new int[] {1, 6, 11}));
                out.addProperty("curchannel", meshChannel);
                return message(msg, out);
            case "CHANNEL_SET":
                if (bool(data, "set")) {
                    meshChannel = integer(data, "channel");
                    JsonObject status = new JsonObject();
                    status.addProperty("status", "complete");
                    status.addProperty("cur_ch", meshChannel);
                    notices.add(message("CH_CHANGE_STATUS", status));
                }
                out.addProperty("new_proto", true);
                return message(msg, out);
            case "C4A_TOS_GET":
                out.addProperty("agree", tos);
                return message(msg, out);
            case "INITIALIZATION_SET":
                tos = bool(data, "agree");
                usageSharing = bool(data, "sharing");
                timeZone = string(data, "timezone");
                return message(msg, null);
            case "USAGE_SHARE_GET":
                out.addProperty("sharing", usageSharing);
                return message(msg, out);
            case "USAGE_SHARE_SET":
                usageSharing = bool(data, "sharing");
                out.addProperty("sharing", usageSharing);
                notices.add(message("USAGE_SHARE_SET_NOTI", out));
                return message(msg, null);
            case "TIMEZONE_SET":
                timeZone = string(data, "timezone");
                return null;
            case "SDP_CPLIST_REQ": {
                JsonArray cplist = new JsonArray();
                JsonArray c4acplist = new JsonArray();
                for (Object[] service : services) {
                    JsonObject item = new JsonObject();
                    item.addProperty("cpName", (String) service[0]);
                    item.addProperty("pkgId", (String) service[1]);
                    item.addProperty("C4A", (Boolean) service[2]);
                    c4acplist.add(item);
                    if (!(Boolean) service[2]) {
                        cplist.add((String) service[0]);
                    }
                }
                out.add("cplist", cplist);
                out.add("c4acplist", c4acplist);
                return message(msg, out);
            }
            case "FUNC_INFO_REQ":
                return message(msg, functionInfo());
            case "FUNCTION_SET": {
                int type = integer(data, "type");
                boolean known = false;
                for (int f : functions) {
                    known |= f == type;
                }
                if (!known) {
                    return fail(msg);
                }
                function = type;
                notices.add(message("FUNC_INFO", functionInfo()));
                return message(msg, null);
            }
            case "BLUETOOTH_INFO_REQ":
            case "BLUETOOTH_CONNECTION":
                if ("BLUETOOTH_CONNECTION".equals(msg)) {
                    btPeer = string(data, "name");
                    function = 1;
                    notices.add(message("FUNC_INFO", functionInfo()));
                }
                out.addProperty("name", btName);
                out.addProperty("btmac", btMac);
                return message(msg, out);
            case "BLUETOOTH_DISCONNECTION":
                btPeer = null;
                notices.add(message("FUNC_INFO", functionInfo()));
                return null;
            case "VOLUME_SETTING":
                return volume(msg, integer(data, "vol"), notices);
            case "VOLUME_UP":
                return volume(msg, volume + 1, notices);
            case "VOLUME_DOWN":
                return volume(msg, volume - 1, notices);
            case "MUTE_SET":
                mute = bool(data, "mute");
                out.addProperty("mute", mute);
                notices.add(message("MUTE_CHANGE", out));
                return message(msg, null);
            case "SPK_CH_SET":
                channel = integer(data, "ch");
                out.addProperty("ch", channel);
                notices.add(message("SPK_CH_NOTI", out));
                return message(msg, null);
            case "GROUP_SET":
            case "SURROUND_SET":
                return group(msg, data, notices);
            case "GROUP_DESTROY":
            case "SURROUND_DESTROY":
                role = INDIVIDUAL;
                groupId = 0;
                groupColor = 0;
                channel = 0;
                notices.add(message("PRODUCT_INFO_UPDATE", new JsonObject()));
                return message(msg, null);
            case "EQ_INFO_REQ":
                return message(msg, equalizer());
            case "EQ_SETTING": {
                int type = integer(data, "type");
                int value = integer(data, "value");
                if (type < 0 || type > 4) {
                    return fail(msg);
                }
                if (type < 4) {
                    eq[type] = value;
                } else if (value == 1) {
                    System.arraycopy(eq, 0, eqConfirmed, 0, eq.length);
                } else {
                    System.arraycopy(eqConfirmed, 0, eq, 0, eq.length);
                }
                notices.add(message("EQ_NOTI_CHG", equalizer()));
                return message(msg, null);
            }
            case "SETTING_INFO_REQ":
                return message(msg, settings.deepCopy());
            case "DRC_SET":
            case "AUTO_VOL_SET":
            case "AV_SYNC_SET":
            case "WOOFER_LEVEL_SET":
            case "AUTO_DISPLAY_SET":
            case "AUTO_POWER_SET":
            case "NIGHT_MODE_SET":
            case "SND_EFFECT_SET":
            case "TV_REMOTE_SET":
            case "BT_PARTYMODE_SET":
            case "LED_SET":
            case "REARBOX_LEVEL_SET":
            case "ON_SURROUND_SET":
                for (String key : data.keySet()) {
                    settings.add(key, data.get(key));
                }
                return message(msg, data);
            case "BT_STANDBY_SET":
                settings.add("btstandby", data.get("on"));
                notices.add(message("BT_STANDBY_STATE_NOTI", data));
                return message(msg, null);
            case "GROUP_COMPRESS_SET":
                settings.add("groupcompress", data.get("groupcompress"));
                notices.add(message("GROUP_COMPRESS_STATE_NOTI", data));
                return message(msg, null);
            case "BT_LIMIT_SET":
                settings.add("limit_bt_conn", data.get("limit_bt_conn"));
                notices.add(message("BT_LIMIT_SET_NOTI", data));
                return message(msg, null);
            // The minutes are only stored and reported back by SLEEP_INFO_REQ; no timer runs, so
            // the speaker never switches itself off.
            case "SLEEP_SET":
                sleep = integer(data, "time");
                return message(msg, null);
            case "SLEEP_INFO_REQ":
                out.addProperty("time", sleep);
                return message(msg, out);
            case "ALARM_LIST_REQ": {
                JsonArray list = new JsonArray();
                for (JsonObject alarm : alarms) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[] {"id", "type", "volume", "title", "hour", "minute", "duration",
                            "shuffle", "enable", "day"}) {
                        item.add(key, alarm.get(key));
                    }
                    item.add("path", alarm.get("songpath"));
                    list.add(item);
                }
                out.add("info", list);
                return message(msg, out);
            }
            case "ALARM_SET":
                return alarm(msg, data);
            case "SET_ALARM_PLAYLIST": {
                if (integer(data, "startidx") == 0) {
                    alarmPlaylist.clear();
                }
                for (JsonElement item : array(data, "item")) {
                    alarmPlaylist.add(item.getAsJsonObject());
                }
                out.addProperty("index", alarmPlaylist.size());
                return message(msg, out);
            }
            // Only the flag is stored and echoed back; no tone is produced.
            case "TEST_TONE":
                testTone = bool(data, "stat");
                out.addProperty("stat", testTone);
                return message(msg, out);
            case "FACTORY_SET":
                name = modelName;
                registered = false;
                volume = 20;
                mute = false;
                role = INDIVIDUAL;
                groupId = 0;
                channel = 0;
                queue.clear();
                alarms.clear();
                resetSettings();
                return message(msg, null);
            case "UPDATE_START": {
                // upt true: update to the firmware the update server offers, if it is newer; false: cancel
                if (!bool(data, "upt") && updating != null) {
                    updating.interrupt();
                    updating = null;
                }
                String latest = bool(data, "upt") && updating == null ? latestFirmware() : null;
                boolean start = latest != null && latest.substring(2).compareTo(beVersion.substring(2)) > 0;
                if (start) {
                    updating = new Thread(() -> update(latest), "speaker " + address.getHostAddress() + " update");
                    updating.setDaemon(true);
                    updating.start();
                }
                out.addProperty("upt", start);
                return message(msg, out);
            }
            case "UPDATE_START_WRITE":
            case "NEW_VER_SEARCH":
            case "MUSIC_INDEX_UPDATE_INFO_REQ":
                return message(msg, out);
            case "UPDATE_START_REBOOT":
                out.addProperty("result", true);
                return message(msg, out);
            case "SHARE_NW_WIRELESS":
            case "SHARE_NW_WIRED":
            case "RHAPSODY_LOGON":
            case "IHR_LOGON":
            case "ADD_CLIENT":
                return null;
            case "PLAY_TIME_SET":
                playTime = bool(data, "set");
                return message(msg, null);
            case "PLAY_INFO_REQ":
                return message(msg, playInfo());
            case "CP_INFO_REQ":
                return message(msg, contentsInfo());
            case "LOCAL_PLAY_URL": {
                JsonObject meta = data.has("metadata") ? data.getAsJsonObject("metadata") : new JsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("uri", string(data, "url"));
                item.addProperty("title", string(meta, "title"));
                item.addProperty("artist", string(meta, "artist"));
                item.addProperty("albumart", string(meta, "albumart"));
                item.addProperty("albumtitle", string(meta, "album_title"));
                item.addProperty("source", integer(meta, "source"));
                item.addProperty("cptype", integer(meta, "cp_type"));
                item.addProperty("objID", string(meta, "object_id"));
                item.addProperty("duration", integer(meta, "duration") / 1000);
                int at = integer(meta, "play_index");
                if (at < queue.size() && string(queue.get(at), "uri").equals(string(item, "uri"))) {
                    item.addProperty("duration", integer(queue.get(at), "duration"));
                }
                function = 0;
                boolean ok = play(item, at, integer(data, "position"));
                playNotices(notices);
                return ok ? message(msg, null) : fail(msg);
            }
            case "PLAY_CMD":
                if (!playCommand(data)) {
                    return fail(msg);
                }
                playNotices(notices);
                return message(msg, null);
            case "LOCAL_TIME_SEARCH":
                position = integer(data, "position");
                since = System.currentTimeMillis();
                playNotices(notices);
                return message(msg, new JsonObject());
            case "PLAYLIST_TRANS_REQ": {
                int start = Math.max(0, Math.min(integer(data, "startidx"), queue.size()));
                int end = bool(data, "all") ? queue.size() : Math.min(queue.size(), start + PAGE);
                JsonArray page = new JsonArray();
                for (int i = start; i < end; i++) {
                    JsonObject item = queue.get(i).deepCopy();
                    item.addProperty("idx", i);
                    page.add(item);
                }
                out.addProperty("startidx", start);
                out.addProperty("totalsize", queue.size());
                out.addProperty("cursize", end - start);
                out.add("playlist", page);
                return message(msg, out);
            }
            case "ADD_PLAYLIST": {
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement item : array(data, "item")) {
                    items.add(item.getAsJsonObject());
                }
                int where;
                switch (integer(data, "position")) {
                    case 0:
                        where = queue.isEmpty() ? 0 : index + 1;
                        break;
                    case 2:
                        if (integer(data, "startidx") == 0) {
                            queue.clear();
                        }
                        where = queue.size();
                        break;
                    default:
                        where = queue.size();
                        break;
                }
                queue.addAll(where, items);
                if (current != null && index < queue.size()
                        && string(queue.get(index), "uri").equals(string(current, "uri"))) {
                    current.addProperty("duration", integer(queue.get(index), "duration"));
                }
                playlistVersion++;
                out.addProperty("index", where);
                notices.add(message("PLAYLIST_CHANGE", new JsonObject()));
                return message(msg, out);
            }
            case "DELETE_PLAYLIST": {
                List<Integer> gone = new ArrayList<>();
                switch (integer(data, "type")) {
                    case 0:
                        gone.add(integer(data, "idx"));
                        break;
                    case 1:
                        for (JsonElement i : array(data, "item")) {
                            gone.add(i.getAsInt());
                        }
                        break;
                    default:
                        for (int i = 0; i < queue.size(); i++) {
                            gone.add(i);
                        }
                        break;
                }
                Collections.sort(gone, Collections.reverseOrder());
                for (int i : gone) {
                    if (i >= 0 && i < queue.size()) {
                        queue.remove(i);
                        if (i < index) {
                            index--;
                        }
                    }
                }
                if (queue.isEmpty()) {
                    index = 0;
                    current = null;
                    playing = FULL_STOP;
                }
                playlistVersion++;
                notices.add(message("PLAYLIST_CHANGE", new JsonObject()));
                return message(msg, null);
            }
            case "CHANGE_PLAYLIST_IDX": {
                int from = integer(data, "from");
                int to = integer(data, "to");
                if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size()) {
                    return fail(msg);
                }
                queue.add(to, queue.remove(from));
                if (index == from) {
                    index = to;
                } else if (from < index && to >= index) {
                    index--;
                } else if (from > index && to <= index) {
                    index++;
                }
                playlistVersion++;
                notices.add(message("PLAYLIST_CHANGE", new JsonObject()));
                return message(msg, null);
            }
            default:
                return fail("MSG_PARSING_ERROR");
        }
    }

    private static JsonObject fail(String msg) {
        JsonObject reply = message(msg, null);
        reply.addProperty("result", "FAIL");
        return reply;
    }

    private JsonObject volume(String msg, int value, List<JsonObject> notices) {
        volume = Math.max(0, Math.min(100, value));
        JsonObject data = new JsonObject();
        data.addProperty("vol", volume);
        notices.add(message("VOLUME_CHANGE", data));
        return message(msg, null);
    }

    /**
     * GROUP_SET / SURROUND_SET: grinfo is the app's GroupSet XML (envelope/gr: groupid, grcol, master/ipAddr,
     * slave/item/ipAddr, del/item/ipAddr). The speaker takes the role the XML gives its own address; a
     * master without slaves is alone again. SURROUND_SET's ch is the speaker's place: 0 master, 1 left, 2 right.
     */
    private JsonObject group(String msg, JsonObject data, List<JsonObject> notices) {
        boolean surround = "SURROUND_SET".equals(msg);
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new ByteArrayInputStream(string(data, "grinfo").getBytes(StandardCharsets.UTF_8)));
            Element gr = (Element) xml.getElementsByTagName("gr").item(0);
            String me = address.getHostAddress();
            List<String> slaves = addresses(gr, "slave");
            int id = Integer.parseInt(text(gr, "groupid"));
            int color = Integer.parseInt(text(gr, "grcol"));
            Element master = (Element) gr.getElementsByTagName("master").item(0);
            if (master != null && me.equals(text(master, "ipAddr"))) {
                role = slaves.isEmpty() ? INDIVIDUAL : surround ? SURROUND_MASTER : MASTER;
            } else if (slaves.contains(me)) {
                role = surround ? SURROUND_SLAVE : SLAVE;
            } else if (addresses(gr, "del").contains(me)) {
                role = INDIVIDUAL;
            } else {
                return fail(msg);
            }
            groupId = role == INDIVIDUAL ? 0 : id;
            groupColor = role == INDIVIDUAL ? 0 : color;
            channel = surround && role != INDIVIDUAL ? integer(data, "ch") : 0;
        } catch (Exception e) {
            return fail(msg);
        }
        notices.add(message("PRODUCT_INFO_UPDATE", new JsonObject()));
        return message(msg, null);
    }

    private static List<String> addresses(Element gr, String part) {
        List<String> list = new ArrayList<>();
        NodeList parts = gr.getElementsByTagName(part);
        if (parts.getLength() > 0) {
            NodeList items = ((Element) parts.item(0)).getElementsByTagName("ipAddr");
            for (int i = 0; i < items.getLength(); i++) {
                list.add(items.item(i).getTextContent().trim());
            }
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** ALARM_SET modes: 0/5 add (the speaker gives the id), 1/6 modify, 2 delete, 3 switch on, 4 switch off. */
    private JsonObject alarm(String msg, JsonObject data) {
        // Alarms are only stored, changed and listed; nothing in this class ever sets one off.
        int mode = integer(data, "mode");
        JsonObject alarm = null;
        for (JsonObject a : alarms) {
            if (integer(a, "id") == integer(data, "id")) {
                alarm = a;
            }
        }
        if (mode == 0 || mode == 5) {
            alarm = data.deepCopy();
            alarm.addProperty("id", ++alarmIds);
            alarms.add(alarm);
        } else if (alarm == null) {
            return fail(msg);
        } else if (mode == 2) {
            alarms.remove(alarm);
        } else if (mode == 3 || mode == 4) {
            alarm.addProperty("enable", mode == 3);
        } else {
            int id = integer(alarm, "id");
            for (String key : data.keySet()) {
                alarm.add(key, data.get(key));
            }
            alarm.addProperty("id", id);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", integer(alarm, "id"));
        return message(msg, out);
    }

    /**
     * The BE firmware the update server (stubs/online's UpdateService at cdn.example) offers this model,
     * asked as the app asks it; null when the server can't be reached or offers none.
     */
    private String latestFirmware() {
        try {
            String request = "<REQUEST><PRODUCT_ID>P002</PRODUCT_ID><MODEL_NM>MUSICFLOW</MODEL_NM><FW_TYPE>Main</FW_TYPE>"
                    + "<IMAGE_VER>" + beVersion + "</IMAGE_VER><DEVICE_ID>HTS</DEVICE_ID></REQUEST>";
            HttpURLConnection check = (HttpURLConnection) new URL("https://cdn.example/servlet/CdnCheckBEInfoCmd.cbec")
                    .openConnection();
            check.setConnectTimeout(3000);
            check.setReadTimeout(5000);
            check.setRequestMethod("POST");
            check.setDoOutput(true);
            try (OutputStream body = check.getOutputStream()) {
                body.write(Base64.getEncoder().encode(request.getBytes(StandardCharsets.UTF_8)));
            }
            String reply;
            try (InputStream in = check.getInputStream()) {
                reply = new String(Base64.getMimeDecoder().decode(in.readAllBytes()), StandardCharsets.UTF_8);
            }
            int from = reply.indexOf("<CDN_URL>");
            int to = reply.indexOf("</CDN_URL>");
            if (from < 0 || to < from) {
                return null;
            }
            try (InputStream in = new URL(reply.substring(from + "<CDN_URL>".length(), to)).openStream()) {
                JsonElement be = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("user").get(modelName);
                return be == null || be.isJsonNull() ? null : be.getAsString();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Downloads the firmware (UPDATE_PROGRESS notices), installs it and tells the app it is done. */
    private void update(String firmware) {
        try {
            // No firmware bytes are downloaded here. Five UPDATE_PROGRESS notices (0, 25, 50, 75,
            // 100), each after a 150 ms wait, then a 300 ms wait stand for the download and
            // install. Installing only replaces beVersion, so the next SYSTEM_VER_REQ and
            // PRODUCT_INFO report the new version.
            for (int prog = 0; prog <= 100; prog += 25) {
                Thread.sleep(150);
                JsonObject progress = new JsonObject();
                progress.addProperty("prog", prog);
                notice("UPDATE_PROGRESS", progress);
            }
            JsonObject down = new JsonObject();
            down.addProperty("result", true);
            notice("UPDATE_DOWN_RESULT", down);
            Thread.sleep(300);
            synchronized (this) {
                beVersion = firmware;
                updating = null;
            }
            JsonObject done = new JsonObject();
            done.addProperty("complete", true);
            notice("UPDATE_COMPLETE", done);
        } catch (InterruptedException cancelled) {
            // the app cancelled the download
        }
    }

    /** The speaker is plugged into the home network by cable: the root of the speakers' mesh network. */
    public synchronized Speaker wired() {
        network = 0;
        return this;
    }

    /** Whether the user agreed to share usage data with Google Cast (INITIALIZATION_SET, USAGE_SHARE_SET). */
    public synchronized boolean isUsageSharing() {
        return usageSharing;
    }

    /** The mesh network's Wi-Fi channel (CHANNEL_SET). */
    public synchronized int getMeshChannel() {
        return meshChannel;
    }

    /** The BE firmware version the speaker runs. */
    public synchronized String getFirmware() {
        return beVersion;
    }

    // ------------------------------------------------------------------ playback

    /** Starts the item: fetches its stream from the phone; a stream that can't be had is an error. */
    private boolean play(JsonObject item, int at, int from) {
        current = item;
        index = at;
        position = from;
        since = System.currentTimeMillis();
        boolean ok = fetch(string(item, "uri"));
        playing = ok ? PLAYING : ERROR;
        return ok;
    }

    private boolean playCommand(JsonObject data) {
        String ctrl = string(data, "ctrl");
        switch (ctrl) {
            case "PLAY":
                if (playing == PAUSED) {
                    playing = PLAYING;
                    since = System.currentTimeMillis();
                    return true;
                }
                return current != null && play(current, index, 0);
            case "PAUSE":
                position = getPosition();
                playing = PAUSED;
                return true;
            case "STOP":
                position = 0;
                playing = STOPPED;
                return true;
            case "NEXT_SKIP":
            case "PREV_SKIP": {
                if (queue.isEmpty()) {
                    return false;
                }
                int to = index + ("NEXT_SKIP".equals(ctrl) ? 1 : -1);
                if (to >= queue.size() || to < 0) {
                    if (repeat != 2) {
                        playing = STOPPED;
                        position = 0;
                        return true;
                    }
                    to = (to + queue.size()) % queue.size();
                }
                return play(queue.get(to).deepCopy(), to, 0);
            }
            case "REPEAT":
                repeat = integer(data, "value");
                return true;
            // The flag is only reported back in PLAY_INFO; NEXT_SKIP and PREV_SKIP still step
            // through the queue in order.
            case "SHUFFLE":
                shuffle = integer(data, "value") == 1;
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the whole stream and only counts its bytes before dropping them, so nothing is decoded
     * or played. The read runs to the end of the stream before the play command is answered, and
     * it happens while the caller holds the speaker's lock.
     */
    private boolean fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                fetched.add(url + " HTTP " + connection.getResponseCode());
                return false;
            }
            long bytes = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes += n;
                }
            }
            fetched.add(url + " " + bytes);
            return bytes > 0;
        } catch (IOException | RuntimeException e) {
            fetched.add(url + " " + e);
            return false;
        }
    }

    /** PLAY_INFO, and PLAY_TIME while the app asked for play times (PLAY_TIME_SET). */
    private void playNotices(List<JsonObject> notices) {
        notices.add(message("PLAY_INFO", playInfo()));
        if (playTime) {
            JsonObject time = new JsonObject();
            time.addProperty("idx", index);
            time.addProperty("duration", current == null ? 0 : integer(current, "duration"));
            time.addProperty("position", getPosition());
            time.addProperty("playing", playing);
            notices.add(message("PLAY_TIME", time));
        }
    }

    private JsonObject playInfo() {
        JsonObject info = current == null ? new JsonObject() : current.deepCopy();
        for (String key : new String[] {"uri", "title", "artist", "albumart", "albumtitle"}) {
            if (!info.has(key)) {
                info.addProperty(key, "");
            }
        }
        info.addProperty("idx", index);
        info.addProperty("playing", playing);
        info.addProperty("position", getPosition());
        if (!info.has("duration")) {
            info.addProperty("duration", 0);
        }
        info.addProperty("repeat", repeat);
        info.addProperty("shuffle", shuffle);
        info.addProperty("inactive", current == null);
        return info;
    }

    private JsonObject contentsInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("title", current == null ? "" : string(current, "title"));
        info.addProperty("albumtitle", current == null ? "" : string(current, "albumtitle"));
        info.addProperty("artist", current == null ? "" : string(current, "artist"));
        info.addProperty("albumart", current == null ? "" : string(current, "albumart"));
        info.addProperty("duration", current == null ? 0 : integer(current, "duration"));
        info.addProperty("position", getPosition());
        info.addProperty("playing", playing);
        info.addProperty("format", 0);
        info.addProperty("isradio", false);
        info.addProperty("cptype", current == null ? 0 : integer(current, "cptype"));
        return info;
    }

    // ------------------------------------------------------------------ replies from state

    private JsonObject productInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("spktype", role);
        info.addProperty("name", name);
        info.addProperty("demo", false);
        info.addProperty("update", false);
        info.addProperty("playlistversion", playlistVersion);
        info.addProperty("function", function);
        info.addProperty("vol", volume);
        info.addProperty("mute", mute);
        info.addProperty("groupcolor", groupColor);
        info.addProperty("groupid", groupId);
        info.addProperty("wiredmac", "");
        info.addProperty("wirelessmac", btMac);
        info.addProperty("btmac", btMac);
        info.addProperty("channel", channel);
        info.add("functionlist", gson.toJsonTree(functions));
        info.add("eqlist", gson.toJsonTree(effects));
        info.add("ledset", settings.get("ledset"));
        info.addProperty("icon", icon);
        info.addProperty("bever", beVersion);
        JsonObject data = new JsonObject();
        data.addProperty("modelname", modelName);
        data.addProperty("modeltype", modelType);
        data.addProperty("petname", name);
        data.addProperty("modelnum", 0);
        data.addProperty("network", network);
        data.addProperty("reg", registered);
        data.addProperty("region", "EU");
        data.addProperty("protover", 2);
        data.add("info", info);
        return data;
    }

    private JsonObject functionInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("type", function);
        info.addProperty("connect", function != 1 || btPeer != null ? 1 : 0);
        info.addProperty("btname", btPeer == null ? "" : btPeer);
        info.addProperty("mute", mute);
        return info;
    }

    private JsonObject equalizer() {
        JsonObject info = new JsonObject();
        info.addProperty("currenteq", eq[0]);
        info.addProperty("bass", eq[1]);
        info.addProperty("treble", eq[2]);
        info.addProperty("lrbal", eq[3]);
        return info;
    }

    private static String string(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int integer(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }
}
