/*
 * Stand-in for the real backend (not the product's server) that com.zenvifen.vpn.api.ApiService
 * talks to: an HTTP server on 127.0.0.1 under /api/mobile with its own EC P-256 key pair, made at
 * start, that signs every keyed answer the way api/ResponseSignature.kt checks it. State comes
 * from stubs/backend/seed.json (State.java); every answer is computed from that state and the
 * request. Hooks stand in for the Telegram bot (QR approval) and for the support operator.
 * Each seeded node is a NodeProxy listener on 127.0.0.1 that carries tunnel requests to the HTTPS
 * server (ping and link-check endpoints, certificate tls.p12 for 127.0.0.1 and check*.vpn.example).
 *
 * In tests:  Backend b = new Backend(0).start().pointAppHere();  ...  b.stop();
 * Standalone: java -cp <classes>:<gson.jar> stubs.backend.Backend [port] [seed.json]
 *            (prints the two -D settings for the app; GET /bot/start?start=auth_<req>&chatId=<id>
 *            approves a QR login, POST /operator/reply?chatId=<id> with a text body answers in support).
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import stubs.backend.State.Account;
import stubs.backend.State.Device;
import stubs.backend.State.Msg;
import stubs.backend.State.Node;
import stubs.backend.State.Payment;
import stubs.backend.State.Plan;
import stubs.backend.State.Qr;
import stubs.backend.State.Term;

public final class Backend {
    static final String BASE = "/api/mobile/";
    static final long QR_TTL_MS = 300_000L;
    static final int PROBE_BYTES = 262_144;
    private static final char[] TLS_PASS = "stubs-tls".toCharArray();

    /** Long-poll wait of GET support/messages?wait=true. */
    public long longPollMs = 25_000L;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final State state;
    private final KeyPair keys;
    private final int requestedPort;
    private final byte[] apk;
    private HttpServer server;
    /** The ping endpoint the app config names: HTTPS, as RemoteConfig takes only https URLs (key pair: tls.p12 beside the seed). */
    private HttpsServer pingServer;
    private final KeyStore tls;

    /** Hook: extra wait (ms) of the ping endpoint for requests the core stand-in sends through node id (its X-Outbound header),
     * and of that node's listener before it joins a connection. */
    public final Map<Integer, Long> pingDelayMs = new ConcurrentHashMap<>();
    /** The seeded nodes' listeners by node id (NodeProxy); their ports replace the seed's in the share links. */
    private final Map<Integer, NodeProxy> nodes = new ConcurrentHashMap<>();
    private ExecutorService pool;

    /** Thrown by a route: answered as ErrorResponse {error, message}. */
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    record Reply(int status, byte[] body, String type) {}

    /** One request as the routes see it. */
    final class Req {
        final HttpExchange ex; final String method; final String route; final Map<String, String> query;
        final byte[] body; final String device;
        private JsonObject json;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex; this.body = body; method = ex.getRequestMethod();
            route = ex.getRequestURI().getRawPath().substring(BASE.length());
            device = ex.getRequestHeaders().getFirst("X-Device-Id");
            query = query(ex);
        }

        /** The body as a JSON object, parsed once. */
        JsonObject json() {
            if (json == null) {
                try { json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
                catch (RuntimeException e) { throw new Fail(400, "bad_request", "JSON object expected"); }
            }
            return json;
        }
        String str(String key) { JsonElement e = json().get(key); return e == null || e.isJsonNull() ? null : e.getAsString(); }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        String origin() { return "http://" + header("Host"); }

        /** The account of the bearer token; a revoked device is refused. */
        Account account() {
            String auth = header("Authorization");
            Account acc = auth != null && auth.startsWith("Bearer ") ? state.byKey(auth.substring(7).trim()) : null;
            if (acc == null) throw new Fail(401, "unauthorized", "Unknown or missing token");
            if (device != null && acc.revoked.contains(device)) throw new Fail(403, "device_revoked", "This device was removed from the account");
            return acc;
        }
    }

    public Backend(int port) { this(port, Path.of(System.getProperty("stubs.backend.seed", "stubs/backend/seed.json"))); }

    public Backend(int port, Path seed) {
        requestedPort = port;
        try (var in = Files.newInputStream(seed.resolveSibling("tls.p12"))) {
            tls = KeyStore.getInstance("PKCS12");
            tls.load(in, TLS_PASS);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend: tls.p12: " + e.getMessage(), e);
        }
        try {
            state = gson.fromJson(Files.readString(seed), State.class).init();
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            keys = gen.generateKeyPair();
            apk = buildApk();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend: " + e.getMessage(), e);
        }
    }

    public synchronized Backend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(tls, TLS_PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            pingServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            pingServer.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        pingServer.setExecutor(pool);
        pingServer.createContext("/ping", this::ping);
        pingServer.createContext("/generate_204", this::ping);
        pingServer.start();
        synchronized (state) {
            for (Node n : state.nodes) {
                NodeProxy node = new NodeProxy(pingServer.getAddress().getPort(), () -> pingDelayMs.getOrDefault(n.id, 0L), pool);
                nodes.put(n.id, node);
                n.port = node.port();
            }
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            System.getProperties().remove("zenvifen.api.base", baseUrl());
            System.getProperties().remove("zenvifen.api.key", publicKey());
            server.stop(0);
        }
        if (pingServer != null) pingServer.stop(0);
        nodes.values().forEach(NodeProxy::close);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    public int port() { return server.getAddress().getPort(); }

    /** Points the app in this process here: sets zenvifen.api.base and zenvifen.api.key (stop() clears them). */
    public Backend pointAppHere() {
        System.setProperty("zenvifen.api.base", baseUrl());
        System.setProperty("zenvifen.api.key", publicKey());
        return this;
    }

    /** The value for the app setting zenvifen.api.base. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/mobile"; }

    /** The ping URL the app config hands out (it replaces https://{ping} there). */
    public String pingUrl() { return "https://127.0.0.1:" + pingServer.getAddress().getPort() + "/ping"; }

    /** Sockets that trust only the ping endpoint's certificate; in tests: HttpsURLConnection.setDefaultSSLSocketFactory(b.trust()). */
    public SSLSocketFactory trust() {
        try {
            X509Certificate mine = (X509Certificate) tls.getCertificate("ping");
            X509TrustManager pinned = new X509TrustManager() {
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain.length == 0 || !chain[0].equals(mine)) throw new CertificateException("not the stand-in's certificate");
                }
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("no client certificates"); }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] { mine }; }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { pinned }, null);
            return ctx.getSocketFactory();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 204 after the wait pingDelayMs holds for the node the request went through; 502 when that node is down. */
    private void ping(HttpExchange ex) throws IOException {
        String via = String.valueOf(ex.getRequestHeaders().getFirst("X-Outbound"));
        Long wait = null;
        boolean down = false;
        synchronized (state) {
            for (Node n : state.nodes) if (via.equals(n.host + ":" + n.port)) { wait = pingDelayMs.get(n.id); down = !nodes.containsKey(n.id); }
        }
        try { if (wait != null) Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        ex.sendResponseHeaders(down ? 502 : 204, -1);
        ex.close();
    }

    /** Base64 SPKI of the signing key: the value for the app setting zenvifen.api.key. */
    public String publicKey() { return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()); }

    // ---- hooks (stand-ins for the bot and the operator) ----

    /** The port of node [id]'s listener, as its share link carries it. */
    public int nodePort(int id) { synchronized (state) { return state.nodes.stream().filter(n -> n.id == id).findFirst().orElseThrow().port; } }

    /** Takes node [id] down: its listener closes and refuses connections, and pings through it fail. */
    public void takeNodeDown(int id) {
        NodeProxy node = nodes.remove(id);
        if (node != null) node.close();
    }

    /** The bot: the Telegram user [chatId] confirms QR session [reqToken]. */
    public boolean approveQr(String reqToken, long chatId) {
        synchronized (state) {
            Qr q = state.qr.get(reqToken);
            if (q == null || state.byChat(chatId) == null || expired(q)) return false;
            q.approvedBy = chatId;
            return true;
        }
    }

    /** The newest QR session nobody has approved yet (the code a user would scan), or null. */
    public String pendingQr() {
        synchronized (state) {
            String last = null;
            for (Qr q : state.qr.values()) if (q.approvedBy == null && !expired(q)) last = q.reqToken;
            return last;
        }
    }

    /** The operator answers in the support chat of [chatId]; returns the message id. */
    public long operatorReply(long chatId, String text) {
        synchronized (state) {
            Account a = state.byChat(chatId);
            if (a == null) throw new IllegalArgumentException("no account " + chatId);
            for (Msg m : a.messages) if (m.sender.equals("user")) { m.read = true; a.operatorReadUpToId = m.id; }
            return state.addMessage(a, "operator", "text", text).id;
        }
    }

    /** The release that GET update offers from now on (a test raises minVersionCode to force it). */
    public void setUpdate(int versionCode, int minVersionCode) {
        synchronized (state) { state.update.addProperty("versionCode", versionCode); state.update.addProperty("minVersionCode", minVersionCode); }
    }

    public Map<String, String> diagnosticReports() { synchronized (state) { return new HashMap<>(state.diagnostics); } }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getRawPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (state) {
                if (path.startsWith(BASE)) reply = api(new Req(ex, body));
                else reply = outside(ex, path, body);
            }
        } catch (Fail f) {
            reply = json(f.status, error(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, error("internal_error", String.valueOf(e.getMessage())));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        String nonce = ex.getRequestHeaders().getFirst("X-Fx-Nonce");
        if (nonce != null && !nonce.isEmpty()) ex.getResponseHeaders().set("X-Fx-Sig", sign(ex.getRequestMethod(), path, nonce, reply.status(), reply.body()));
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body()); }
    }

    /** SHA256withECDSA over "fx1\nMETHOD\npath\nnonce\nstatus\nhex(sha256(body))", Base64. */
    String sign(String method, String path, String nonce, int status, byte[] body) {
        try {
            String hash = HexFormat.of().formatHex(sha256(body));
            String canonical = "fx1\n" + method.toUpperCase() + "\n" + path + "\n" + nonce + "\n" + status + "\n" + hash;
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(keys.getPrivate());
            s.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pages outside the API: the subscription link, the bot, the operator, the payment page. */
    private Reply outside(HttpExchange ex, String path, byte[] body) {
        Map<String, String> q = query(ex);
        if (path.startsWith("/sub/")) {
            Account a = state.bySubKey(path.substring(5));
            if (a == null) throw new Fail(404, "invalid_sub_key", "Unknown subscription");
            return text(200, subscription(a));
        }
        if (path.equals("/bot/start")) {
            String start = q.getOrDefault("start", "");
            boolean ok = start.startsWith("auth_") && approveQr(start.substring(5), Long.parseLong(q.getOrDefault("chatId", "0")));
            return text(ok ? 200 : 404, ok ? "Login confirmed" : "No such login request");
        }
        if (path.equals("/operator/reply") && ex.getRequestMethod().equals("POST")) {
            return text(200, String.valueOf(operatorReply(Long.parseLong(q.getOrDefault("chatId", "0")), new String(body, StandardCharsets.UTF_8))));
        }
        if (path.startsWith("/pay/")) {
            Payment p = state.payments.get(path.substring(5));
            if (p == null) throw new Fail(404, "payment_not_found", "Unknown payment");
            return text(200, "Stand-in payment page: payment " + p.paymentId + " of " + p.amount + " is " + p.status + "; no money is taken here.");
        }
        throw new Fail(404, "not_found", path);
    }

    // ---- API routes ----

    private Reply api(Req r) {
        String m = r.method, route = r.route;
        switch (m + " " + route) {
            case "POST auth": return auth(r, r.str("token"), false);
            case "POST auth/sub-key": return auth(r, r.str("subKey"), true);
            case "POST qr-auth": {
                Qr q = new Qr();
                q.reqToken = HexFormat.of().formatHex(bytes(16));
                q.createdAt = System.currentTimeMillis();
                state.qr.put(q.reqToken, q);
                return json(200, obj("reqToken", q.reqToken));
            }
            case "GET ip": return text(200, r.ex.getRemoteAddress().getAddress().getHostAddress());
            case "GET speed-probe": return new Reply(200, bytes(PROBE_BYTES), "application/octet-stream");
            case "GET app-config": return json(200, JsonParser.parseString(state.appConfig.toString().replace("https://{ping}", pingUrl())));
            case "GET update": {
                JsonObject u = state.update.deepCopy();
                u.addProperty("sizeBytes", apk.length);
                u.addProperty("downloadUrl", r.origin() + BASE + "update/apk");
                return json(200, u);
            }
            case "GET update/apk": return new Reply(200, apk, "application/vnd.android.package-archive");
            default: break;
        }
        if (m.equals("GET") && route.startsWith("qr-auth/")) return pollQr(route.substring(8));

        Account a = r.account();
        switch (m + " " + route) {
            case "GET status": {
                JsonObject o = new JsonObject();
                o.add("user", user(r, a));
                o.addProperty("hasActiveSubscription", a.active());
                return json(200, o);
            }
            case "GET devices": {
                JsonArray list = new JsonArray();
                for (Device d : a.devices) list.add(deviceDto(d));
                JsonObject o = new JsonObject();
                o.add("devices", list);
                return json(200, o);
            }
            case "POST devices/rename": {
                Device d = a.device(String.valueOf(r.str("deviceUuid")));
                String name = r.str("newName");
                if (d == null) throw new Fail(404, "device_not_found", "No such device");
                if (name == null || name.isBlank()) throw new Fail(400, "bad_name", "Empty name");
                d.name = name.trim();
                return ok();
            }
            case "POST devices/revoke": {
                int id = r.json().get("deviceId").getAsInt();
                Device d = a.devices.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(404, "device_not_found", "No such device"));
                a.devices.remove(d);
                a.revoked.add(d.uuid);
                return ok();
            }
            case "POST logout": {
                a.devices.removeIf(d -> d.uuid.equals(r.str("deviceUuid")));
                return ok();
            }
            case "GET hwid-slots": return json(200, slots(r, a));
            case "POST hwid-slots/free": {
                String hwid = r.str("hwid");
                if (!a.devices.removeIf(d -> d.uuid.equals(hwid))) throw new Fail(404, "slot_not_found", "No such device slot");
                return ok();
            }
            case "GET avatar": {
                if (a.avatar == null) throw new Fail(404, "no_avatar", "No avatar");
                return new Reply(200, Base64.getDecoder().decode(a.avatar), "image/png");
            }
            case "GET subscription": {
                state.register(a, r.device, null, null, r.header("User-Agent"));
                return text(200, subscription(a));
            }
            case "GET billing": return json(200, billing(a));
            case "POST billing/quote": return json(200, quote(a, r.json()));
            case "POST billing/pay": return json(200, pay(r, a, r.json()));
            case "POST billing/auto-renew": {
                boolean on = r.json().get("enabled").getAsBoolean();
                // A card is needed to renew by itself; without one the switch stays off.
                a.autoRenewal = on && a.card != null && state.billing.recurringEnabled;
                return json(200, new com.google.gson.JsonPrimitive(a.autoRenewal == on));
            }
            case "POST telemetry": {
                r.json();
                return ok();
            }
            case "POST heartbeat": {
                String uuid = r.str("deviceUuid");
                boolean on = r.json().get("vpnOn").getAsBoolean();
                state.register(a, uuid, null, null, r.header("User-Agent"));
                Device d = a.device(String.valueOf(uuid));
                if (d != null) { d.vpnOn = on; d.lastSeen = LocalDateTime.now().format(State.TIME); }
                return ok();
            }
            case "POST diagnostics": {
                r.json();
                String code = "D-" + HexFormat.of().formatHex(sha256(r.body), 0, 4).toUpperCase();
                state.diagnostics.put(code, new String(r.body, StandardCharsets.UTF_8));
                return json(200, obj("code", code));
            }
            case "GET support/messages": return supportList(r, a);
            case "POST support/messages": {
                Msg known = a.byKey.get(String.valueOf(r.header("Idempotency-Key")));
                if (known != null) return json(200, known);
                String text = r.str("text");
                if (text == null || text.isBlank()) throw new Fail(400, "empty_message", "Empty message");
                return json(200, keep(r, a, state.addMessage(a, "user", "text", text)));
            }
            case "POST support/files": {
                Msg known = a.byKey.get(String.valueOf(r.header("Idempotency-Key")));
                if (known != null) return json(200, known);
                String type = r.query.getOrDefault("type", "");
                if (!List.of("image", "video", "voice", "file").contains(type)) throw new Fail(400, "bad_type", "Unknown attachment type");
                if (r.body.length == 0) throw new Fail(400, "empty_file", "Empty file");
                Msg msg = state.addMessage(a, "user", type, r.query.get("caption"));
                msg.file = r.body; msg.hasFile = true; msg.fileSize = r.body.length;
                msg.fileName = r.query.get("fileName"); msg.mimeType = r.query.get("mimeType");
                msg.durationMs = Integer.parseInt(r.query.getOrDefault("durationMs", "0"));
                return json(200, keep(r, a, msg));
            }
            case "POST support/read": {
                long upTo = r.json().get("upToId").getAsLong();
                for (Msg msg : a.messages) if (!msg.sender.equals("user") && msg.id <= upTo) msg.read = true;
                return ok();
            }
            default: break;
        }
        if (m.equals("GET") && route.startsWith("billing/payments/")) {
            Payment p = state.payments.get(route.substring(17));
            if (p == null || p.chatId != a.chatId) throw new Fail(404, "payment_not_found", "Unknown payment");
            return json(200, p);
        }
        if (m.equals("GET") && route.startsWith("support/files/")) {
            long id = Long.parseLong(route.substring(14));
            Msg msg = a.messages.stream().filter(x -> x.id == id && x.file != null).findFirst()
                .orElseThrow(() -> new Fail(404, "file_not_found", "No such file"));
            return new Reply(200, msg.file, msg.mimeType == null ? "application/octet-stream" : msg.mimeType);
        }
        throw new Fail(404, "not_found", m + " " + route);
    }

    private Reply auth(Req r, String key, boolean bySubKey) {
        if (key == null || key.isBlank()) throw new Fail(400, bySubKey ? "sub_key_required" : "user_not_found", "No key given");
        Account a = bySubKey ? state.bySubKey(key.trim()) : state.byKey(key.trim());
        if (a == null) throw new Fail(404, bySubKey ? "invalid_sub_key" : "user_not_found", "No account with this key");
        // A full account still signs in: the app sees the full slots through hwid-slots.
        state.register(a, r.str("deviceUuid"), r.str("deviceName"), r.str("deviceModel"), r.header("User-Agent"));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (bySubKey) o.addProperty("token", a.accessKey);
        o.add("user", user(r, a));
        JsonArray servers = new JsonArray();
        for (Node n : visibleNodes(a)) {
            JsonObject s = new JsonObject();
            s.addProperty("id", n.id); s.addProperty("name", n.name); s.addProperty("countryCode", n.countryCode);
            s.addProperty("isPremium", n.premium); s.addProperty("pingMs", 0.0); s.addProperty("host", n.host);
            s.addProperty("sortOrder", servers.size()); s.addProperty("nodeCount", 1); s.addProperty("city", n.city);
            servers.add(s);
        }
        o.add("servers", servers);
        return json(200, o);
    }

    private Reply pollQr(String reqToken) {
        Qr q = state.qr.get(reqToken);
        if (q == null) throw new Fail(404, "qr_not_found", "Unknown QR session");
        JsonObject o = new JsonObject();
        if (expired(q)) {
            state.qr.remove(reqToken);
            o.add("token", null);
            o.addProperty("message", "QR-сессия истекла, запросите новый код");
        } else if (q.approvedBy != null) {
            state.qr.remove(reqToken);
            o.addProperty("token", state.byChat(q.approvedBy).accessKey);
        } else {
            o.add("token", null);
        }
        return json(200, o);
    }

    private boolean expired(Qr q) { return System.currentTimeMillis() - q.createdAt > QR_TTL_MS; }

    private Reply supportList(Req r, Account a) {
        long after = Long.parseLong(r.query.getOrDefault("after", "0"));
        long deadline = System.currentTimeMillis() + ("true".equals(r.query.get("wait")) ? longPollMs : 0);
        // Waiting releases the state lock, so other requests and hooks go on meanwhile.
        while (state.latestId(a) <= after && System.currentTimeMillis() < deadline) {
            try { state.wait(Math.max(1, deadline - System.currentTimeMillis())); } catch (InterruptedException e) { break; }
        }
        JsonArray list = new JsonArray();
        for (Msg msg : a.messages) if (msg.id > after) list.add(gson.toJsonTree(msg));
        JsonObject o = new JsonObject();
        o.add("messages", list);
        o.addProperty("latestId", state.latestId(a));
        o.addProperty("operatorReadUpToId", a.operatorReadUpToId);
        return json(200, o);
    }

    private Msg keep(Req r, Account a, Msg msg) {
        String key = r.header("Idempotency-Key");
        if (key != null) a.byKey.put(key, msg);
        return msg;
    }

    // ---- views of the state ----

    private JsonObject user(Req r, Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("chatId", a.chatId); u.addProperty("fullName", a.fullName);
        u.addProperty("isActive", a.active()); u.addProperty("isPremium", a.premium);
        u.addProperty("expiryDate", a.expiry.format(State.TIME)); u.addProperty("daysLeft", State.daysLeft(a));
        u.addProperty("isSubscriptionActive", a.active()); u.addProperty("deviceLimit", a.deviceLimit);
        u.addProperty("deviceCount", a.devices.size()); u.addProperty("subscriptionUrl", r.origin() + "/sub/" + a.subKey);
        return u;
    }

    private JsonObject deviceDto(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id); o.addProperty("name", d.name); o.addProperty("serverName", "");
        o.addProperty("appDeviceUuid", d.uuid); o.addProperty("deviceModel", d.model); o.addProperty("isActive", true); // holds a slot: revoked devices leave the list
        o.addProperty("createdAt", d.createdAt); o.addProperty("lastHandshakeAt", d.lastSeen);
        return o;
    }

    private JsonObject slots(Req r, Account a) {
        JsonArray list = new JsonArray();
        for (Device d : a.devices) {
            JsonObject s = new JsonObject();
            s.addProperty("hwid", d.uuid); s.addProperty("name", d.name); s.addProperty("os", String.valueOf(d.model));
            s.addProperty("app", String.valueOf(d.app)); s.addProperty("createdAt", LocalDateTime.parse(d.createdAt, State.TIME).atZone(ZoneId.systemDefault()).toInstant().toString()); s.addProperty("current", d.uuid.equals(r.device));
            list.add(s);
        }
        JsonObject o = new JsonObject();
        o.addProperty("limit", a.deviceLimit);
        o.add("devices", list);
        o.addProperty("thisDeviceRegistered", a.device(String.valueOf(r.device)) != null);
        o.addProperty("full", a.devices.size() >= a.deviceLimit);
        return o;
    }

    private List<Node> visibleNodes(Account a) { return state.nodes.stream().filter(n -> !n.premium || a.premium).toList(); }

    /** Base64 share links of the account's nodes; an ended subscription gets one placeholder node. */
    private String subscription(Account a) {
        StringBuilder sb = new StringBuilder();
        if (!a.active()) sb.append("vless://").append(new UUID(0, 0)).append("@0.0.0.0:1?type=tcp#").append(enc("Subscription ended"));
        else for (Node n : visibleNodes(a)) {
            UUID id = UUID.nameUUIDFromBytes((a.accessKey + "/" + n.id).getBytes(StandardCharsets.UTF_8));
            sb.append("vless://").append(id).append('@').append(n.host).append(':').append(n.port)
                .append('?').append(n.params).append('#').append(enc(flag(n.countryCode) + " " + n.name)).append('\n');
        }
        return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The flag emoji of a two-letter country code, as share-link remarks carry it. */
    private static String flag(String cc) { return new String(cc.toUpperCase().chars().map(c -> 0x1F1E6 + c - 'A').toArray(), 0, cc.length()); }

    private JsonObject billing(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("paymentsEnabled", state.billing.paymentsEnabled);
        o.addProperty("paymentsNotice", state.billing.paymentsNotice);
        o.addProperty("recurringEnabled", state.billing.recurringEnabled);
        o.addProperty("salePercent", state.billing.salePercent);
        o.addProperty("balance", a.balance);
        JsonArray plans = new JsonArray();
        for (Plan p : state.plans) {
            JsonObject po = gson.toJsonTree(p).getAsJsonObject();
            for (JsonElement t : po.getAsJsonArray("terms")) {
                JsonObject to = t.getAsJsonObject();
                to.addProperty("monthlyPrice", Math.round(to.get("price").getAsDouble() / to.get("months").getAsInt() * 100) / 100.0);
            }
            plans.add(po);
        }
        o.add("plans", plans);
        JsonObject s = new JsonObject();
        s.addProperty("hasActivePaid", a.active() && !a.trial); s.addProperty("isTrial", a.trial);
        s.addProperty("planMonths", a.planMonths); s.addProperty("isPremium", a.premium);
        s.addProperty("devices", a.deviceLimit); s.addProperty("expiryDate", a.expiry.format(State.TIME));
        s.addProperty("autoRenewal", a.autoRenewal); s.addProperty("hasSavedCard", a.card != null);
        s.addProperty("paymentMethodText", a.card == null ? null : "Card •••• " + a.card);
        o.add("subscription", s);
        return o;
    }

    /** Prices an order (kind buy, extend or change) from the plans and the account. */
    private JsonObject quote(Account a, JsonObject order) {
        if (!state.billing.paymentsEnabled) throw new Fail(403, "payments_disabled", "Payments are off");
        String kind = order.has("kind") && !order.get("kind").isJsonNull() ? order.get("kind").getAsString() : "buy";
        boolean premium = order.get("isPremium").getAsBoolean();
        int devices = order.get("devices").getAsInt(), months = order.get("months").getAsInt();
        Plan plan = state.plan(premium);
        if (plan == null || devices < plan.minDevices || devices > plan.maxDevices) throw new Fail(400, "quote_failed", "No such plan or device count");
        Term one = plan.term(1).orElseThrow();
        double price, full;
        LocalDateTime from = a.active() ? a.expiry : LocalDateTime.now().withNano(0), newExpiry;
        if (kind.equals("change")) {
            if (devices < a.devices.size()) throw new Fail(409, "devices_bound", "More devices are bound than the new count");
            if (a.premium && !premium) throw new Fail(409, "downgrade_via_support", "Downgrades go through support");
            if (a.premium == premium && devices == a.deviceLimit) throw new Fail(409, "nothing_to_change", "Same plan and devices");
            Plan old = state.plan(a.premium);
            double monthlyNew = State.price(plan, devices, one.price);
            double monthlyOld = old == null ? 0 : State.price(old, a.deviceLimit, old.term(1).orElseThrow().price);
            price = full = Math.max(0, Math.round((monthlyNew - monthlyOld) * State.daysLeft(a) / 30.0));
            newExpiry = a.expiry;
        } else {
            Term term = plan.term(months).orElseThrow(() -> new Fail(400, "quote_failed", "No such term"));
            full = State.price(plan, devices, one.price) * months;
            price = State.price(plan, devices, term.price);
            if (state.billing.salePercent != null) price = Math.round(price * (100 - state.billing.salePercent) / 100.0);
            newExpiry = (kind.equals("extend") ? from : LocalDateTime.now().withNano(0)).plusMonths(months);
        }
        double bonus = Math.min(a.balance, price);
        JsonObject q = new JsonObject();
        q.addProperty("kind", kind); q.addProperty("isPremium", premium); q.addProperty("devices", devices); q.addProperty("months", months);
        q.addProperty("price", price); q.addProperty("discount", full - price);
        q.addProperty("discountPercent", full > 0 ? Math.round((full - price) * 100 / full) : 0);
        q.addProperty("bonus", bonus); q.addProperty("toPay", price - bonus); q.addProperty("newExpiry", newExpiry.format(State.TIME));
        return q;
    }

    /** Covered by the balance: applied at once. Otherwise a pending payment that this stand-in never completes. */
    private JsonObject pay(Req r, Account a, JsonObject order) {
        JsonObject q = quote(a, order);
        double toPay = q.get("toPay").getAsDouble(), bonus = q.get("bonus").getAsDouble();
        String expiry = q.get("newExpiry").getAsString();
        JsonObject o = new JsonObject();
        if (toPay <= 0) {
            a.balance -= bonus;
            a.premium = q.get("isPremium").getAsBoolean();
            a.deviceLimit = q.get("devices").getAsInt();
            a.expiry = LocalDateTime.parse(expiry, State.TIME);
            if (q.get("months").getAsInt() > 0) { a.planMonths = q.get("months").getAsInt(); a.trial = false; }
            o.addProperty("applied", true); o.addProperty("amount", 0.0); o.addProperty("bonusApplied", bonus); o.addProperty("expiryDate", expiry);
            return o;
        }
        Payment p = new Payment();
        p.paymentId = "pay_" + HexFormat.of().formatHex(bytes(8));
        p.amount = toPay; p.expiryDate = expiry; p.isPremium = q.get("isPremium").getAsBoolean(); p.devices = q.get("devices").getAsInt();
        p.chatId = a.chatId;
        state.payments.put(p.paymentId, p);
        o.addProperty("applied", false); o.addProperty("paymentId", p.paymentId);
        // The provider's page, as the app trusts only it (never opened under tests); /pay/<id> shows the same payment here.
        o.addProperty("confirmationUrl", "https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + p.paymentId);
        o.addProperty("amount", toPay); o.addProperty("bonusApplied", 0.0); o.addProperty("expiryDate", expiry);
        return o;
    }

    // ---- helpers ----

    private Reply json(int status, Object body) {
        String s = body instanceof JsonElement e ? gson.toJson(e) : gson.toJson(body);
        return new Reply(status, s.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply text(int status, String s) { return new Reply(status, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"); }

    private Reply ok() { JsonObject o = new JsonObject(); o.addProperty("ok", true); return json(200, o); }

    private static JsonObject obj(String k, String v) { JsonObject o = new JsonObject(); o.addProperty(k, v); return o; }

    private static JsonObject error(String code, String message) { JsonObject o = obj("error", code); o.addProperty("message", message); return o; }

    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The request's query parameters, decoded. */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) { int i = kv.indexOf('='); if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1))); }
        return q;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    /** The update package the update answer names: a zip that says what it is (no installable app). */
    private byte[] buildApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("STAND-IN.txt"));
            zip.write(("Stand-in update package " + state.update.get("versionName").getAsString()).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Backend b = args.length > 1 ? new Backend(port, Path.of(args[1])) : new Backend(port);
        b.start();
        System.out.println("-Dzenvifen.api.base=" + b.baseUrl() + " -Dzenvifen.api.key=" + b.publicKey());
        System.out.flush();
        Thread.currentThread().join();
    }
}
