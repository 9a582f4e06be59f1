/*
 * A stand-in for the control server, which is not rebuilt here. It answers the REST paths and the
 * websocket that com.draratix.control.model.rest.Constants builds, over HTTPS and WSS on
 * 127.0.0.1 (okhttp's MockWebServer with a certificate made at start), from state held in memory
 * and seeded from a JSON file (stubs/controlserver/seed.json). An Auth0 access token is
 * "auth0:" + user name. Tests: new ControlServer(seed).start(0), url(), trust(), update(),
 * shutdown(). On its own: main(port, seed file).
 */
package controlserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlServer extends Dispatcher {
    /** MockWebServer logs every request at INFO; start() quiets it. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    /** Unit fields that the unit details answer carries as they are stored. */
    private static final String[] DETAILS = {"name", "SN", "product", "status", "delay", "sw_version",
            "selected_channel", "vicType", "vicSerialNumber", "operational_mode", "storeAndForwardQuality",
            "storeAndForwardEncoder"};

    private final JSONObject db;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(), sso = new ConcurrentHashMap<>(),
            oneTime = new ConcurrentHashMap<>();
    /** Open websockets and the destinations each has subscribed to. */
    private final Map<WebSocket, Set<String>> sockets = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final long started = System.currentTimeMillis();
    private HeldCertificate certificate;
    private ScheduledExecutorService heartbeat;

    public ControlServer(String seedFile) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        ControlServer s = new ControlServer(args.length > 1 ? args[1] : "stubs/controlserver/seed.json")
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8543);
        System.out.println("Control server stand-in at " + s.url() + "; a device must trust this CA:\n"
                + s.certificate.certificatePem());
        Thread.currentThread().join();
    }

    /** Makes a certificate for localhost and 127.0.0.1 and listens there; port 0 picks a free one. */
    public ControlServer start(int port) throws IOException {
        LOG.setLevel(Level.WARNING);
        certificate = new HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "control-server-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The app counts a websocket as dead after 60 s without a text frame.
        heartbeat.scheduleAtFixedRate(() -> sockets.keySet().forEach(ws -> ws.send("\n")), 30, 30, TimeUnit.SECONDS);
        return this;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getPort();
    }

    /**
     * Makes this JVM trust the certificate, as a device is given a CA: Volley's HurlStack takes the
     * default socket factory, and OkHttp 3.12 clients (WebsocketAPI, Picasso) the default trust
     * store, so both are set.
     */
    public void trust() throws GeneralSecurityException, IOException {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).addPlatformTrustedCertificates().build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        SSLContext.setDefault(client.sslContext());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        X509Certificate[] trusted = client.trustManager().getAcceptedIssuers();
        for (int i = 0; i < trusted.length; i++) store.setCertificateEntry("ca" + i, trusted[i]);
        File file = File.createTempFile("controlserver", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Also called back by MockWebServer.shutdown(), hence the early return. */
    @Override
    public void shutdown() {
        if (heartbeat.isShutdown()) return;
        heartbeat.shutdownNow();
        sockets.keySet().forEach(ws -> ws.close(1001, "shutdown"));
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** The live state of a unit (REST field names): what the app changed can be read here. */
    public synchronized JSONObject unit(String unitId) throws JSONException {
        return db.getJSONObject("units").getJSONObject(unitId);
    }

    /** The live state of a user (seed field names), e.g. its "groups". */
    public synchronized JSONObject user(String name) throws JSONException {
        return users().getJSONObject(name);
    }

    /** The live state of a group (seed field names), e.g. its "videoReturn" channels. */
    public synchronized JSONObject group(String groupId) throws JSONException {
        return groups().getJSONObject(groupId);
    }

    /** Changes a unit as the field would (e.g. "status" to "streaming") and pushes it to the subscribers. */
    public synchronized void update(String unitId, String key, Object value) throws JSONException {
        unit(unitId).put(key, value);
        push(unitId);
    }

    /** How many subscriptions the open websockets hold, so a test can wait for the app's. */
    public int subscriptions() {
        return sockets.values().stream().mapToInt(Set::size).sum();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return answer(request);
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    private MockResponse answer(RecordedRequest r) throws Exception {
        HttpUrl url = r.getRequestUrl();
        String[] p = url.pathSegments().toArray(new String[0]);
        if (p.length == 2 && p[0].equals("preview")) return preview(p[1].replace(".png", ""));
        if (p.length < 3 || !p[0].equals("api") || !p[1].equals("v1")) return error(404, "Not found");
        p = Arrays.copyOfRange(p, 2, p.length);
        String method = r.getMethod(), auth = String.valueOf(r.getHeader("Authorization"));
        String id = p.length > 1 ? p[1] : null, port = p.length > 4 ? p[4] : null, ssid = p.length > 6 ? p[6] : null;
        JSONObject body = r.getBodySize() > 0 ? new JSONObject(r.getBody().readUtf8()) : new JSONObject();
        // Ids become * so that each route is one string.
        if (p.length > 1 && !p[0].equals("auth") && !p[1].equals("preview-links")) p[1] = "*";
        if (port != null) p[4] = "*";
        if (ssid != null) p[6] = "*";
        String route = method + " " + String.join("/", p);
        switch (route) {
            case "POST auth/login": return login(auth, body);
            case "POST auth/sso": return sso(auth);
            case "PUT auth/password": return password(body);
            case "GET websocket": return websocket(url.queryParameter("token"));
        }
        String who = auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        if (who == null) return error(401, "Unknown or expired token");
        boolean isUnit = p[0].equals("units") && p.length > 1 && p[1].equals("*"), isGroup = p[0].equals("groups") && p.length > 1;
        JSONObject u = isUnit ? units().optJSONObject(id) : null, g = isGroup ? groups().optJSONObject(id) : null;
        if (isUnit && u == null || isGroup && g == null) return error(404, "No unit or group " + id);
        JSONObject itf = port == null ? null : child(child(u.optJSONObject("interfaces"), p[3]), port);
        if (port != null && itf == null) return error(404, "No interface " + port);
        JSONArray list = new JSONArray();
        switch (route) {
            case "GET auth/user":
                return users().has(who) ? ok(obj("username", who)) : error(404, "Not a user session");
            case "GET auth/units":
                if (units().has(who)) list.put(obj("uid", who, "alias", unit(who).getString("name")));
                return ok(list);
            case "POST auth/token":
                return token(oneTime, who);
            case "GET users/*": {
                JSONObject user = users().optJSONObject(id);
                if (user == null) return error(404, "No user " + id);
                return ok(obj("data", obj("user", obj("type", user.getString("type"), "groups", user.getJSONArray("groups")))));
            }
            case "GET groups":
                for (Iterator<String> i = groups().keys(); i.hasNext(); ) {
                    String gid = i.next();
                    list.put(obj("id", gid, "name", groups().getJSONObject(gid).getString("name"),
                            "inventory", groups().getJSONObject(gid).getString("inventory")));
                }
                return ok(obj("data", obj("groups", list)));
            case "GET groups/*": {
                JSONArray channels = new JSONArray();
                for (String uid : strings(g.getJSONArray("units"))) {
                    JSONObject x = unit(uid);
                    list.put(obj("id", uid, "name", x.get("name"), "product", x.get("product"), "status", x.get("status")));
                }
                for (String cid : strings(g.getJSONArray("channels"))) {
                    channels.put(obj("id", cid, "name", channel(cid).get("name"), "status", channel(cid).get("status")));
                }
                return ok(obj("data", obj("group", obj("name", g.get("name"), "inventory", g.get("inventory"),
                        "units", list, "channels", channels))));
            }
            case "GET groups/*/video-return-channels":
                return ok(g.getJSONArray("videoReturn"));
            case "GET inventories/*":
                return db.getJSONObject("inventories").has(id)
                        ? ok(obj("data", obj("inventory", obj("db_id", db.getJSONObject("inventories").get(id)))))
                        : error(404, "No inventory " + id);
            case "POST units/preview-links": {
                String uid = body.getJSONArray("bossIds").getString(0);
                return ok(obj("data", list.put(obj("urlBossId", uid, "urls", new JSONArray().put(url() + "/preview/" + uid + ".png")))));
            }
            case "GET units/*": {
                // One entry named like each of the unit's groups gives the app its preview channel.
                for (String gid : groupsOf(id)) list.put(obj("id", "preview-" + gid, "name", groups().getJSONObject(gid).get("name")));
                for (String cid : channelsOf(id)) list.put(obj("id", cid, "name", channel(cid).get("name")));
                JSONObject d = obj("channels", list);
                for (String k : DETAILS) d.putOpt(k, u.opt(k));
                return ok(obj("data", obj("unit", d)));
            }
            case "PUT units/*":
                return change(id, u, body.getJSONObject("unit"), "delay", "selected_channel");
            case "GET units/*/channels":
                for (String cid : channelsOf(id)) list.put(obj("uid", cid, "type", channel(cid).get("type")));
                return ok(list);
            case "GET units/*/channel-list":
                for (String cid : channelsOf(id)) {
                    list.put(obj("alias", channel(cid).get("name"), "ids", new JSONArray().put(cid), "state", channel(cid).get("status")));
                }
                return ok(list);
            case "GET units/*/capabilities": {
                JSONObject quality = obj("quality", obj("encoding bitrate kbps", db.get("storeAndForwardKbps")));
                JSONObject v2 = new JSONObject();
                for (String encoder : strings(u.optJSONArray("storeAndForward"))) {
                    v2.put(encoder, obj("uhd", quality, "hd", quality, "sd", quality));
                }
                return ok(obj("video", obj("acceptedDelays", u.get("acceptedDelays")), "metadata", u.has("metadata"),
                        "storeAndForwardVideoQuality", false, "storeAndForwardVideoQualityV2", v2));
            }
            case "PUT units/*/operational-mode": {
                String mode = body.getJSONObject("unit").getString("operational_mode");
                if (mode.equals("storeandforward") && strings(u.optJSONArray("storeAndForward")).isEmpty()) {
                    return error(409, u.getString("name") + " does not support store and forward");
                }
                if (!mode.equals("live") && !mode.equals("storeandforward")) return error(400, "Unknown mode " + mode);
                return change(id, u, body.getJSONObject("unit"), "operational_mode");
            }
            case "PUT units/*/store-and-forward":
                if (strings(u.optJSONArray("storeAndForward")).isEmpty()) return error(409, "No store and forward");
                return change(id, u, obj("storeAndForwardQuality", body.get("quality"), "storeAndForwardEncoder",
                        body.get("encoder")), "storeAndForwardQuality", "storeAndForwardEncoder");
            case "PUT units/*/store-and-forward-quality":
                return change(id, u, obj("storeAndForwardQuality", body.getJSONObject("unit").get("storeandforward_quality")),
                        "storeAndForwardQuality");
            case "POST units/*/stream":
            case "DELETE units/*/stream": {
                boolean on = method.equals("POST");
                if (u.getString("status").equals("offline")) return error(409, u.getString("name") + " is offline");
                u.put("status", !on ? "idle" : u.optString("operational_mode").equals("storeandforward") ? "storeandforward" : "streaming");
                for (String cid : channelsOf(id)) {
                    if (channel(cid).getString("name").equals(u.optString("selected_channel"))) {
                        channel(cid).put("status", on ? "collecting" : "idle");
                    }
                }
                push(id);
                return ok(new JSONObject());
            }
            case "GET units/*/metadata":
                return u.has("metadata") ? ok(u.get("metadata")) : error(404, "No metadata on " + id);
            case "PUT units/*/metadata":
                if (!u.has("metadata")) return error(404, "No metadata on " + id);
                return change(id, u.getJSONObject("metadata"), body, strings(u.getJSONObject("metadata").names()).toArray(new String[0]));
            case "GET units/*/interfaces/lan/*":
            case "GET units/*/interfaces/modem/*":
                return ok(itf);
            case "PUT units/*/interfaces/lan/*":
            case "PUT units/*/interfaces/modem/*":
                for (String k : strings(itf.names())) itf.putOpt(k, body.opt(k));
                link(u, port, itf.has("disable") ? !itf.getBoolean("disable") : itf.getBoolean("enabled"), true);
                push(id);
                return ok(new JSONObject());
            case "GET units/*/interfaces/wifi/*/status":
                return ok(obj("enabled", itf.get("enabled")));
            case "PUT units/*/interfaces/wifi/*/status":
                itf.put("enabled", body.getBoolean("enabled"));
                link(u, port, itf.getBoolean("enabled"), !itf.optString("connected").isEmpty());
                push(id);
                return ok(new JSONObject());
            case "GET units/*/interfaces/wifi/*/networks":
                for (int i = 0; itf.getBoolean("enabled") && i < itf.getJSONArray("networks").length(); i++) {
                    JSONObject w = itf.getJSONArray("networks").getJSONObject(i);
                    String status = w.getString("ssid").equals(itf.optString("connected")) ? "Connected"
                            : w.optBoolean("known") ? "Known" : "Disconnected";
                    list.put(obj("ssid", w.get("ssid"), "status", status, "reception", w.get("reception"), "network type", w.get("type")));
                }
                return ok(list);
            case "PUT units/*/interfaces/wifi/*/networks/*":
            case "DELETE units/*/interfaces/wifi/*/networks/*": {
                JSONObject w = null;
                for (int i = 0; i < itf.getJSONArray("networks").length(); i++) {
                    if (itf.getJSONArray("networks").getJSONObject(i).getString("ssid").equals(ssid)) {
                        w = itf.getJSONArray("networks").getJSONObject(i);
                    }
                }
                if (w == null) return error(404, "No network " + ssid);
                String password = body.optString("password");
                boolean join = method.equals("PUT");
                // A known network may be joined with no password: the unit has kept it.
                if (join && !w.getString("type").equals("NONE") && !password.equals(w.optString("password"))
                        && !(w.optBoolean("known") && password.isEmpty())) {
                    return error(400, "Wrong password for " + ssid);
                }
                w.put("known", join);
                if (join || ssid.equals(itf.optString("connected"))) itf.put("connected", join ? ssid : "");
                link(u, port, itf.getBoolean("enabled"), !itf.optString("connected").isEmpty());
                push(id);
                return ok(new JSONObject());
            }
        }
        return error(404, "No route " + route);
    }

    /** Basic credentials with the client-credentials grant. */
    private MockResponse login(String auth, JSONObject body) throws JSONException {
        if (!body.optString("grant_type").equals("client_credentials")) return error(400, "unsupported_grant_type");
        String[] c = auth.startsWith("Basic ")
                ? new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        JSONObject user = c.length == 2 ? users().optJSONObject(c[0]) : null;
        if (user == null || !user.getString("password").equals(c[1])) return error(401, "Wrong user name or password");
        return token(sessions, c[0]);
    }

    /** QR pairing code or Auth0 access token to SSO token, and SSO token (reusable) to bearer. */
    private MockResponse sso(String auth) throws JSONException {
        String[] a = auth.split(" ", 2);
        String v = a.length == 2 ? a[1] : "";
        if (a[0].equals("luc-pairing") && db.getJSONObject("pairing").has(v)) {
            return token(sso, db.getJSONObject("pairing").getString(v));
        }
        // Any "auth0:" prefix followed by a seeded user name is accepted here and never expires,
        // whereas a real Auth0 access token is issued by Auth0 and has a limited lifetime.
        if (a[0].equals("luc-auth0-access-token") && v.startsWith("auth0:") && users().has(v.substring(6))) {
            return token(sso, v.substring(6));
        }
        if (a[0].equals("luc-sso") && sso.containsKey(v)) return token(sessions, sso.get(v));
        return error(401, "Unknown pairing code or token");
    }

    private MockResponse password(JSONObject b) throws JSONException {
        JSONObject user = users().optJSONObject(b.optString("userName"));
        if (user == null || !user.getString("password").equals(b.optString("password"))) {
            return error(400, "Wrong user name or password");
        }
        if (b.optString("newPassword").isEmpty() || !b.optString("newPassword").equals(b.optString("confirmNewPassword"))) {
            return error(400, "The new passwords are empty or differ");
        }
        user.put("password", b.getString("newPassword"));
        return ok(new JSONObject());
    }

    private MockResponse websocket(String token) {
        if (token == null || oneTime.remove(token) == null) return error(401, "Unknown websocket token");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                sockets.putIfAbsent(ws, ConcurrentHashMap.newKeySet());
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (ControlServer.this) {
                    try {
                        JSONObject frame = new JSONObject(text);
                        String destination = frame.getString("destination");
                        Set<String> subscriptions = sockets.computeIfAbsent(ws, k -> ConcurrentHashMap.newKeySet());
                        if (frame.optString("action").equals("subscribe")) {
                            subscriptions.add(destination);
                            send(ws, destination, null);
                        } else {
                            subscriptions.remove(destination);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                sockets.remove(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                sockets.remove(ws);
            }
        });
    }

    /** Copies the given keys present in from into target, then pushes the unit. */
    private MockResponse change(String unitId, JSONObject target, JSONObject from, String... keys) throws JSONException {
        for (String k : keys) target.putOpt(k, from.opt(k));
        push(unitId);
        return ok(new JSONObject());
    }

    private void push(String unitId) throws JSONException {
        for (Map.Entry<WebSocket, Set<String>> e : sockets.entrySet()) {
            for (String destination : e.getValue()) send(e.getKey(), destination, unitId);
        }
    }

    /** Sends what a subscription carries, for one unit of it or (unitId null) for all of it. */
    private void send(WebSocket ws, String destination, String unitId) throws JSONException {
        String[] d = destination.split("/");
        if (d.length < 4) return;
        boolean inventory = d[1].equals("inventories");
        List<String> units = inventory ? members(d[2], "units") : Collections.singletonList(d[2]);
        if (unitId != null && !units.contains(unitId)) return;
        JSONArray messages = new JSONArray();
        if (destination.endsWith("/channels/states")) {
            for (String cid : members(d[2], "channels")) messages.put(obj("uniqueId", cid, "state", channel(cid).get("status")));
        } else if (destination.endsWith("/statusOfChannelOfUnit") && db.getJSONObject("channels").has(d[4])) {
            messages.put(obj("uniqueId", d[4], "state", channel(d[4]).get("status")));
        }
        for (String uid : units) {
            if (unitId != null && !unitId.equals(uid) || !units().has(uid)) continue;
            JSONObject u = unit(uid);
            if (destination.endsWith("/status/")) {
                boolean up = !u.getString("status").equals("offline");
                messages.put(obj("unitUniqueId", uid, "availability", u.get("status"), "battery", u.opt("battery"),
                        "links", u.opt("links"), "videoMode", up ? u.opt("videoMode") : null,
                        "upTime", up ? u.optLong("upTime") + (System.currentTimeMillis() - started) / 1000 : 0));
            } else if (destination.endsWith("/configuration")) {
                JSONObject m = u.optJSONObject("metadata");
                messages.put(obj("unitUniqueId", uid, "video", obj("operationalMode", u.opt("operational_mode"),
                        "delay", u.opt("delay"), "storeAndForwardQuality", u.opt("storeAndForwardQuality"),
                        "storeAndForwardEncoder", u.opt("storeAndForwardEncoder"), "selectedChannel", u.opt("selected_channel")),
                        "metadataEnabled", m == null ? null : m.get("enabled"),
                        "metadataPromptEnabled", m == null ? null : m.get("promptEnabled")));
            }
        }
        if (messages.length() > 0) {
            ws.send("MESSAGE|" + obj("destination", destination, "messages", messages));
        }
    }

    /** A small image that changes with time, for a streaming unit's preview link. */
    private MockResponse preview(String unitId) throws IOException, JSONException {
        if (!units().has(unitId) || !unit(unitId).getString("status").equals("streaming")) return error(404, "No preview");
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(unitId.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect((int) (System.currentTimeMillis() / 100 % 160), 0, 8, 90);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "no-store")
                .setBody(new Buffer().write(png.toByteArray()));
    }

    private void link(JSONObject u, String port, boolean enabled, boolean connected) throws JSONException {
        for (int i = 0; i < u.getJSONArray("links").length(); i++) {
            JSONObject l = u.getJSONArray("links").getJSONObject(i);
            if (l.getString("port").equals(port)) l.put("enabled", enabled).put("connected", enabled && connected);
        }
    }

    private MockResponse token(Map<String, String> into, String who) throws JSONException {
        String token = UUID.randomUUID().toString();
        into.put(token, who);
        return ok(obj("access_token", token));
    }

    /** The units or channels of the groups whose inventory has this db id. */
    private List<String> members(String dbId, String key) throws JSONException {
        Set<String> found = new LinkedHashSet<>();
        for (Iterator<String> i = groups().keys(); i.hasNext(); ) {
            JSONObject g = groups().getJSONObject(i.next());
            if (dbId.equals(db.getJSONObject("inventories").optString(g.getString("inventory")))) {
                found.addAll(strings(g.getJSONArray(key)));
            }
        }
        return new ArrayList<>(found);
    }

    private List<String> groupsOf(String unitId) throws JSONException {
        List<String> found = new ArrayList<>();
        for (Iterator<String> i = groups().keys(); i.hasNext(); ) {
            String gid = i.next();
            if (strings(groups().getJSONObject(gid).getJSONArray("units")).contains(unitId)) found.add(gid);
        }
        return found;
    }

    private List<String> channelsOf(String unitId) throws JSONException {
        Set<String> found = new LinkedHashSet<>();
        for (String gid : groupsOf(unitId)) found.addAll(strings(groups().getJSONObject(gid).getJSONArray("channels")));
        return new ArrayList<>(found);
    }

    private JSONObject users() throws JSONException {
        return db.getJSONObject("users");
    }

    private JSONObject groups() throws JSONException {
        return db.getJSONObject("groups");
    }

    private JSONObject units() throws JSONException {
        return db.getJSONObject("units");
    }

    private JSONObject channel(String channelId) throws JSONException {
        return db.getJSONObject("channels").getJSONObject(channelId);
    }

    private static JSONObject child(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getString(i));
        return list;
    }

    /** An object from key, value pairs; a null value leaves its key out. */
    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.putOpt((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static MockResponse ok(Object body) {
        return json(200, String.valueOf(body));
    }

    /** The error body the app's parsers read: messages[].description. */
    private static MockResponse error(int code, String description) {
        return json(code, "{\"messages\":[{\"description\":" + JSONObject.quote(description) + "}]}");
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Cache-Control", "no-store").setBody(body);
    }
}
