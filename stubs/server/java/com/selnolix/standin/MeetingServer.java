/*
 * Stands in for the maker's meeting server, which cannot be had here: its HTTP gateway
 * (conference_api, user_api, im), its IM activation socket, its meeting hub socket (members,
 * signals, receptors, whiteboard, file share, screen comments) and its file server (uploads and
 * converted documents). It serves only on this machine: HTTPS (and wss, the activation socket
 * included) on localhost:443 with a certificate it makes at start.
 * State is kept in memory for the life of the JVM; every answer is computed from what was sent.
 * Two test controls under /standin/ make a path answer 503 for a while and read the recorded heartbeats.
 */
package com.selnolix.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.conscrypt.Conscrypt;

public class MeetingServer extends Dispatcher {

    /** This machine, as the app reaches it (-Dselnolix.host, default localhost; a 127.x.y.z address lets runs sit side by side). */
    public static final String HOST = System.getProperty("selnolix.host", "localhost");
    public static final String BASE = "https://" + HOST;
    /** Name the trust store must have when javax.net.ssl.trustStore is given on the command line. */
    public static final String TRUST_STORE_NAME = "standin-truststore.p12";
    /** Version offered by user/lastversion until a release is published (-Dselnolix.standin.version, default 1.0.1). */
    static final String OFFERED_VERSION = System.getProperty("selnolix.standin.version", "1.0.1");

    private final Object lock = new Object();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-timer");
        t.setDaemon(true);
        return t;
    });
    // made after the trust store is written: loading MockWebServer builds an OkHttpClient
    private MockWebServer https;
    private int counter;

    // state
    private final Map<String, Device> devices = new HashMap<>();        // serialNumber -> device
    private final Map<String, Object> tokens = new HashMap<>();         // ut -> Device or TempUser
    private final Map<String, TempUser> tempUsers = new HashMap<>();    // id -> temp user
    private final Map<String, String> imTokens = new HashMap<>();       // im token -> clientId
    private final Map<String, WebSocket> activationSockets = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();            // roomNumber -> room
    private final Map<String, Contract> contracts = new HashMap<>();    // accessToken -> contract
    private final Map<String, Stored> files = new HashMap<>();          // id -> stored upload
    private final List<String[]> heartbeats = new ArrayList<>();        // {userId, status, time}
    private final Map<String, Object> release = new HashMap<>();
    private final Map<String, Integer> outages = new HashMap<>();       // path -> requests left to refuse with 503

    /**
     * Starts the stand-in once per JVM (tests may load this class in several class loaders; the
     * servers and their state live with the first). Writes the certificate to the PKCS12 trust
     * store named by javax.net.ssl.trustStore (or a temporary one, then setting those properties).
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("selnolix.standin.started") != null) {
            return;
        }
        new MeetingServer().listen();
        System.setProperty("selnolix.standin.started", "true");
    }

    private void listen() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName(HOST).addSubjectAlternativeName(HOST).build();
        writeTrustStore(certificate);
        // its request log would carry tokens from query strings
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        https = new MockWebServer();
        // Conscrypt's TLS where it runs: under Robolectric it also provides the EC parameters, and
        // the JDK's own TLS then cannot start
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        SSLContext tls = Conscrypt.isAvailable() ? SSLContext.getInstance("TLS", Conscrypt.newProvider())
                : SSLContext.getInstance("TLS");
        tls.init(new KeyManager[]{certificates.keyManager()}, new TrustManager[]{certificates.trustManager()}, null);
        https.useHttps(tls.getSocketFactory(), false);
        https.setDispatcher(this);
        InetAddress loopback = InetAddress.getByName(HOST);
        https.start(loopback, 443);
        release.put("id", 1);
        release.put("version", OFFERED_VERSION);
        release.put("filename", "tvapp-" + OFFERED_VERSION + ".apk");
        release.put("bytes", ("stand-in release " + OFFERED_VERSION).getBytes(StandardCharsets.UTF_8));
        release.put("createTime", String.valueOf(System.currentTimeMillis()));
        release.put("updateForce", 0);
    }

    private static void writeTrustStore(HeldCertificate certificate) throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            path = File.createTempFile("standin", TRUST_STORE_NAME).getPath();
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } else if (!path.endsWith(TRUST_STORE_NAME)) {
            throw new IllegalStateException("javax.net.ssl.trustStore names another store: " + path);
        }
        // the JDK's own PKCS12 (a Bouncy Castle one, as under Robolectric, writes a form the JDK misreads)
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        store.load(null, null);
        store.setCertificateEntry(HOST, certificate.certificate());
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            store.store(out, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
        }
    }

    /**
     * What the phone app does after scanning the activation QR: posts its content to the server,
     * which binds the device to ownerAccount and pushes the activation to the TV's socket.
     * Returns the server's JSON answer.
     */
    public static JSONObject bindFromPhone(String qrContent, String ownerAccount) throws IOException {
        return MeetingPeer.post(BASE + "/conference_api/1/device/bind?ownerAccount=" + ownerAccount,
                null, qrContent);
    }

    /**
     * Test control: the next times requests on path (e.g. /conference_api/1/device/auth) are
     * answered 503, as by a gateway whose back end is down.
     */
    public static void failNext(String path, int times) throws IOException {
        MeetingPeer.post(BASE + "/standin/outage?path=" + path + "&times=" + times, null, "{}");
    }

    /** Test control: the heartbeats the server recorded from the device with this userId, as "status@ms". */
    public static List<String> heartbeats(String userId) throws IOException {
        return MeetingPeer.post(BASE + "/standin/heartbeats?userId=" + userId, null, "{}")
                .getJSONArray("heartbeats").toJavaList(String.class);
    }

    /**
     * What the maker's admin does to publish a TV release: uploads the package under its version,
     * which user/lastversion offers from then on. Returns the server's JSON answer.
     */
    public static JSONObject publishRelease(String version, byte[] apk) throws IOException {
        return publishRelease(version, apk, false);
    }

    /** The same, marking the release as forced (user/lastversion then answers updateForce 1). */
    public static JSONObject publishRelease(String version, byte[] apk, boolean force) throws IOException {
        Request request = new Request.Builder().url(BASE + "/user_api/1/admin/release?terminalType=4&version=" + version
                + "&force=" + (force ? 1 : 0))
                .post(RequestBody.create(MediaType.parse("application/vnd.android.package-archive"), apk)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    private String next(String prefix) {
        return prefix + String.format("%06d", ++counter);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.put((String) kv[i], kv[i + 1]);
            }
        }
        return o;
    }

    private static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json;charset=utf-8")
                .setBody(JSON.toJSONString(body));
    }

    private static MockResponse error(int status, int code, String desc) {
        return json(status, obj("code", code, "desc", desc));
    }

    // ------------------------------------------------------------------------------------ HTTP

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            synchronized (lock) {
                if (path.equals("/im") && request.getHeader("Upgrade") != null) {
                    return activationSocket(url);
                }
                if (path.equals("/meeting") && request.getHeader("Upgrade") != null) {
                    return meetingSocket(url);
                }
                if (path.startsWith("/files/")) {
                    return serveFile(path.substring(7), url.queryParameter("pwd"));
                }
                Integer refusals = outages.get(path);
                if (refusals != null && refusals > 0) {
                    outages.put(path, refusals - 1);
                    return error(503, 503, "服务暂不可用");
                }
                String body = request.getBody().clone().readUtf8();
                Object who = tokens.get(request.getHeader("ut"));
                switch (request.getMethod() + " " + path) {
                    case "POST /conference_api/1/device/auth": return deviceAuth(body);
                    case "POST /conference_api/1/device/bind": return bind(body, url.queryParameter("ownerAccount"));
                    case "POST /user_api/1/user/fingerauth": return fingerAuth(url.queryParameter("finger"));
                    case "GET /user_api/1/user/lastversion": return lastVersion(url.queryParameter("terminalType"));
                    case "POST /standin/outage":
                        outages.put(url.queryParameter("path"), Integer.parseInt(url.queryParameter("times")));
                        return json(200, obj("code", 0));
                    case "POST /standin/heartbeats": {
                        JSONArray beats = new JSONArray();
                        for (String[] beat : heartbeats) {
                            if (beat[0].equals(url.queryParameter("userId"))) {
                                beats.add(beat[1] + "@" + beat[2]);
                            }
                        }
                        return json(200, obj("code", 0, "heartbeats", beats));
                    }
                    case "POST /user_api/1/admin/release": return publishRelease(url.queryParameter("terminalType"),
                            url.queryParameter("version"), "1".equals(url.queryParameter("force")), request.getBody().readByteArray());
                }
                if (path.startsWith("/img/") || path.startsWith("/api/v1/convert/")) {
                    // never 401 here: the whiteboard uploads answer a 401 by re-authenticating
                    // at another host
                    return who != null ? upload(request, path, url) : error(403, 403, "无权限");
                }
                if (who == null) {
                    return error(401, 401, "登录已过期");
                }
                if (path.equals("/im/1/im/requestConnect") && who instanceof TempUser) {
                    return requestConnect((TempUser) who, JSON.parseObject(body));
                }
                if (path.startsWith("/conference_api/1/meeting/join/")) {
                    return join(who, path.substring("/conference_api/1/meeting/join/".length()), url.queryParameter("pwd"));
                }
                if (!(who instanceof Device)) {
                    return error(403, 403, "无权限");
                }
                Device device = (Device) who;
                Matcher heartbeat = Pattern.compile("/conference_api/1/device/(\\d+)/heartbeat").matcher(path);
                if (heartbeat.matches()) {
                    heartbeats.add(new String[]{device.userId, heartbeat.group(1), String.valueOf(System.currentTimeMillis())});
                    device.status = Integer.parseInt(heartbeat.group(1));
                    return json(200, obj("code", 0));
                }
                switch (request.getMethod() + " " + path) {
                    case "GET /conference_api/1/meeting/room": return json(200, obj("code", 0, "data", device.room.json()));
                    case "POST /conference_api/1/meeting/open": return open(device, url.queryParameter("title"), url.queryParameter("pwd"));
                    case "PUT /user_api/1/user/nickname": return rename(device, JSON.parseObject(body).getString("nickname"));
                    case "POST /conference_api/1/device/invalidate": return invalidate(device);
                    case "GET /conference_api/1/meeting/pwd": return setPassword(device, url.queryParameter("roomNum"), url.queryParameter("pwd"));
                }
                return error(404, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            return error(400, 400, "bad request: " + e);
        }
    }

    private MockResponse deviceAuth(String body) {
        JSONObject info = JSON.parseObject(body);
        String serial = info == null ? null : info.getString("serialNumber");
        if (serial == null || serial.isEmpty()) {
            return error(400, 400002, "缺少设备序列号");
        }
        Device device = devices.get(serial);
        if (device == null) {
            device = new Device();
            device.serialNumber = serial;
            devices.put(serial, device);
        }
        device.deviceName = info.getString("deviceName");
        device.softwareVersion = info.getString("softwareVersion");
        if (device.ownerAccount == null) {
            return json(200, obj("code", 400001, "desc", "设备未激活"));
        }
        tokens.remove(device.token);
        device.token = token();
        tokens.put(device.token, device);
        JSONObject deviceInfo = obj("ownerAccount", device.ownerAccount, "serialNumber", serial,
                "deviceName", device.deviceName, "userId", device.userId, "id", device.userId,
                "maxPoints", device.room.maxPoints, "activationTime", String.valueOf(device.activationTime));
        return json(200, obj("code", 0, "token", device.token, "info", deviceInfo));
    }

    private MockResponse fingerAuth(String finger) {
        TempUser user = new TempUser();
        user.id = next("t");
        user.fp = finger;
        user.token = token();
        tempUsers.put(user.id, user);
        tokens.put(user.token, user);
        return json(200, obj("code", 0, "token", user.token, "user", obj("id", user.id, "fp", user.fp)));
    }

    private MockResponse requestConnect(TempUser user, JSONObject body) {
        if (!user.id.equals(body.getString("clientId"))) {
            return error(403, 403, "clientId 与登录用户不符");
        }
        String imToken = token();
        imTokens.put(imToken, user.id);
        return json(200, obj("code", 0, "im_addr", HOST + "/im", "im_token", imToken));
    }

    private MockResponse bind(String qrContent, String ownerAccount) {
        JSONObject qr = JSON.parseObject(qrContent);
        if (qr == null || !"tvActivation".equals(qr.getString("tag")) || ownerAccount == null) {
            return error(400, 400003, "不是激活二维码");
        }
        JSONObject code = JSON.parseObject(qr.getString("code"));
        Device device = devices.get(code.getString("serialNumber"));
        TempUser tempUser = tempUsers.get(code.getString("tempUserId"));
        if (device == null || tempUser == null) {
            return error(404, 400004, "二维码已失效");
        }
        device.ownerAccount = ownerAccount;
        device.activationTime = System.currentTimeMillis();
        if (device.userId == null) {
            device.userId = next("u");
            device.username = device.deviceName != null ? device.deviceName : device.serialNumber;
            Room room = new Room();
            room.roomNumber = String.valueOf(10000000 + counter);
            room.owner = device;
            room.createTime = System.currentTimeMillis();
            room.expireTime = room.createTime + 365L * 24 * 3600 * 1000;
            rooms.put(room.roomNumber, room);
            device.room = room;
        }
        WebSocket socket = activationSockets.get(tempUser.id);
        boolean pushed = socket != null && tempUser.subscribed.contains("activateDevice_")
                && socket.send(obj("action", "activation", "address", "cc",
                        "body", obj("serialNumber", device.serialNumber)).toJSONString());
        return json(200, obj("code", 0, "serialNumber", device.serialNumber, "pushed", pushed));
    }

    private MockResponse lastVersion(String terminalType) {
        if (!"4".equals(terminalType)) {
            return error(404, 404, "没有该终端的版本");
        }
        return json(200, obj("id", release.get("id"), "terminalType", 4, "version", release.get("version"),
                "filename", release.get("filename"), "createTime", release.get("createTime"),
                "fileurl", BASE + "/files/release/" + release.get("filename"),
                "updateForce", release.get("updateForce"), "updateLog", "版本 " + release.get("version")));
    }

    private MockResponse publishRelease(String terminalType, String version, boolean force, byte[] apk) {
        if (!"4".equals(terminalType) || version == null || !version.matches("\\d+(\\.\\d+)*") || apk.length == 0) {
            return error(400, 400, "版本号或安装包无效");
        }
        release.put("id", (Integer) release.get("id") + 1);
        release.put("version", version);
        release.put("filename", "tvapp-" + version + ".apk");
        release.put("bytes", apk);
        release.put("updateForce", force ? 1 : 0);
        release.put("createTime", String.valueOf(System.currentTimeMillis()));
        return json(200, obj("code", 0, "id", release.get("id"), "filename", release.get("filename")));
    }

    private MockResponse rename(Device device, String nickname) {
        if (nickname == null || nickname.isEmpty()) {
            return error(400, 400005, "昵称不能为空");
        }
        device.username = nickname;
        return json(200, obj("code", 0));
    }

    private MockResponse invalidate(Device device) {
        device.ownerAccount = null;
        tokens.remove(device.token);
        device.token = null;
        return json(200, obj("code", 0));
    }

    private MockResponse setPassword(Device device, String roomNumber, String pwd) {
        Room room = rooms.get(roomNumber);
        if (room == null) {
            return error(404, 300100, "会议不存在");
        }
        if (room.owner != device) {
            return error(403, 300104, "只有会议室的终端可以设置密码");
        }
        room.pwd = pwd == null || pwd.isEmpty() ? null : pwd;
        return json(200, obj("code", 0, "roomNum", roomNumber));
    }

    private MockResponse open(Device device, String title, String pwd) {
        Room room = device.room;
        if (room.meeting == null) {
            room.meeting = new Meeting(room);
            room.title = title != null ? title : room.roomNumber;
            if (pwd != null) {
                room.pwd = pwd;
            }
        }
        return contract(room, device.userId, "admin");
    }

    private MockResponse join(Object who, String roomNumber, String pwd) {
        Room room = rooms.get(roomNumber);
        if (room == null) {
            return error(404, 300100, "会议不存在");
        }
        if (room.pwd != null && !room.pwd.equals(pwd)) {
            return json(200, obj("code", 300101, "desc", pwd == null || pwd.isEmpty() ? "请输入会议密码" : "会议密码错误"));
        }
        if (room.meeting == null) {
            return json(200, obj("code", 300102, "desc", "会议未开始"));
        }
        String userId = who instanceof Device ? ((Device) who).userId : ((TempUser) who).id;
        return contract(room, userId, room.owner.userId.equals(userId) ? "admin" : "attendee2");
    }

    private MockResponse contract(Room room, String userId, String role) {
        Contract c = new Contract();
        c.room = room;
        c.userId = userId;
        c.role = role;
        c.accessToken = token();
        contracts.put(c.accessToken, c);
        JSONObject contract = obj("accessToken", c.accessToken, "appId", "standin", "deviceType", "v",
                "expiryTime", room.expireTime, "id", room.meeting.hubId, "isP2P", false, "p2P", false,
                "points", room.maxPoints, "role", role, "server", "wss://" + HOST + "/meeting",
                "signTime", room.meeting.signTime, "supportAudio", true, "supportVideo", true,
                "supportvss", false, "videoLevel", 1, "vssLevel", 1);
        return json(200, obj("code", 0, "recordId", room.meeting.hubId, "roomCode", room.roomNumber,
                "roomName", room.title, "desc", "ok", "contract", contract));
    }

    // --------------------------------------------------------------------------------- files

    private MockResponse upload(RecordedRequest request, String path, HttpUrl url) {
        List<Stored> parts = parts(request);
        if (parts.isEmpty()) {
            return error(400, 400, "没有文件");
        }
        if (path.equals("/img/v1/conf/pdf")) {
            // a bundle of the saved pages, downloaded (with ?pwd= when one was set) as a zip
            Stored bundle = new Stored();
            bundle.parts = parts;
            bundle.pwd = url.queryParameter("pwd");
            bundle.name = "whiteboard.zip";
            String id = next("f");
            files.put(id, bundle);
            return json(200, obj("code", 0, "url", BASE + "/files/" + id + "/" + bundle.name));
        }
        Stored file = parts.get(0);
        String id = next("f");
        files.put(id, file);
        if (path.equals("/img/v1/conf")) {
            return json(200, obj("code", 0, "url", BASE + "/files/" + id + "/" + file.name));
        }
        if (!path.equals("/api/v1/convert/office")) {
            return error(404, 404, "not found: " + path);
        }
        if (!rooms.containsKey(url.queryParameter("roomNum"))) {
            return json(200, obj("code", 300100, "desc", "会议不存在"));
        }
        // the document's pages: a picture is its own page; a PDF has as many as its page objects
        String format = file.name.contains(".") ? file.name.substring(file.name.lastIndexOf('.') + 1).toLowerCase() : "";
        JSONArray names = new JSONArray();
        if (format.matches("png|jpe?g|gif|bmp|webp")) {
            names.add(file.name);
        } else {
            Matcher pages = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])")
                    .matcher(new String(file.bytes, StandardCharsets.ISO_8859_1));
            int count = 0;
            while (pages.find()) {
                count++;
            }
            file.pages = new ArrayList<>();
            for (int i = 1; i <= Math.max(count, 1); i++) {
                file.pages.add(pageImage(file.bytes, i));
                names.add("page" + i + ".png");
            }
        }
        return json(200, obj("code", 0, "fileName", file.name, "format", format,
                "http", BASE + "/files/" + id + "/", "files", names, "icons", names));
    }

    /** A plain picture for page n of a converted document, its colour taken from the file. */
    private static byte[] pageImage(byte[] document, int page) {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int hash = java.util.Arrays.hashCode(document) * 31 + page;
        Color color = new Color(200 + (hash & 0x37), 200 + ((hash >> 8) & 0x37), 200 + ((hash >> 16) & 0x37));
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(20, 20, 20 + (page * 20) % 280, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private MockResponse serveFile(String rest, String pwd) {
        if (rest.equals("release/" + release.get("filename"))) {
            // at a slow link's pace (160 KB/s), as a TV downloads from the file server
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write((byte[]) release.get("bytes")))
                    .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS);
        }
        String[] idAndName = rest.split("/", 2);
        Stored file = files.get(idAndName[0]);
        if (file == null || idAndName.length < 2) {
            return error(404, 404, "文件不存在");
        }
        if (file.pwd != null && !file.pwd.equals(pwd)) {
            return error(403, 403, "文件密码错误");
        }
        byte[] bytes = file.bytes;
        Matcher page = Pattern.compile("page(\\d+)\\.png").matcher(idAndName[1]);
        if (file.pages != null && page.matches()) {
            int n = Integer.parseInt(page.group(1));
            if (n < 1 || n > file.pages.size()) {
                return error(404, 404, "没有该页");
            }
            bytes = file.pages.get(n - 1);
        } else if (file.parts != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Stored part : file.parts) {
                    zip.putNextEntry(new ZipEntry(part.name));
                    zip.write(part.bytes);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            bytes = out.toByteArray();
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(bytes));
    }

    /** The parts of a multipart body (the app sends multipart/mixed). */
    private static List<Stored> parts(RecordedRequest request) {
        List<Stored> parts = new ArrayList<>();
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] body = request.getBody().clone().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length() + 2;
            int end = text.indexOf("\r\n" + delimiter, start);
            if (end < 0 || text.startsWith("--", at + delimiter.length())) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, headersEnd));
            Stored part = new Stored();
            part.name = name.find() ? name.group(1) : "file";
            part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.add(part);
            at = end + 2;
        }
        return parts;
    }

    // ---------------------------------------------------------------------- activation socket

    private MockResponse activationSocket(HttpUrl url) {
        String clientId = imTokens.get(url.queryParameter("token"));
        TempUser user = clientId == null ? null : tempUsers.get(clientId);
        if (user == null || !clientId.equals(url.queryParameter("clientId"))
                || tokens.get(url.queryParameter("ut")) != user) {
            return error(403, 403, "无效的连接令牌");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (lock) {
                    activationSockets.put(user.id, webSocket);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.equals(".")) {
                    return; // keep-alive
                }
                JSONObject frame = JSON.parseObject(text);
                if ("subscribe".equals(frame.getString("action"))) {
                    synchronized (lock) {
                        for (Object source : frame.getJSONObject("body").getJSONArray("sources")) {
                            user.subscribed.add(((JSONObject) source).getString("type"));
                        }
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                onClosed(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (lock) {
                    activationSockets.remove(user.id, webSocket);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                onClosed(webSocket, 1006, null);
            }
        });
    }

    // ------------------------------------------------------------------------- meeting socket

    private MockResponse meetingSocket(HttpUrl url) {
        Contract contract = contracts.get(url.queryParameter("accessToken"));
        Meeting meeting = contract == null ? null : contract.room.meeting;
        if (meeting == null || !meeting.hubId.equals(url.queryParameter("hub"))
                || !contract.userId.equals(url.queryParameter("cid"))) {
            return error(403, 403, "无效的会议令牌");
        }
        Member member = new Member();
        member.meeting = meeting;
        member.connId = next("m");
        member.uid = contract.userId;
        member.name = url.queryParameter("cname");
        member.role = contract.role;
        member.p = url.queryParameter("p");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                member.socket = webSocket;
                synchronized (lock) {
                    String refusal = meeting.blacklist.contains(member.uid) ? "forbidden"
                            : meeting.roomLocked ? "err_room_lock"
                            : meeting.members.size() >= meeting.room.maxPoints ? "err_room_full" : null;
                    if (refusal != null) {
                        closeMember(member, refusal);
                    } else {
                        meeting.enter(member);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.equals(".")) {
                    return; // keep-alive
                }
                synchronized (lock) {
                    if (meeting.members.get(member.connId) == member) {
                        JSONObject frame = JSON.parseObject(text);
                        JSONObject body = frame.getJSONObject("body");
                        meeting.onMessage(member, frame.getString("address"), frame.getString("action"),
                                body == null ? new JSONObject() : body);
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                onClosed(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (lock) {
                    meeting.leave(member);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                onClosed(webSocket, 1006, null);
            }
        });
    }

    /** Closes a member's socket with a reason the app understands, then drops the connection. */
    private void closeMember(Member member, String reason) {
        member.socket.close(1000, reason);
        timer.schedule(member.socket::cancel, 1, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------------------------- model

    static class TempUser {
        String id, fp, token;
        final Set<String> subscribed = new HashSet<>();
    }

    static class Device {
        String serialNumber, deviceName, softwareVersion, ownerAccount, token, userId, username;
        long activationTime;
        int status;
        Room room;
    }

    static class Contract {
        Room room;
        String userId, role, accessToken;
    }

    static class Stored {
        String name, pwd;
        byte[] bytes;
        List<byte[]> pages;
        List<Stored> parts;
    }

    class Room {
        String roomNumber, title, pwd;
        Device owner;
        int maxPoints = 6;
        long createTime, expireTime;
        Meeting meeting;

        JSONObject json() {
            return obj("roomNumber", roomNumber, "userId", owner.userId, "userAccount", owner.ownerAccount,
                    "roomStatus", meeting == null ? 0 : 1, "maxPoints", maxPoints, "username", owner.username,
                    "createTime", createTime, "expireTime", expireTime, "policyType", 3);
        }
    }

    static class Member {
        Meeting meeting;
        String connId, uid, name, role, p, clientType;
        long joinTime;
        int iwb;
        WebSocket socket;

        JSONObject json() {
            return obj("id", connId, "uid", uid, "uname", name, "role", role, "icon", "", "p", p, "joinTime", joinTime);
        }
    }

    static class Signal {
        String id, connId, name, type, address;
        boolean hasAudio, hasVideo, aEnable, vEnable;

        JSONObject json() {
            return obj("id", id, "connId", connId, "name", name, "type", type, "address", address,
                    "hasAudio", hasAudio, "hasVideo", hasVideo, "aEnable", aEnable, "vEnable", vEnable);
        }
    }

    static class Receptor {
        String id, connId, address, video, audio, source, offer;
        Set<String> sent; // the media its last answer or offer sends
    }

    /** Pages of one board: the whiteboard, a shared file, or the screen-comment page. */
    static class Board {
        final List<JSONObject> pages = new ArrayList<>();
        int current, nextIndex = 1;
        String bgcolor = "#FFFFFFFF", linecolor = "#FF000000";

        /** Numbers pages from first: the whiteboard's from 1, a shared file's and the comment page from 0 (list positions, as the app sends them). */
        Board from(int first) {
            nextIndex = first;
            return this;
        }

        Board withPage(String bgImg) {
            JSONObject page = obj("index", nextIndex++, "name", "", "bgImg", bgImg);
            page.put("graphics", new JSONArray());
            page.put("optQue", new JSONArray());
            pages.add(page);
            current = pages.size() == 1 ? page.getInteger("index") : current;
            return this;
        }

        JSONObject page(int index) {
            for (JSONObject page : pages) {
                if (page.getInteger("index") == index) {
                    return page;
                }
            }
            return null;
        }
    }

    /** The meeting held in a room: its hub, members, signals and boards. */
    class Meeting {
        final Room room;
        final String hubId = next("h");
        final String hub = "/hub/" + hubId, iwbAddress = "/iwb/" + hubId, fsAddress = "/fs/" + hubId;
        final long signTime = System.currentTimeMillis();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Signal> signals = new LinkedHashMap<>();
        final Map<String, Receptor> receptors = new HashMap<>();
        final Set<String> blacklist = new HashSet<>();
        final Board whiteboard = new Board().withPage(null);
        Board screen = new Board().from(0).withPage(null);
        final Map<String, Board> fileBoards = new LinkedHashMap<>();
        final Map<String, JSONObject> sharedFiles = new LinkedHashMap<>();
        String currentFile, presenter, speakRequester, mainViewConnId, boardOptUserId;
        int currentBoard = 5, nextIwb;
        boolean keepSilence, allowDisSilenceSelf = true, pauseScreen, iwbLocked, roomLocked, pwdReset, commenting;

        Meeting(Room room) {
            this.room = room;
        }

        void send(Member to, String address, String action, JSONObject body) {
            to.socket.send(obj("address", address, "action", action, "body", body).toJSONString());
        }

        void toOthers(Member from, String address, String action, JSONObject body) {
            for (Member m : members.values()) {
                if (m != from) {
                    send(m, address, action, body);
                }
            }
        }

        void toAll(String address, String action, JSONObject body) {
            toOthers(null, address, action, body);
        }

        Member admin() {
            for (Member m : members.values()) {
                if ("admin".equals(m.role)) {
                    return m;
                }
            }
            return null;
        }

        void enter(Member member) {
            member.joinTime = System.currentTimeMillis();
            member.iwb = nextIwb++;
            if ("admin".equals(member.role) && admin() != null) {
                member.role = "attendee2";
            } else if (admin() == null) {
                member.role = "admin";
            }
            JSONArray conns = new JSONArray();
            JSONArray iwbs = new JSONArray();
            for (Member m : members.values()) {
                conns.add(m.json());
                iwbs.add(obj("index", m.iwb, "name", m.name));
            }
            iwbs.add(obj("index", member.iwb, "name", member.name));
            JSONArray activeSignals = new JSONArray();
            for (Signal s : signals.values()) {
                activeSignals.add(s.json());
            }
            Member owner = null;
            for (Member m : members.values()) {
                owner = m.uid.equals(room.owner.userId) ? m : owner;
            }
            String ownerId = member.uid.equals(room.owner.userId) ? member.connId
                    : owner != null ? owner.connId : room.owner.userId;
            members.put(member.connId, member);
            send(member, hub, "onJoinHub", obj("address", hub, "currentBoard", currentBoard, "MEID", member.connId,
                    "role", member.role, "adminToken", token(), "signalToken", token(), "ccuToken", token(),
                    "receptorToken", token(), "conns", conns, "signals", activeSignals,
                    "keepSlience", keepSilence, "allowDisSilenceSelf", allowDisSilenceSelf ? 1 : 0,
                    "mainViewConnId", mainViewConnId, "isPauseScreen", pauseScreen, "resetRoomPwd", room.pwd != null || pwdReset,
                    "isIwbLocked", iwbLocked, "currentBoardOptUserId", boardOptUserId, "ownerId", ownerId,
                    "screenPage", commenting ? screen.pages.get(0) : null, "p2p", false));
            send(member, iwbAddress, "onJoinIWB", obj("address", iwbAddress, "iwbs", iwbs, "iwbId", member.iwb,
                    "pageIndex", whiteboard.current, "bgcolor", whiteboard.bgcolor, "linecolor", whiteboard.linecolor,
                    "pages", new JSONArray(new ArrayList<>(whiteboard.pages))));
            JSONArray shared = new JSONArray(new ArrayList<>(sharedFiles.values()));
            send(member, fsAddress, "onInitFileShare", obj("address", fsAddress, "state", currentFile == null ? 0 : 1,
                    "current", currentFile, "pageno", currentFile == null ? null : fileBoards.get(currentFile).current,
                    "optuser", currentFile == null ? null : presenter, "files", shared));
            toOthers(member, hub, "onNewConn", obj("conn", member.json()));
            toOthers(member, iwbAddress, "onIWBIn", obj("index", member.iwb, "name", member.name));
        }

        void leave(Member member) {
            if (members.remove(member.connId) != member) {
                return;
            }
            receptors.values().removeIf(r -> r.connId.equals(member.connId));
            for (Signal s : new ArrayList<>(signals.values())) {
                if (s.connId.equals(member.connId)) {
                    signals.remove(s.id);
                    toAll(hub, "onRemoteSignalStop", obj("signal", obj("id", s.id)));
                }
            }
            reoffer();
            if ("admin".equals(member.role) && !members.isEmpty()) {
                Member next = members.values().iterator().next();
                next.role = "admin";
                toAll(hub, "onAdminChange", obj("admin", next.json()));
            }
            if (member.connId.equals(mainViewConnId)) {
                mainViewConnId = null;
            }
            toAll(hub, "onConnLeft", obj("conn", member.connId));
            toAll(iwbAddress, "onIWBOut", obj("index", member.iwb));
            if (member.connId.equals(presenter)) {
                presenter = null;
                toAll(fsAddress, "onOptUserLeft", obj("connId", member.connId));
            }
            if (members.isEmpty()) {
                room.meeting = null; // the meeting ends with its last member
            }
        }

        void onMessage(Member from, String address, String action, JSONObject body) {
            if (address.equals(hub)) {
                hubMessage(from, action, body);
            } else if (address.equals(iwbAddress)) {
                boardMessage(from, address, whiteboard, action, body);
            } else if (address.equals("screen")) {
                boardMessage(from, address, screen, action, body);
            } else if (address.equals(fsAddress)) {
                fileShareMessage(from, action, body);
            } else if (address.startsWith("/s_") || address.startsWith("/r_")) {
                mediaMessage(from, address, action, body);
            } else if (action.equals("#report_clientinfo")) {
                from.clientType = body.getString("clientType");
            }
        }

        private boolean isAdmin(Member m) {
            return "admin".equals(m.role);
        }

        private void hubMessage(Member from, String action, JSONObject body) {
            switch (action) {
                case "request_s_on": {
                    Signal s = new Signal();
                    s.id = body.getString("id");
                    s.connId = from.connId;
                    s.name = from.name;
                    s.type = body.getString("type");
                    s.hasVideo = s.vEnable = Boolean.TRUE.equals(body.getBoolean("video"));
                    s.hasAudio = s.aEnable = Boolean.TRUE.equals(body.getBoolean("audio"));
                    s.address = "/s_" + s.id;
                    // the app registers the signal only after sending the request
                    timer.schedule(() -> {
                        synchronized (lock) {
                            if (members.get(from.connId) != from) {
                                return;
                            }
                            signals.put(s.id, s);
                            send(from, hub, "onSignalStart", obj("id", s.id, "hasAudio", s.hasAudio, "hasVideo",
                                    s.hasVideo, "address", s.address, "iceserver", new JSONArray()));
                            toOthers(from, hub, "onRemoteSignalStart", obj("signal", s.json()));
                            reoffer();
                        }
                    }, 200, TimeUnit.MILLISECONDS);
                    break;
                }
                case "request_s_off": {
                    Signal s = signals.get(body.getString("id"));
                    if (s != null && s.connId.equals(from.connId)) {
                        signals.remove(s.id);
                        toOthers(from, hub, "onRemoteSignalStop", obj("signal", obj("id", s.id)));
                        reoffer();
                    }
                    break;
                }
                case "request_r_on": {
                    Receptor r = new Receptor();
                    r.id = body.getString("id");
                    r.connId = from.connId;
                    r.video = body.getString("video");
                    r.audio = body.getString("audio");
                    r.address = "/r_" + r.id;
                    receptors.put(r.id, r);
                    // the app registers the receptor only after sending the request
                    timer.schedule(() -> {
                        synchronized (lock) {
                            if (members.get(from.connId) == from) {
                                send(from, hub, "onReceptorStart", obj("id", r.id, "address", r.address,
                                        "iceserver", new JSONArray()));
                            }
                        }
                    }, 200, TimeUnit.MILLISECONDS);
                    break;
                }
                case "changeMediaEnable": {
                    Signal s = signals.get(body.getString("signalId"));
                    if (s != null && (isAdmin(from) || s.connId.equals(from.connId))) {
                        changeMedia(null, s, body);
                    }
                    break;
                }
                case "board_change":
                    currentBoard = body.getInteger("to");
                    commenting &= currentBoard == 1;
                    boardOptUserId = from.connId;
                    toAll(hub, "board_change", obj("to", currentBoard, "optUserId", from.connId));
                    break;
                case "request_lock_room":
                case "request_unlock_room":
                    if (isAdmin(from)) {
                        roomLocked = action.equals("request_lock_room");
                        toAll(hub, action, new JSONObject());
                    }
                    break;
                case "lockIwb":
                case "unLockIwb":
                    if (isAdmin(from)) {
                        iwbLocked = action.equals("lockIwb");
                        toAll(hub, iwbLocked ? "onIwbLocked" : "onIwbUnLocked", obj("optUserId", from.connId));
                    }
                    break;
                case "silence":
                case "disSilence":
                    if (isAdmin(from)) {
                        keepSilence = action.equals("silence");
                        toOthers(from, hub, action, new JSONObject());
                    }
                    break;
                case "allowDisSilenceSelf":
                    if (isAdmin(from)) {
                        allowDisSilenceSelf = body.getInteger("allow") != 0;
                        toAll(hub, "onAllowDisSilenceSelf", obj("allow", body.getInteger("allow")));
                    }
                    break;
                case "requestHandsUp":
                    for (Member m : members.values()) {
                        if (isAdmin(m)) {
                            send(m, hub, "onRequestHandUp", obj("conn", from.connId, "name", from.name));
                        }
                    }
                    break;
                case "respHandsUp": {
                    Member to = members.get(body.getString("conn"));
                    if (isAdmin(from) && to != null) {
                        send(to, hub, "onRespHandsUp", obj("res", body.getInteger("res")));
                    }
                    break;
                }
                case "pauseScreen":
                case "resumeScreen":
                    pauseScreen = action.equals("pauseScreen");
                    toOthers(from, hub, pauseScreen ? "onPauseScreen" : "onResumeScreen", obj("connId", from.connId));
                    break;
                case "startCommentInScreen":
                case "stopCommentInScreen":
                    commenting = action.equals("startCommentInScreen");
                    if (commenting) {
                        screen = new Board().from(0).withPage(null); // each comment starts on a blank page
                    }
                    toOthers(commenting ? from : null, hub, action, obj("connId", from.connId)); // a stop answers its sender too
                    break;
                case "resetPwd":
                    pwdReset = true;
                    toOthers(from, hub, "resetPwd", new JSONObject());
                    break;
                case "changeAdmin": {
                    Member to = members.get(body.getString("connId"));
                    // the host hands the role on; the room's creator may also take it back
                    if ((isAdmin(from) || to == from && from.uid.equals(room.owner.userId)) && to != null) {
                        admin().role = "attendee2";
                        to.role = "admin";
                        toAll(hub, "onAdminChange", obj("admin", to.json()));
                    }
                    break;
                }
                case "changeMainView":
                    if (isAdmin(from) && members.containsKey(body.getString("connId"))) {
                        mainViewConnId = body.getString("connId");
                        toAll(hub, "onMainViewChange", obj("connId", mainViewConnId));
                    }
                    break;
                case "cancelMainView":
                    if (isAdmin(from)) {
                        mainViewConnId = null;
                        toAll(hub, "onCancelMainView", new JSONObject());
                    }
                    break;
                case "requestClose":
                    if (isAdmin(from)) {
                        for (Member m : new ArrayList<>(members.values())) {
                            if (m != from) {
                                closeMember(m, "hub_stoped");
                            }
                        }
                        members.clear();
                        members.put(from.connId, from);
                        leave(from);
                    }
                    break;
                case "killsomeone": {
                    Member who = members.get(body.getString("who"));
                    if (isAdmin(from) && who != null && who != from) {
                        if (body.getIntValue("black") == 2) { // 1: may join again, 2: may not
                            blacklist.add(who.uid);
                        }
                        closeMember(who, "kill_off");
                        leave(who);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /** Applies an audio/video switch and tells everyone (or all but the owner who sent it). */
        private void changeMedia(Member except, Signal s, JSONObject body) {
            if (body.containsKey("audio")) {
                s.aEnable = body.getBoolean("audio");
            }
            if (body.containsKey("video")) {
                s.vEnable = body.getBoolean("video");
            }
            toOthers(except, hub, "onMediaEnableChange", obj("signalId", s.id,
                    "audio", body.getBoolean("audio"), "video", body.getBoolean("video")));
        }

        private void mediaMessage(Member from, String address, String action, JSONObject body) {
            String id = address.substring(3);
            Signal signal = address.startsWith("/s_") ? signals.get(id) : null;
            Receptor receptor = address.startsWith("/r_") ? receptors.get(id) : null;
            if ((signal == null || !signal.connId.equals(from.connId))
                    && (receptor == null || !receptor.connId.equals(from.connId))) {
                return;
            }
            switch (action) {
                case "process_offer":
                    if (receptor != null) {
                        receptor.offer = body.getString("sdp");
                        receptor.sent = media(receptor);
                    }
                    send(from, address, "answer_sdp", obj("type", "answer",
                            "sdp", answer(body.getString("sdp"), receptor == null ? null : receptor.sent)));
                    break;
                case "change_source":
                    if (receptor != null) {
                        String source = body.getString("video");
                        receptor.source = signals.containsKey(source) ? source : null;
                        reoffer();
                    }
                    break;
                case "changeMediaEnable":
                    if (signal != null) {
                        changeMedia(from, signal, body);
                    }
                    break;
                default:
                    break; // add_candidate: the stand-in has no ICE to do
            }
        }

        /** The signal a receptor's video carries: the one change_source chose, else the first other member's signal of the kind it asked for ("camera", "screenshare") that publishes video. */
        private Signal videoSource(Receptor r) {
            Signal chosen = r.source == null ? null : signals.get(r.source);
            for (Signal s : signals.values()) {
                if (chosen == null && s.hasVideo && !s.connId.equals(r.connId) && r.video != null && r.video.equals(s.type)) {
                    chosen = s;
                }
            }
            return chosen;
        }

        /** What a receptor is sent: video when its source publishes video, audio (the mix) when another member publishes audio. */
        private Set<String> media(Receptor r) {
            Set<String> kinds = new HashSet<>();
            Signal video = videoSource(r);
            if (video != null && video.hasVideo) {
                kinds.add("video");
            }
            for (Signal s : signals.values()) {
                if (r.audio != null && s.hasAudio && !s.connId.equals(r.connId)) {
                    kinds.add("audio");
                }
            }
            return kinds;
        }

        /** Offers each answered receptor its media again when what it is sent has changed (the app answers such an offer). */
        private void reoffer() {
            for (Receptor r : receptors.values()) {
                Set<String> kinds = media(r);
                if (r.offer != null && !kinds.equals(r.sent) && members.containsKey(r.connId)) {
                    r.sent = kinds;
                    send(members.get(r.connId), r.address, "process_offer", obj("type", "offer", "sdp", answer(r.offer, kinds)));
                }
            }
        }

        private void fileShareMessage(Member from, String action, JSONObject body) {
            switch (action) {
                case "submitFile": {
                    String id = body.getString("id") != null ? body.getString("id") : next("s");
                    Board board = new Board().from(0);
                    for (Object file : body.getJSONArray("files")) {
                        board.withPage(body.getString("http") + file);
                    }
                    fileBoards.put(id, board);
                    JSONObject file = obj("id", id, "owner", from.connId, "fileName", body.getString("fileName"),
                            "format", body.getString("format"), "http", body.getString("http"),
                            "files", body.getJSONArray("files"), "icons", body.getJSONArray("icons"),
                            "pages", new JSONArray(new ArrayList<>(board.pages)));
                    sharedFiles.put(id, file);
                    toAll(fsAddress, "onSubmitFile", file);
                    break;
                }
                case "startSpeaking":
                    if (fileBoards.containsKey(body.getString("id"))) {
                        currentFile = body.getString("id");
                        presenter = from.connId;
                        currentBoard = 10;
                        boardOptUserId = from.connId;
                        toAll(fsAddress, "onStartSpeaking", obj("id", currentFile, "connId", from.connId,
                                "pageno", fileBoards.get(currentFile).current));
                    }
                    break;
                case "stopSpeaking":
                    if (from.connId.equals(presenter)) {
                        toAll(fsAddress, "onStopSpeaking", obj("id", currentFile, "connId", from.connId));
                        currentFile = null;
                        presenter = null;
                    }
                    break;
                case "toSpeaker":
                    if (members.containsKey(presenter)) {
                        speakRequester = from.connId;
                        send(members.get(presenter), fsAddress, "toSpeaker", obj("connId", from.connId, "name", from.name));
                    }
                    break;
                case "toSpeaker_resp":
                    if (from.connId.equals(presenter) && members.containsKey(speakRequester)) {
                        send(members.get(speakRequester), fsAddress, "toSpeaker_resp", obj("result", body.getInteger("result")));
                    }
                    break;
                case "rotateBg": {
                    JSONObject page = currentFile == null ? null : fileBoards.get(currentFile).page(body.getIntValue("p"));
                    if (page != null) {
                        page.put("bgImgRotate", body.getInteger("rotation"));
                        toAll(fsAddress, "onBgRotate", obj("p", body.getInteger("p"), "rotation", body.getInteger("rotation")));
                    }
                    break;
                }
                default:
                    if (currentFile != null) {
                        boardMessage(from, fsAddress, fileBoards.get(currentFile), action, body);
                    }
            }
        }

        /** Whiteboard actions: relayed to the others as onRemote*, page commands answered to all. */
        private void boardMessage(Member from, String address, Board board, String action, JSONObject body) {
            switch (action) {
                case "createPage": {
                    JSONObject page = obj("index", board.nextIndex++, "name", body.getString("name"),
                            "bgImg", body.getString("bgImg"), "layoutType", body.getString("layoutType"));
                    page.put("graphics", new JSONArray());
                    page.put("optQue", new JSONArray());
                    // after the room's current page, as the app inserts it
                    int at = board.pages.indexOf(board.page(board.current));
                    board.pages.add(at < 0 ? board.pages.size() : at + 1, page);
                    if (Boolean.TRUE.equals(body.getBoolean("directChangePage"))) {
                        board.current = page.getInteger("index");
                    }
                    toAll(address, "onCreatePage", obj("name", page.get("name"), "index", page.get("index"),
                            "iwb", from.iwb, "bgImg", page.get("bgImg"), "directChangePage", body.getBoolean("directChangePage"),
                            "layoutType", page.get("layoutType")));
                    break;
                }
                case "deletePage": {
                    JSONObject page = board.page(body.getIntValue("p"));
                    if (page != null && board.pages.size() > 1) {
                        int at = board.pages.indexOf(page);
                        board.pages.remove(at);
                        int to = board.pages.get(Math.max(at - 1, 0)).getInteger("index");
                        if (board.current == page.getInteger("index")) {
                            board.current = to;
                        }
                        toAll(address, "onDeletePage", obj("toRemovedId", page.getInteger("index"), "toindex", board.current));
                    }
                    break;
                }
                case "switchPage":
                    if (board.page(body.getIntValue("p")) != null) {
                        board.current = body.getIntValue("p");
                        toAll(address, "onSwitchPage", obj("p", board.current));
                    }
                    break;
                case "changeTBG":
                    board.bgcolor = body.getString("bgcolor");
                    board.linecolor = body.containsKey("linecolor") ? body.getString("linecolor") : board.linecolor;
                    toOthers(from, address, "onRemotechangeTBG", body);
                    break;
                case "changeBGImg": {
                    JSONObject page = board.page(body.getIntValue("p"));
                    if (page != null) {
                        page.put("bgImg", body.getString("bgImg"));
                    }
                    toOthers(from, address, "onRemotechangeBGImg", body);
                    break;
                }
                case "draw":
                    body.put("iwb", from.iwb);
                    // fall through: the lock holds for strokes too
                case "select": case "clearSelect": case "transform": case "transformAll":
                case "delete": case "rerasure": case "undo": case "redo":
                    if (!iwbLocked || isAdmin(from)) {
                        toOthers(from, address, "onRemote" + action, body);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The answer to an SDP offer, one m-line per offered m-line: recvonly for a publisher's
     * offer (sends == null); for a receptor, sendonly for each media it is sent, else inactive.
     */
    static String answer(String offer, Set<String> sends) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs((long) offer.hashCode())
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=group:")) {
                sdp.append(line).append("\r\n");
            }
        }
        String media = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                closeSection(sdp, media, sends);
                media = line.substring(2).split(" ")[0];
                sdp.append(line).append("\r\nc=IN IP4 0.0.0.0\r\n");
            } else if (media != null && (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")
                    || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-mux"))) {
                sdp.append(line).append("\r\n");
            }
        }
        closeSection(sdp, media, sends);
        return sdp.toString();
    }

    private static void closeSection(StringBuilder sdp, String media, Set<String> sends) {
        if (media == null) {
            return;
        }
        sdp.append(sends == null ? "a=recvonly\r\n" : sends.contains(media) ? "a=sendonly\r\n" : "a=inactive\r\n");
    }
}
