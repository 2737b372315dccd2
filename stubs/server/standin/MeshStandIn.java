/*
 * Test stand-in for the two peers the app talks to and these machines lack: the mesh router on the
 * LAN and the cloud account server (sign-in, and the relay that commands the routers). It is
 * neither of them, only a plain loopback HTTP server that lets the app's own code run. It answers
 * the calls of net/Server.kt from one in-memory model (Store, seeded from seed.json):
 *   POST .../v4/app  the cloud: account calls, mesh ownership, and the mesh calls as the relay
 *   POST /app        the router: its own calls and the same mesh calls
 *   GET  /log.log    the router's system log (plain text)
 *   GET  /json       the country of the caller's address, as the ipinfo.io lookup answers it
 * Bodies are {"method","params"}; replies {"result":...}, or a non-2xx status with
 * {"error":{"code","message"}}. No cache headers are sent.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static standin.Store.bool;
import static standin.Store.out;
import static standin.Store.str;
import static standin.Store.strings;
import static standin.Store.without;

public final class MeshStandIn {
    public static final String SEED = "stubs/server/standin/seed.json";

    // Error codes, from the app's ErrorPrompt list.
    static final int UNKNOWN_ACCOUNT = 300101, WRONG_PASSWORD = 300102, SESSION_EXPIRED = 300103,
            ACCOUNT_EXISTS = 300104, CAPTCHA_INVALID = 300306, BIND_FAILED = 300402, NOT_BOUND = 300501,
            ALREADY_BOUND = 300502, NOT_FOUND = 600104, DIAGNOSE_FAILED = 600701;
    private static final String CLOUD_COOKIE = "app_cookie", ROUTER_COOKIE = "router_session";
    /** Cloud calls made before sign-in. */
    private static final Set<String> PUBLIC = Set.of("user.login", "user.register", "user.account.status",
            "user.captcha.send", "user.captcha.verify", "user.password.reset", "user.feedback.add",
            "apk.latest_version.get");
    /** Router calls the setup flow makes before the admin login. */
    private static final Set<String> OPEN = Set.of("router.meta.get", "router.is_initial", "router.login",
            "mesh.wan.status.get", "mesh.meta.get");
    private static final JsonElement ONLINE = JsonParser.parseString("[{\"status\":[\"online\"]}]");
    /** Polls until a rebooted node is back, an upgrade is done, a speed test has finished. */
    private static final int REBOOT_POLLS = 2, UPGRADE_POLLS = 3, SPEED_POLLS = 2;

    interface Handler {
        JsonElement run(JsonObject params, Call call);
    }

    /** A call that changes the state and replies {"status":true}. */
    interface Action {
        void run(JsonObject params, Call call);
    }

    static final class Call {
        final Map<String, String> cookies;
        String user;
        String setCookie;

        Call(Map<String, String> cookies) {
            this.cookies = cookies;
        }
    }

    static final class Fail extends RuntimeException {
        final int http, code;

        Fail(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    private final Store store;
    private final Map<String, Handler> cloud = new HashMap<>(), router = new HashMap<>(), mesh = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> routerSessions = new HashSet<>();
    private final Map<String, String[]> captchas = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final List<String> syslog = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String lastCaptcha;
    private HttpServer server;

    public MeshStandIn() throws IOException {
        this(Paths.get(SEED));
    }

    public MeshStandIn(Path seed) throws IOException {
        store = new Store(seed);
        accountMethods();
        meshMethods();
    }

    public static void main(String[] args) throws IOException {
        MeshStandIn standIn = args.length > 1 ? new MeshStandIn(Paths.get(args[1])) : new MeshStandIn();
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in on 127.0.0.1:" + standIn.port()
                + " (cloud: POST /cloud/v4/app, router: POST /app, log: GET /log.log)");
    }

    // ---- Java API for tests ----

    /** Listens on 127.0.0.1:port; 0 picks a free port. */
    public MeshStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live section of the state (e.g. "wifi", "dmz", "nodes"); change it to set the state. */
    public synchronized JsonObject state(String section) {
        return store.sec(section);
    }

    /** The next call of method (either peer) fails with this HTTP status and error code. */
    public synchronized void failNext(String method, int httpStatus, int code) {
        failures.put(method, new int[] {httpStatus, code});
    }

    /** The PIN of the last user.captcha.send (the stand-in sends no SMS or e-mail). */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean isCloud = path.endsWith("/v4/app");
            if ("GET".equals(ex.getRequestMethod()) && "/log.log".equals(path)) {
                send(ex, 200, "text/plain; charset=UTF-8", systemLog());
            } else if ("GET".equals(ex.getRequestMethod()) && "/json".equals(path)) {
                send(ex, 200, "application/json; charset=UTF-8", ipInfo(ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (!"POST".equals(ex.getRequestMethod()) || !(isCloud || "/app".equals(path))) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
                Call call = new Call(cookies(cookieHeaders == null ? "" : String.join(";", cookieHeaders)));
                JsonObject reply = new JsonObject();
                int status = 200;
                try {
                    reply.add("result", call(isCloud, body, call));
                } catch (Fail f) {
                    status = f.http;
                    reply.add("error", error(f.code, f.getMessage()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    reply.add("error", error(500, String.valueOf(e)));
                }
                if (status == 200 && call.setCookie != null) setCookie(ex, call.setCookie);
                // The router names the API version it speaks (the app compares it with its own, 4).
                String apiVersion = str(state("router"), "api_version");
                if (!isCloud && apiVersion != null) ex.getResponseHeaders().set("X-Dalratra-API-Version", apiVersion);
                send(ex, status, "application/json; charset=UTF-8", reply.toString());
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Headers.add would send the name as "Set-cookie" (the JDK server lower-cases all but the first
     * letter); servers send "Set-Cookie", the name the app looks for. Needs
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED (the pom's test run passes it).
     */
    @SuppressWarnings("unchecked")
    private static void setCookie(HttpExchange ex, String value) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(ex.getResponseHeaders())).put("Set-Cookie", List.of(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> map = new HashMap<>();
        for (String part : header.split(";")) {
            int i = part.indexOf('=');
            if (i > 0) map.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
        }
        return map;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private synchronized JsonElement call(boolean isCloud, String body, Call call) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String method = str(request, "method");
        JsonElement params = request.get("params");
        JsonObject p = params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject();
        if (!isCloud) syslog.add(Instant.now() + " app: " + method);
        int[] failure = failures.remove(method);
        if (failure != null) throw new Fail(failure[0], failure[1], "failure set by the test");
        Handler handler = (isCloud ? cloud : router).get(method);
        boolean relayed = handler == null;
        if (relayed) handler = mesh.get(method);
        if (handler == null) throw new Fail(400, 404, "unknown method " + method);
        if (isCloud) {
            call.user = sessions.get(call.cookies.get(CLOUD_COOKIE));
            if (call.user == null && !PUBLIC.contains(method)) throw new Fail(401, SESSION_EXPIRED, "session expired");
            JsonObject other = relayed ? Store.find(store.list("meshes"), "id", str(p, "mesh_id")) : null;
            if (other != null) return otherMesh(method, other, call.user);
            if (relayed) ownMesh(call.user, str(p, "mesh_id"));
        } else if (!OPEN.contains(method) && !routerSessions.contains(call.cookies.get(ROUTER_COOKIE))) {
            throw new Fail(401, SESSION_EXPIRED, "router login needed");
        }
        return handler.run(p, call);
    }

    /** The cloud relays only to the mesh bound to the signed-in account. */
    private void ownMesh(String user, String meshId) {
        JsonObject m = store.sec("mesh");
        boolean otherMesh = meshId != null && !meshId.isEmpty() && !meshId.equals(str(m, "id"));
        if (!Objects.equals(user, str(m, "owner")) || otherMesh) {
            throw new Fail(400, NOT_BOUND, "device not bound");
        }
    }

    /**
     * The account's other mesh ("meshes": no router on this LAN, and no full model): it answers the
     * home screen's reads, its info and nodes.
     */
    private JsonElement otherMesh(String method, JsonObject m, String user) {
        if (!Objects.equals(user, str(m, "owner"))) throw new Fail(400, NOT_BOUND, "device not bound");
        switch (method) {
            case "mesh.info.get": return out(without(m, "owner"));
            case "mesh.node.get": return out(m.get("nodes"));
            case "mesh.node.upgradability.get": return upgradability(m.getAsJsonArray("nodes"));
            default: throw new Fail(400, NOT_FOUND, "no " + method + " for mesh " + str(m, "id"));
        }
    }

    /** The seed's country of the address, or ipinfo.io's answer for an address it cannot place. */
    private synchronized String ipInfo(String ip) {
        JsonObject place = Store.find(store.list("geoip"), "ip", ip), r = new JsonObject();
        r.addProperty("ip", ip);
        // A placed address gets only ip and country here, whereas ipinfo.io's own answer also
        // carries fields such as city, region, loc and org.
        if (place != null) r.add("country", place.get("country"));
        else r.addProperty("bogon", true);
        return r.toString();
    }

    /** The router's system log: a line for each call it was sent. */
    public String systemLog() {
        synchronized (this) {
            return String.join("\n", syslog) + "\n";
        }
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static JsonObject status(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", value);
        return o;
    }

    private static JsonObject ok() {
        return status(true);
    }

    private static Handler act(Action action) {
        return (p, c) -> {
            action.run(p, c);
            return ok();
        };
    }

    private static JsonObject field(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---- cloud: account and mesh ownership ----

    /** "email_password"/"email" and "mobile..." name the user field; a social login keeps its uid in "_<type>". */
    private static String accountField(String type) {
        if (type == null) return "email";
        return type.startsWith("email") ? "email" : type.startsWith("mobile") ? "mobile" : "_" + type;
    }

    private JsonObject user(String field, String account) {
        return account == null ? null : Store.find(store.list("users"), field, account);
    }

    private JsonObject me(Call call) {
        return Store.find(store.list("users"), "user_id", call.user);
    }

    /** The reply names the type the login was made with, as the app's account screens read it. */
    private JsonElement signIn(JsonObject user, String type, Call call) {
        String session = token();
        user.addProperty("type", type);
        sessions.put(session, str(user, "user_id"));
        user.addProperty("last_login", System.currentTimeMillis());
        call.setCookie = CLOUD_COOKIE + "=" + session + "; Path=/; HttpOnly";
        return out(user);
    }

    /** The PIN (and sign, once verified) must be the ones issued for this account; each is used once. */
    private void useCaptcha(JsonObject p) {
        String[] issued = captchas.get(str(p, "account"));
        String sign = str(p, "sign");
        if (issued == null || !issued[0].equals(str(p, "pin"))
                || sign != null && !sign.isEmpty() && !sign.equals(issued[1])) {
            throw new Fail(400, CAPTCHA_INVALID, "invalid or expired code");
        }
        captchas.remove(str(p, "account"));
    }

    private void accountMethods() {
        cloud.put("user.login", (p, c) -> {
            String field = accountField(str(p, "type"));
            JsonObject user;
            if (field.startsWith("_")) {
                // The provider's token cannot be checked here; a uid and a token are enough.
                String uid = str(p, "uid");
                if (uid == null || uid.isEmpty() || str(p, "token") == null || str(p, "token").isEmpty()) {
                    throw new Fail(400, WRONG_PASSWORD, "no token");
                }
                user = user(field, uid);
                if (user == null) user = newUser(str(p, "type"), field, uid);
            } else {
                user = user(field, str(p, "account"));
                if (user == null) throw new Fail(400, UNKNOWN_ACCOUNT, "unknown account");
                if (!Objects.equals(str(user, "_password"), str(p, "password"))) {
                    throw new Fail(400, WRONG_PASSWORD, "wrong password");
                }
            }
            return signIn(user, str(p, "type"), c);
        });
        cloud.put("user.register", (p, c) -> {
            String field = accountField(str(p, "type"));
            if (user(field, str(p, "account")) != null) throw new Fail(400, ACCOUNT_EXISTS, "already registered");
            useCaptcha(p);
            JsonObject user = newUser(str(p, "type"), field, str(p, "account"));
            user.addProperty("_password", str(p, "password"));
            return signIn(user, str(p, "type"), c);
        });
        cloud.put("user.logout", act((p, c) -> sessions.remove(c.cookies.get(CLOUD_COOKIE))));
        cloud.put("user.account.status", (p, c) -> {
            boolean known = user(accountField(str(p, "type")), str(p, "account")) != null;
            JsonObject r = new JsonObject();
            r.addProperty("status", known ? "registered" : "unregistered");
            return r;
        });
        cloud.put("user.captcha.send", act((p, c) -> {
            lastCaptcha = String.format("%04d", random.nextInt(10000));
            captchas.put(str(p, "account"), new String[] {lastCaptcha, null});
        }));
        cloud.put("user.captcha.verify", (p, c) -> {
            String[] issued = captchas.get(str(p, "account"));
            if (issued == null || !issued[0].equals(str(p, "pin"))) throw new Fail(400, CAPTCHA_INVALID, "wrong code");
            issued[1] = token();
            JsonObject r = new JsonObject();
            r.addProperty("sign", issued[1]);
            return r;
        });
        cloud.put("user.password.reset", act((p, c) -> {
            JsonObject user = user(accountField(str(p, "type")), str(p, "account"));
            if (user == null) throw new Fail(400, UNKNOWN_ACCOUNT, "unknown account");
            useCaptcha(p);
            user.addProperty("_password", str(p, "password"));
        }));
        cloud.put("user.password.check", act((p, c) -> {
            if (!Objects.equals(str(me(c), "_password"), str(p, "password"))) {
                throw new Fail(400, WRONG_PASSWORD, "wrong password");
            }
        }));
        cloud.put("user.password.update", act((p, c) -> {
            JsonObject user = me(c);
            if (!Objects.equals(str(user, "_password"), str(p, "old_password"))) {
                throw new Fail(400, WRONG_PASSWORD, "wrong password");
            }
            user.addProperty("_password", str(p, "new_password"));
        }));
        cloud.put("user.account.update", act((p, c) -> {
            useCaptcha(p);
            me(c).addProperty(accountField(str(p, "type")), str(p, "account"));
        }));
        cloud.put("user.delete", act((p, c) -> {
            store.list("users").remove(me(c));
            sessions.values().removeIf(c.user::equals);
            if (c.user.equals(str(store.sec("mesh"), "owner"))) store.sec("mesh").remove("owner");
        }));
        cloud.put("user.feedback.add", act((p, c) -> store.list("feedback").add(p.deepCopy())));
        cloud.put("apk.latest_version.get", (p, c) -> out(store.sec("apk")));
        cloud.put("mesh.get", (p, c) -> {
            JsonObject m = store.sec("mesh");
            JsonArray list = new JsonArray();
            String ids = str(p, "mesh_ids");
            if (c.user.equals(str(m, "owner")) && (ids == null || ids.contains(str(m, "id")))) {
                list.add(brief(str(m, "id"), str(store.sec("wifi"), "ssid"), gateway()));
            }
            for (JsonElement e : store.list("meshes")) {
                JsonObject other = e.getAsJsonObject();
                if (c.user.equals(str(other, "owner")) && (ids == null || ids.contains(str(other, "id")))) {
                    list.add(brief(str(other, "id"), str(other, "ssid"), other.getAsJsonArray("nodes").get(0)));
                }
            }
            return list;
        });
        cloud.put("mesh.gateway.bind", (p, c) -> {
            JsonObject m = store.sec("mesh");
            if (!Objects.equals(str(p.getAsJsonObject("router"), "sn"), str(gateway(), "sn"))) {
                throw new Fail(400, BIND_FAILED, "router not reachable");
            }
            if (!Objects.equals(str(store.sec("router"), "admin_password"), str(p, "password"))) {
                throw new Fail(400, WRONG_PASSWORD, "wrong admin password");
            }
            String owner = str(m, "owner");
            if (owner != null && !owner.equals(c.user)) throw new Fail(400, ALREADY_BOUND, "bound to another account");
            m.addProperty("owner", c.user);
            JsonObject r = new JsonObject();
            r.addProperty("id", str(m, "id"));
            r.addProperty("ssid", str(store.sec("wifi"), "ssid"));
            return r;
        });
        cloud.put("mesh.gateway.unbind", act((p, c) -> {
            ownMesh(c.user, str(p, "mesh_id"));
            store.sec("mesh").remove("owner");
        }));
        cloud.put("router.is_bound", (p, c) ->
                status(Objects.equals(str(p, "sn"), str(gateway(), "sn")) && store.sec("mesh").has("owner")));
    }

    private JsonObject newUser(String type, String field, String account) {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", "u" + store.newId());
        user.addProperty("type", type);
        user.addProperty(field, account);
        store.list("users").add(user);
        return user;
    }

    // ---- router and mesh (both peers) ----

    private Handler get(String section) {
        return (p, c) -> out(store.sec(section));
    }

    private Handler update(String section) {
        return act((p, c) -> Store.merge(store.sec(section), without(p, "mesh_id")));
    }

    private Handler items(String section) {
        return (p, c) -> out(store.list(section));
    }

    private Handler add(String section, String key, String from) {
        return act((p, c) -> {
            JsonArray items = from == null ? one(without(p, "mesh_id")) : p.getAsJsonArray(from);
            store.add(store.list(section), items, key);
        });
    }

    private Handler set(String section, String key) {
        return act((p, c) -> Store.set(store.list(section), without(p, "mesh_id"), key));
    }

    private Handler delete(String section, String key, String from) {
        return act((p, c) -> Store.delete(store.list(section), p.get(from), key));
    }

    private static JsonArray one(JsonObject item) {
        JsonArray a = new JsonArray();
        a.add(item);
        return a;
    }

    private void meshMethods() {
        router.put("mesh.syslog.enabled.get", get("syslog"));
        router.put("mesh.syslog.enabled.update", update("syslog"));
        router.put("mesh.network.diagnose", (p, c) -> {
            JsonObject box = store.sec("router"), r = new JsonObject();
            String type = str(p, "type");
            if ("wan_status".equals(type)) r.addProperty("status", str(box, "wan_status"));
            else if (!"connected".equals(str(box, "wan_status"))) r.add("error", error(DIAGNOSE_FAILED, "no internet"));
            else if ("wan_latency".equals(type)) r.add("latency", box.get("latency"));
            return r;
        });

        mesh.put("router.meta.get", (p, c) -> out(gateway()));
        mesh.put("router.is_initial", (p, c) -> status(bool(store.sec("router"), "initial")));
        mesh.put("router.login", act((p, c) -> {
            if (!Objects.equals(str(store.sec("router"), "admin_password"), str(p, "password"))) {
                throw new Fail(400, WRONG_PASSWORD, "wrong admin password");
            }
            String session = token();
            routerSessions.add(session);
            c.setCookie = ROUTER_COOKIE + "=" + session + "; Path=/";
        }));
        mesh.put("mesh.wan.status.get", (p, c) -> field("status", store.sec("router").get("wan_status")));
        mesh.put("mesh.meta.get", (p, c) -> {
            JsonObject wifi = (JsonObject) out(store.sec("wifi"));
            wifi.addProperty("id", str(store.sec("mesh"), "id"));
            return wifi;
        });
        mesh.put("mesh.config.update", act((p, c) -> {
            JsonObject config = p.getAsJsonObject("config");
            if (config.has("wifi")) Store.merge(store.sec("wifi"), config.getAsJsonObject("wifi"));
            if (config.has("wan")) Store.merge(store.sec("wan"), config.getAsJsonObject("wan"));
            if (config.has("admin")) {
                store.sec("router").add("admin_password", config.getAsJsonObject("admin").get("password"));
            }
            store.sec("router").addProperty("initial", false);
        }));
        mesh.put("mesh.wan.speed.test", (p, c) -> {
            JsonObject test = store.sec("speedtest"), r = new JsonObject();
            int polls = bool(p, "force") ? 0 : test.get("polls").getAsInt() + 1;
            test.addProperty("polls", polls);
            boolean up = "connected".equals(str(store.sec("router"), "wan_status"));
            r.addProperty("status", !up ? "failed" : polls >= SPEED_POLLS ? "done" : "testing");
            if (up && polls >= SPEED_POLLS) r.add("speed", without(test, "polls"));
            return r;
        });

        mesh.put("mesh.info.get", (p, c) -> {
            tick();
            JsonObject info = new JsonObject();
            info.addProperty("id", str(store.sec("mesh"), "id"));
            info.addProperty("ssid", str(store.sec("wifi"), "ssid"));
            info.add("nodes", out(store.list("nodes")));
            info.addProperty("device_count", devices(ONLINE).size());
            info.add("timezone", out(store.sec("timezone")));
            info.add("wan", out(store.sec("wan_stats")));
            info.add("mode", store.sec("mode").get("mode"));
            return info;
        });

        // nodes
        mesh.put("mesh.node.get", (p, c) -> {
            tick();
            List<String> ids = strings(p.get("node_ids"));
            JsonArray macs = p.has("node_macs") ? p.getAsJsonArray("node_macs") : new JsonArray();
            JsonArray r = new JsonArray();
            for (JsonElement e : store.list("nodes")) {
                JsonObject n = e.getAsJsonObject();
                boolean wanted = ids.isEmpty() && macs.size() == 0 || ids.contains(str(n, "sn"));
                for (JsonElement mac : macs) wanted |= sameMac(n.get("mac"), mac);
                if (wanted) r.add(withStations(n));
            }
            return r;
        });
        mesh.put("mesh.node.scan", (p, c) -> {
            JsonArray r = new JsonArray();
            for (JsonElement e : store.list("nearby")) {
                JsonObject found = new JsonObject();
                found.add("mac", e.getAsJsonObject().get("mac"));
                found.add("sn", e.getAsJsonObject().get("sn"));
                r.add(found);
            }
            return r;
        });
        mesh.put("mesh.node.add", (p, c) -> {
            JsonObject n = node(store.list("nearby"), p.getAsJsonObject("node"));
            if (n == null) return status(node(store.list("nodes"), p.getAsJsonObject("node")) != null);
            store.list("nearby").remove(n);
            n.addProperty("mesh_id", str(store.sec("mesh"), "id"));
            n.addProperty("is_gw", false);
            n.addProperty("status", "online");
            store.list("nodes").add(n);
            return ok();
        });
        mesh.put("mesh.node.is_in_mesh",
                (p, c) -> status(node(store.list("nodes"), p.getAsJsonObject("node")) != null));
        mesh.put("mesh.node.update",
                act((p, c) -> Store.merge(nodeBySn(str(p, "node_id")), p.getAsJsonObject("data"))));
        mesh.put("mesh.node.delete", act((p, c) -> {
            JsonObject n = node(store.list("nodes"), p.getAsJsonObject("node"));
            if (n != null && !bool(n, "is_gw")) leave(n);
        }));
        mesh.put("mesh.node.reboot", act((p, c) -> {
            for (String sn : strings(p.get("node_ids"))) reboot(nodeBySn(sn));
        }));
        mesh.put("mesh.network.reboot", act((p, c) -> {
            for (JsonElement n : store.list("nodes")) reboot(n.getAsJsonObject());
        }));
        mesh.put("mesh.node.reset", act((p, c) -> {
            List<String> sns = strings(p.get("node_ids"));
            if (sns.contains(str(gateway(), "sn"))) factoryReset();
            else for (String sn : sns) leave(nodeBySn(sn));
        }));
        mesh.put("mesh.node.upgradability.get", (p, c) -> upgradability(store.list("nodes")));
        mesh.put("mesh.node.upgrade", act((p, c) -> {
            for (String sn : strings(p.get("node_ids"))) {
                JsonObject n = nodeBySn(sn);
                if (!upgradable(n)) continue;
                // An M6 downloads the image first and then installs it; other models report one step.
                n.addProperty("status", "M6".equals(str(n.getAsJsonObject("model"), "id")) ? "downloading" : "upgrading");
                n.addProperty("progress", 0);
                n.addProperty("_busy", UPGRADE_POLLS);
            }
        }));
        mesh.put("mesh.auto_upgrade.get", get("auto_upgrade"));
        mesh.put("mesh.auto_upgrade.set", update("auto_upgrade"));

        // Wi-Fi, radio, region, LED, WPS
        mesh.put("mesh.band.get", get("band"));
        mesh.put("mesh.band.update", act((p, c) -> Store.merge(store.sec("band"), p.getAsJsonObject("bands"))));
        mesh.put("mesh.mode.get", get("mode"));
        mesh.put("mesh.mode.update", update("mode"));
        mesh.put("mesh.config.wifi.update", update("wifi"));
        mesh.put("mesh.channel.supported.get", get("channels"));
        mesh.put("mesh.region.get", get("region"));
        mesh.put("mesh.region.supported.get", items("regions"));
        mesh.put("mesh.region.update", act((p, c) -> {
            if (p.has("region_id")) store.sec("region").add("id", p.get("region_id"));
        }));
        mesh.put("mesh.led.time_limit.get", get("led"));
        mesh.put("mesh.led.time_limit.update", update("led"));
        mesh.put("mesh.wps.start", act((p, c) -> store.sec("wps").addProperty("started", System.currentTimeMillis())));
        mesh.put("mesh.guestwifi.get", (p, c) -> {
            // A guest Wi-Fi on for a while has its time left run down, and goes off at the end.
            for (JsonElement e : store.list("guestwifi")) {
                JsonObject g = e.getAsJsonObject();
                if (!g.has("_until") || g.get("duration").getAsLong() < 0) continue;
                long left = Math.max(0, (g.get("_until").getAsLong() - System.currentTimeMillis()) / 1000);
                g.addProperty("remaining_duration", left);
                if (left == 0) g.addProperty("enabled", false);
            }
            return out(store.list("guestwifi"));
        });
        mesh.put("mesh.guestwifi.update", act((p, c) -> {
            JsonObject change = without(p, "mesh_id");
            if (change.has("duration")) {
                change.add("remaining_duration", change.get("duration"));
                change.addProperty("_until", System.currentTimeMillis() + change.get("duration").getAsLong() * 1000);
            }
            Store.set(store.list("guestwifi"), change, "id");
        }));

        // client devices
        mesh.put("mesh.device.get", (p, c) -> out(devices(p.get("filters"))));
        mesh.put("mesh.device.count.get", (p, c) -> {
            JsonObject r = new JsonObject();
            r.addProperty("count", devices(p.get("filters")).size());
            return r;
        });
        mesh.put("mesh.device.update", act((p, c) -> {
            JsonObject d = p.getAsJsonObject("device");
            device(str(d, "mac")).add("name", d.get("name"));
        }));
        mesh.put("mesh.device.offline.delete", act((p, c) -> {
            for (String mac : strings(p.get("macs"))) {
                JsonObject d = Store.find(store.list("devices"), "mac", mac);
                if (d != null && "offline".equals(str(d, "_status"))) store.list("devices").remove(d);
            }
        }));
        mesh.put("mesh.blacklist.get", items("blacklist"));
        mesh.put("mesh.blacklist.add", add("blacklist", "mac", "devices"));
        mesh.put("mesh.blacklist.delete", delete("blacklist", "mac", "macs"));
        mesh.put("mesh.device.parent_control.get", (p, c) -> out(parentControl(p)));
        mesh.put("mesh.device.parent_control.update", act((p, c) -> parentControl(p).add("mode", p.get("mode"))));
        mesh.put("mesh.device.parent_control.add", act((p, c) -> {
            JsonArray hosts = Store.arr(parentControl(p), str(p, "mode"));
            for (JsonElement host : p.getAsJsonArray("hosts")) if (!hosts.contains(host)) hosts.add(host);
        }));
        mesh.put("mesh.device.parent_control.delete", act((p, c) -> {
            JsonArray hosts = Store.arr(parentControl(p), str(p, "mode"));
            for (JsonElement host : p.getAsJsonArray("hosts")) while (hosts.remove(host)) { }
        }));
        mesh.put("mesh.device.speed_limit.update",
                act((p, c) -> device(str(p, "mac")).add("speed_limit", p.get("speed_limit").deepCopy())));
        mesh.put("mesh.device.time_limit.get", (p, c) -> out(timeLimits(p)));
        mesh.put("mesh.device.time_limit.add",
                act((p, c) -> store.add(timeLimits(p), one(without(p, "mesh_id", "mac")), "id")));
        mesh.put("mesh.device.time_limit.update",
                act((p, c) -> Store.set(timeLimits(p), without(p, "mesh_id", "mac"), "id")));
        mesh.put("mesh.device.time_limit.delete",
                act((p, c) -> Store.delete(timeLimits(p), p.get("ids"), "id")));

        // WAN, LAN and the advanced settings
        mesh.put("mesh.info.wan.net.get", get("wan"));
        mesh.put("mesh.config.wan.net.update", update("wan"));
        mesh.put("mesh.info.wan.net.ipv6.get", get("wan6"));
        mesh.put("mesh.config.wan.net.ipv6.update", update("wan6"));
        mesh.put("mesh.info.wan.stats.get", get("wan_stats"));
        mesh.put("mesh.info.wan.mac.get", get("wan_mac"));
        mesh.put("mesh.config.wan.mac.update", act((p, c) -> store.sec("wan_mac").add("current", p.get("mac"))));
        mesh.put("mesh.info.lan.net.get", get("lan"));
        mesh.put("mesh.config.lan.net.update", update("lan"));
        mesh.put("mesh.info.timezone.get", get("timezone"));
        mesh.put("mesh.config.timezone.update", update("timezone"));
        mesh.put("mesh.config.admin.update",
                act((p, c) -> store.sec("router").add("admin_password", p.get("password"))));
        mesh.put("mesh.dmz.get", get("dmz"));
        mesh.put("mesh.dmz.update", update("dmz"));
        mesh.put("mesh.ddns.get", get("ddns"));
        mesh.put("mesh.ddns.update", update("ddns"));
        mesh.put("mesh.upnp.enabled.get", get("upnp"));
        mesh.put("mesh.upnp.enabled.update", act((p, c) -> store.sec("upnp").add("status", p.get("enabled"))));
        mesh.put("mesh.rsvdip.get", items("rsvdip"));
        mesh.put("mesh.rsvdip.add", add("rsvdip", "id", null));
        mesh.put("mesh.rsvdip.update", set("rsvdip", "id"));
        mesh.put("mesh.rsvdip.delete", delete("rsvdip", "id", "rsvdip_ids"));
        mesh.put("mesh.portfw.get", items("portfw"));
        mesh.put("mesh.portfw.add", add("portfw", "id", null));
        mesh.put("mesh.portfw.update", set("portfw", "id"));
        mesh.put("mesh.portfw.delete", delete("portfw", "id", "portfw_ids"));
        mesh.put("mesh.vpn.get", items("vpn"));
        mesh.put("mesh.vpn.add", add("vpn", "id", null));
        mesh.put("mesh.vpn.update", set("vpn", "id"));
        mesh.put("mesh.vpn.delete", act((p, c) -> {
            JsonObject vpn = store.sec("vpn");
            if (strings(p.get("vpn_ids")).contains(str(vpn, "default_vpn"))) {
                vpn.addProperty("enabled", false);
                vpn.addProperty("default_vpn", "");
            }
            Store.delete(store.list("vpn"), p.get("vpn_ids"), "id");
        }));
        mesh.put("mesh.vpn.config.update", act((p, c) -> {
            JsonObject vpn = store.sec("vpn");
            vpn.addProperty("default_vpn", str(p, "vpn_id"));
            vpn.addProperty("enabled", "connect".equals(str(p, "status")));
        }));
        mesh.put("mesh.vpn.info.get", (p, c) -> {
            JsonObject vpn = store.sec("vpn"), r = new JsonObject();
            r.addProperty("enabled", bool(vpn, "enabled"));
            r.addProperty("status", bool(vpn, "enabled") ? "connected" : "disconnected");
            r.addProperty("default_vpn", str(vpn, "default_vpn"));
            return r;
        });
    }

    private static JsonObject brief(String id, String ssid, JsonElement gateway) {
        JsonObject brief = new JsonObject();
        brief.addProperty("id", id);
        brief.addProperty("ssid", ssid);
        brief.add("gateway", out(gateway));
        return brief;
    }

    private static JsonArray upgradability(JsonArray nodes) {
        JsonArray r = new JsonArray();
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (!upgradable(n)) continue;
            JsonObject firmware = new JsonObject();
            for (String key : new String[] {"sn", "name", "model", "version"}) firmware.add(key, n.get(key));
            r.add(out(firmware));
        }
        return r;
    }

    /** A node as read, with the online clients connected to it as its "stations". */
    private JsonObject withStations(JsonObject n) {
        JsonObject r = (JsonObject) out(n);
        JsonArray stations = new JsonArray();
        for (JsonElement e : devices(ONLINE)) {
            JsonObject d = e.getAsJsonObject(), network = new JsonObject(), station = new JsonObject();
            if (!Objects.equals(str(d.getAsJsonObject("access_node"), "sn"), str(n, "sn"))) continue;
            network.addProperty("band", str(d.getAsJsonObject("online_info"), "band").toLowerCase());
            network.addProperty("type", str(d, "_type"));
            if ("guest".equals(str(d, "_type"))) network.addProperty("guest_id", str(store.list("guestwifi").get(0).getAsJsonObject(), "id"));
            for (String key : new String[] {"mac", "name", "ip"}) station.add(key, d.get(key));
            station.add("connected_network", network);
            stations.add(station);
        }
        r.add("stations", stations);
        return r;
    }

    private JsonObject gateway() {
        for (JsonElement n : store.list("nodes")) if (bool(n.getAsJsonObject(), "is_gw")) return n.getAsJsonObject();
        throw new IllegalStateException("no gateway in the state");
    }

    private JsonObject nodeBySn(String sn) {
        JsonObject n = Store.find(store.list("nodes"), "sn", sn);
        if (n == null) throw new Fail(400, NOT_FOUND, "no node " + sn);
        return n;
    }

    /** The listed node with the query's sn, or sharing one of its MACs. */
    private static JsonObject node(JsonArray list, JsonObject query) {
        for (JsonElement e : list) {
            JsonObject n = e.getAsJsonObject();
            if (Objects.equals(str(n, "sn"), str(query, "sn")) || sameMac(n.get("mac"), query.get("mac"))) return n;
        }
        return null;
    }

    private static boolean sameMac(JsonElement a, JsonElement b) {
        Set<String> macs = macs(a);
        macs.retainAll(macs(b));
        return !macs.isEmpty();
    }

    private static Set<String> macs(JsonElement mac) {
        Set<String> set = new HashSet<>();
        if (mac != null && mac.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : mac.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonPrimitive()) set.add(e.getValue().getAsString().toUpperCase());
            }
        }
        return set;
    }

    private static boolean upgradable(JsonObject n) {
        JsonObject v = n.getAsJsonObject("version");
        return str(v, "latest") != null && !str(v, "latest").equals(str(v, "current"));
    }

    private static void reboot(JsonObject n) {
        n.addProperty("status", "offline");
        n.addProperty("_busy", REBOOT_POLLS);
    }

    /** A node read advances reboots and upgrades by one step. */
    private void tick() {
        for (JsonElement e : store.list("nodes")) {
            JsonObject n = e.getAsJsonObject();
            if (!n.has("_busy")) continue;
            int left = n.get("_busy").getAsInt() - 1;
            String status = str(n, "status");
            boolean upgrading = !"offline".equals(status);
            n.addProperty("_busy", left);
            if (upgrading) n.addProperty("progress", (UPGRADE_POLLS - left) * 100 / UPGRADE_POLLS);
            if (left > 0) continue;
            if ("downloading".equals(status)) {
                n.addProperty("status", "installing");
                n.addProperty("_busy", UPGRADE_POLLS);
                continue;
            }
            if (upgrading) n.getAsJsonObject("version").add("current", n.getAsJsonObject("version").get("latest"));
            n.remove("_busy");
            n.addProperty("status", "online");
            n.addProperty("progress", 0);
        }
    }

    /** A satellite leaves the mesh and can be found by a scan again. */
    private void leave(JsonObject n) {
        store.list("nodes").remove(n);
        n.remove("mesh_id");
        n.remove("_busy");
        store.list("nearby").add(n);
    }

    /** Reset of the gateway: the box is factory-fresh and unbound; the account side (users, feedback, other meshes) stays. */
    private void factoryReset() {
        JsonObject fresh = store.seedCopy();
        for (String keep : new String[] {"users", "feedback", "apk", "meshes"}) fresh.add(keep, store.root.get(keep));
        store.root = fresh;
        store.sec("router").addProperty("initial", true);
        store.sec("router").addProperty("admin_password", "");
        store.sec("mesh").remove("owner");
        for (JsonElement n : store.list("nodes").deepCopy()) {
            if (!bool(n.getAsJsonObject(), "is_gw")) leave(nodeBySn(str(n.getAsJsonObject(), "sn")));
        }
        routerSessions.clear();
    }

    private JsonObject device(String mac) {
        JsonObject d = Store.find(store.list("devices"), "mac", mac);
        if (d == null) throw new Fail(400, NOT_FOUND, "no device " + mac);
        return d;
    }

    private JsonArray timeLimits(JsonObject p) {
        return Store.arr(device(str(p, "mac")), "time_limit");
    }

    private JsonObject parentControl(JsonObject p) {
        JsonObject d = device(str(p, "mac"));
        if (!d.has("parent_control")) Store.obj(d, "parent_control").addProperty("mode", "free");
        return d.getAsJsonObject("parent_control");
    }

    /** Devices matching any of the filters [{type:"primary"|"guest", status:["online"|"offline"]}]. */
    private JsonArray devices(JsonElement filters) {
        JsonArray r = new JsonArray();
        for (JsonElement e : store.list("devices")) if (matches(e.getAsJsonObject(), filters)) r.add(e);
        return r;
    }

    private static boolean matches(JsonObject device, JsonElement filters) {
        if (filters == null || !filters.isJsonArray() || filters.getAsJsonArray().size() == 0) return true;
        for (JsonElement f : filters.getAsJsonArray()) {
            JsonObject filter = f.getAsJsonObject();
            String type = str(filter, "type");
            if ((type == null || type.equals(str(device, "_type")))
                    && (!filter.has("status") || strings(filter.get("status")).contains(str(device, "_status")))) {
                return true;
            }
        }
        return false;
    }
}
