// Stand-in of the platform's server (not the platform's code), for tests and the example only:
// one HTTPS server on this machine's loopback, port 443, answering for every host the SDK calls
// (accounts and billing, content and event log, banners, Facebook Graph /me, OneSignal tags).
// Host names reach it through stubs/server/hosts (-Djdk.net.hosts.file); the certificate comes
// from the PKCS12 key store named by -Dstub.keystore. It keeps its state in memory and answers
// from what it is sent. See stubs/README.md for the seeded data, the OTP and the test hooks.
package stubserver;

import static stubserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The one OTP every OTP step accepts. */
    public static final String OTP = "123456";
    /** The service id the config announces; content, ranking and banners answer for it only. */
    public static final long SERVICE_ID = 1001;
    static final String SERVICES = "https://services.example";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    // productid, price, gameCurrency, promotion
    private static final Object[][] PRODUCTS = {
        {"gold.pack.20k", 20000, 200, 0}, {"gold.pack.50k", 50000, 500, 50}, {"gold.pack.100k", 100000, 1000, 150}};

    private static final class Account {
        long id;
        String username, password, mobile = "", email = "", facebookId, googleId, deviceId;
        String facebookEmail = "", googleEmail = "";
        int type;
        boolean locked, active = true;
    }

    private static final class Session {
        String token, refresh, expire;
        long userId;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static HttpsServer server;
    private static ExecutorService pool;
    private static volatile boolean down;
    private static final Set<String> downHosts = ConcurrentHashMap.newKeySet();
    private static final Set<String> garbledPaths = ConcurrentHashMap.newKeySet();

    private static final Map<Long, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> devices = new HashMap<>();
    private static final List<Map<String, String>> purchases = new ArrayList<>();
    private static final List<Map<String, String>> webPurchases = new ArrayList<>();
    private static final List<Map<String, Object>> events = new ArrayList<>();
    private static final Map<String, Map<String, String>> tags = new HashMap<>();
    private static final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, Map<String, Object>> facebookUsers = new HashMap<>();
    private static final List<Map<String, Object>> news = new ArrayList<>();
    private static long nextId, nextTransaction;

    static {
        reset();
    }

    private StubServer() {
    }

    // ---- life cycle ----

    /** Starts listening on the loopback address, port 443; does nothing when already running. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            String path = System.getProperty("stub.keystore");
            if (path == null) throw new IllegalStateException("set -Dstub.keystore to the PKCS12 key store");
            char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/", StubServer::handle);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            // Started from a daemon thread so that its dispatcher thread is a daemon too and an
            // unstopped server does not keep a test JVM alive.
            Thread starter = new Thread(s::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** While down, every request's connection is closed without an answer. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    /** Same as setDown, for one host only (e.g. "api-main.example" to make the SDK use its fallback). */
    public static void setHostDown(String host, boolean isDown) {
        if (isDown) downHosts.add(host); else downHosts.remove(host);
    }

    /** While set, a path (".aspx" dropped) answers 200 with an HTML page instead of its JSON, as a broken proxy would. */
    public static void setGarbled(String path, boolean isGarbled) {
        if (isGarbled) garbledPaths.add(path); else garbledPaths.remove(path);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server listening on 127.0.0.1:443; Ctrl-C to stop");
        Thread.currentThread().join();
    }

    // ---- test hooks ----

    /** Forgets every change and restores the seeded data; the down flags are cleared too. */
    public static synchronized void reset() {
        down = false;
        downHosts.clear();
        garbledPaths.clear();
        accounts.clear(); sessions.clear(); devices.clear(); purchases.clear(); webPurchases.clear();
        events.clear(); tags.clear(); lastParams.clear(); requests.clear(); uploads.clear();
        facebookUsers.clear(); news.clear();
        nextId = 1000001;
        nextTransaction = 900000001;
        seedAccount("player01", "pass123", "0912345678", "player01@mail.example");
        seedAccount("locked01", "pass123", "0911111111", "locked01@mail.example").locked = true;
        seedAccount("inactive01", "pass123", "", "inactive01@mail.example").active = false;
        seedAccount("buyer01", "pass123", "0987654321", "");
        addWebPurchase("buyer01", "WP1001", "50000", "card", "VND", "web_purchase_card");
        addWebPurchase("buyer01", "WP1002", "100000", "bank", "VND", "web_purchase_bank");
        long now = System.currentTimeMillis() / 1000, day = 86400;
        seedNews(1, false, "Update 1.2: new heroes", now - day, 0);
        seedNews(2, false, "Server S2 opens", now - 3 * day, 0);
        seedNews(3, false, "Maintenance notice", now - 5 * day, 0);
        seedNews(4, true, "Weekend double gold", now - 2 * day, now + 7 * day);
        seedNews(5, true, "Login gift", now - 10 * day, 0);
    }

    /** A snapshot of the account, or null: user_id, username, password, mobile, email, account_type, locked, active, ... */
    public static synchronized Map<String, Object> account(String username) {
        Account a = byName(username);
        if (a == null) return null;
        return Collections.unmodifiableMap(obj("user_id", String.valueOf(a.id), "username", a.username,
            "password", a.password, "mobile", a.mobile, "email", a.email, "account_type", a.type,
            "locked", a.locked, "active", a.active, "facebook_id", a.facebookId, "google_id", a.googleId,
            "device_id", a.deviceId));
    }

    /** In-app purchases recorded by from_inapp: the parameters sent plus user_id, username, server_transaction_id. */
    public static synchronized List<Map<String, String>> purchases() {
        return List.copyOf(purchases);
    }

    /** Bodies received by /ads/v1/log, in order (eventName, accountId, eventValue, ...). */
    public static synchronized List<Map<String, Object>> events() {
        return List.copyOf(events);
    }

    /** The OneSignal tags stored for a user id (empty when none). */
    public static synchronized Map<String, String> oneSignalTags(String userId) {
        return Map.copyOf(tags.getOrDefault(userId, Map.of()));
    }

    /** Query and body parameters of the last request to a path; ".aspx" is dropped ("/accountapiv4/server/login"). */
    public static synchronized Map<String, String> lastParams(String path) {
        return lastParams.get(path.endsWith(".aspx") ? path.substring(0, path.length() - 5) : path);
    }

    /** Every request received, as "METHOD host path". */
    public static synchronized List<String> requests() {
        return List.copyOf(requests);
    }

    /** A purchase made on the web, returned by GET /ads/v1/lpm until the SDK reports it synced. */
    public static synchronized void addWebPurchase(String username, String transactionId, String amount,
                                                   String paymentType, String currency, String eventName) {
        webPurchases.add(new LinkedHashMap<>(Map.of("user_id", String.valueOf(named(username).id),
            "transactionId", transactionId, "purchaseAmount", amount, "paymentType", paymentType,
            "currency", currency, "eventName", eventName, "synced", "false")));
    }

    /** The user's web purchases, each with "synced" "true" or "false". */
    public static synchronized List<Map<String, String>> webPurchases(String username) {
        String id = String.valueOf(named(username).id);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> w : webPurchases) if (w.get("user_id").equals(id)) out.add(Map.copyOf(w));
        return out;
    }

    public static synchronized void setLocked(String username, boolean locked) {
        named(username).locked = locked;
    }

    public static synchronized void setActive(String username, boolean active) {
        named(username).active = active;
    }

    /** Opens a session for the account bound to the device (what check_device returns); answers its access token. */
    public static synchronized String loginOnDevice(String username, String deviceId) {
        return newSession(named(username), deviceId).token;
    }

    /** Who Graph /me answers for this access token; other tokens get a user derived from the token. */
    public static synchronized void addFacebookUser(String token, String id, String name, String email) {
        facebookUsers.put(token, obj("id", id, "name", name, "email", email, "gender", "male",
            "token_for_business", "tfb_" + id));
    }

    // ---- HTTP plumbing ----

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        if (down || downHosts.contains(host)) {
            ex.close();
            return;
        }
        Reply reply;
        try {
            Map<String, Object> json = new LinkedHashMap<>();
            Map<String, String> p = params(ex, json);
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String key = path.endsWith(".aspx") ? path.substring(0, path.length() - 5) : path;
            synchronized (StubServer.class) {
                requests.add(method + " " + host + " " + path);
                if (!key.equals("/")) lastParams.put(key, Collections.unmodifiableMap(p));
                reply = garbledPaths.contains(key) ? html(host, "<p>Bad gateway</p>") : route(host, method, key, p, json, ex);
            }
        } catch (IllegalArgumentException e) {
            reply = json(400, obj("status", false, "error_code", -400, "message", "bad request: " + e.getMessage()));
        } catch (Exception e) {
            reply = json(500, obj("status", false, "error_code", -500, "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Query-string parameters plus a form or JSON body; JSON values other than strings are kept as JSON text. */
    private static Map<String, String> params(HttpExchange ex, Map<String, Object> json) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (body.startsWith("{") || (type.contains("json") && !body.isEmpty())) {
            Object v = Json.parse(body);
            if (!(v instanceof Map)) throw new IllegalArgumentException("JSON body is not an object");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                json.put((String) e.getKey(), e.getValue());
                if (e.getValue() != null) {
                    p.put((String) e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : Json.write(e.getValue()));
                }
            }
        } else {
            form(body, p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
            + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply route(String host, String method, String path, Map<String, String> p,
                               Map<String, Object> json, HttpExchange ex) {
        if (path.equals("/")) return html(host, "<p>stand-in server</p>");
        Object answer = null;
        switch (host) {
            case "api-main.example":
            case "sandbox.api-main.example":
            case "api-fallback.example":
                answer = api(path, p, ex);
                break;
            case "services.example":
                if (path.startsWith("/img/")) return image(path.substring(5));
                if (path.startsWith("/page/")) return html(path.substring(6), "<p>Page " + path.substring(6)
                    + " of the stand-in server.</p><p><a href=\"" + SERVICES + "/page/home\">Home</a></p>");
                answer = services(method, path, p, json);
                break;
            case "ads-content.example":
                if (path.equals("/api/dynamic-advertising/contents")) answer = banners(p);
                break;
            case "graph.facebook.com":
                if (path.matches("(/v\\d+\\.\\d+)?/me")) return graphMe(p);
                return json(404, obj("error", obj("message", "Unknown path " + path, "type", "GraphMethodException", "code", 100)));
            case "onesignal.com":
                Matcher m = Pattern.compile("/api/v1/apps/([^/]+)/users/([^/]+)").matcher(path);
                if (m.matches() && method.equals("PUT") && json.get("tags") instanceof Map) {
                    Map<String, String> t = tags.computeIfAbsent(m.group(2), k -> new LinkedHashMap<>());
                    ((Map<?, ?>) json.get("tags")).forEach((k, v) -> t.put((String) k, String.valueOf(v)));
                    return json(200, obj("success", true));
                }
                return json(404, obj("errors", List.of("Not found")));
            default:
        }
        if (answer == null) return json(404, obj("status", false, "error_code", -404, "message", "Unknown path " + path));
        return json(200, answer);
    }

    // ---- account and billing API ----

    private static Object api(String path, Map<String, String> p, HttpExchange ex) {
        String device = p.get("device_id");
        Account a;
        switch (path) {
            case "/appconfig/default":
                return config(ex.getRemoteAddress().getAddress().getHostAddress());
            case "/accountapiv4/server/check_device":
                Session s = sessions.get(devices.get(device));
                a = s == null ? null : accounts.get(s.userId);
                if (a == null) return err(-1, "No session on this device");
                if (a.locked) return err(-48, "Account " + a.username + " is locked");
                return sessionReply(a, s, 0);
            case "/accountapiv4/server/login":
                a = byName(p.get("username"));
                if (a == null || a.password == null || !a.password.equals(p.get("password"))) {
                    return err(-53, "Wrong user name or password");
                }
                return login(a, device, 0);
            case "/accountapiv4/server/fast_login":
                if (empty(device)) return err(-1, "device_id is required");
                a = find(x -> x.type == 1 && device.equals(x.deviceId));
                if (a != null) return login(a, device, 0);
                a = create("_fastlogin_", null, 1);
                a.username += a.id;
                a.deviceId = device;
                return login(a, device, 1);
            case "/accountapiv4/server/oauth_facebook":
                String fb = p.get("facebookId");
                if (empty(fb)) return err(-1, "facebookId is required");
                a = find(x -> fb.equals(x.facebookId));
                if (a != null) return login(a, device, 0);
                a = create("_fb" + fb, null, 0);
                a.facebookId = fb;
                a.email = a.facebookEmail = p.getOrDefault("email", "");
                return login(a, device, 1);
            case "/accountapiv4/server/create_info_google":
                String gg = p.get("googleId");
                if (empty(gg)) return err(-1, "googleId is required");
                a = find(x -> gg.equals(x.googleId));
                if (a != null) return login(a, device, 0);
                a = create("_gg" + gg, null, 0);
                a.googleId = gg;
                a.email = a.googleEmail = p.getOrDefault("googleEmail", "");
                return login(a, device, 1);
            case "/accountapiv4/server/register":
                if (empty(p.get("username")) || empty(p.get("password"))) return err(-1, "User name and password are required");
                if (byName(p.get("username")) != null) return taken(p.get("username"));
                return login(create(p.get("username"), p.get("password"), 0), device, 1);
            case "/accountapiv4/server/register_mobile":
                String mobile = p.get("mobile");
                if (empty(mobile) || empty(p.get("password"))) return err(-1, "Mobile and password are required");
                if (find(x -> x.active && mobile.equals(x.mobile)) != null) return err(-700, "This mobile number is already registered");
                a = find(x -> !x.active && mobile.equals(x.mobile));
                if (a == null) {
                    if (byName(mobile) != null) return taken(mobile);
                    a = create(mobile, null, 0);
                    a.mobile = mobile;
                    a.active = false;
                }
                a.password = p.get("password");
                return err(-701, "Mobile number not active: enter the OTP sent to " + maskMobile(mobile));
            case "/accountapiv4/server/register_mobile_active":
                String m = p.get("mobile");
                a = find(x -> !x.active && (x.mobile.equals(m) || x.username.equalsIgnoreCase(m))); // login -49 sends the user name
                if (a == null) return err(-1, "No registration is waiting for this mobile number");
                if (!OTP.equals(p.get("otp"))) return err(-1, "Wrong OTP");
                if (!empty(p.get("password"))) a.password = p.get("password");
                a.active = true;
                return login(a, device, 1);
            case "/accountapiv4/server/logout":
                long leaving = parseId(p.get("user_id"));
                a = accounts.get(leaving);
                // A deleted account (an id handed out before) has no session left to end.
                if (a == null && leaving >= 1000001 && leaving < nextId) return obj("_code", "1", "message", "Logged out");
                if (a == null) return obj("_code", "0", "message", "Unknown user");
                String token = devices.get(device);
                if (token != null && sessions.get(token).userId == a.id) {
                    devices.remove(device);
                    sessions.remove(token);
                }
                return obj("_code", "1", "message", "Logged out");
            case "/accountapiv4/server/get_user_info":
                a = user(p);
                return a == null ? err(-2, "Session expired") : info(a);
            case "/accountapiv4/server/get_user_info_by_name":
                a = byName(p.get("username"));
                return a == null ? err(-1, "Account does not exist") : info(a);
            case "/accountapiv4/server/update_profile":
                a = accounts.get(parseId(p.get("user_id")));
                if (a == null) return err(-1, "Account does not exist");
                String name = p.get("username"), password = p.get("password");
                if (a.type == 1 && (empty(name) || empty(password))) return err(-1, "User name and password are required");
                if (!empty(name) && !name.equalsIgnoreCase(a.username) && byName(name) != null) return taken(name);
                if (!empty(name)) a.username = name;
                if (!empty(password)) a.password = password;
                if (!empty(p.get("email"))) a.email = p.get("email");
                a.type = 0;
                return login(a, device, 0);
            case "/accountapiv4/server/forgot_by_mobile":
                a = byName(p.get("username"));
                if (a == null) return err(-1, "Account does not exist");
                Map<String, Object> wrong = checkMobile(a, p, !"1".equals(p.get("step")));
                if (wrong != null) return wrong;
                switch (String.valueOf(p.get("step"))) {
                    case "1": return ok("An OTP was sent to " + maskMobile(a.mobile));
                    case "2": return ok("OTP accepted");
                    case "3":
                        if (empty(p.get("new_password"))) return err(-1, "New password is required");
                        a.password = p.get("new_password");
                        return ok("Your password has been changed");
                    default: return err(-1, "Unknown step");
                }
            case "/accountapiv4/server/forgot_by_email":
                a = byName(p.get("username"));
                if (a == null) return err(-1, "Account does not exist");
                if (a.email.isEmpty()) return err(-1, "This account has no email");
                return ok("A link to reset your password was sent to " + maskEmail(a.email));
            case "/accountapiv4/server/delete":
            case "/accountapiv4/server/delete_by_email":
            case "/accountapiv4/server/delete_by_mobile":
                a = user(p);
                if (a == null) return err(-2, "Session expired");
                if (path.endsWith("by_email") && a.email.isEmpty()) return err(-1, "This account has no email");
                if (path.endsWith("by_mobile")) {
                    Map<String, Object> bad = checkMobile(a, p, true);
                    if (bad != null) return bad;
                }
                long gone = a.id;
                accounts.remove(gone);
                sessions.values().removeIf(x -> x.userId == gone);
                devices.values().removeIf(t -> !sessions.containsKey(t));
                return ok("Account " + a.username + " was deleted");
            case "/accountapiv4/server/upload_image":
                a = user(p);
                if (a == null) return err(-2, "Session expired");
                byte[] image = Base64.getDecoder().decode(String.valueOf(p.get("ibase64")));
                String file = "upload/" + a.id + "-" + (uploads.size() + 1) + ".jpg";
                uploads.put(file, image);
                return obj("status", true, "error_code", 0, "message", SERVICES + "/img/" + file);
            case "/billingapi/server/get_inapp_product":
                if (user(p) == null) return err(-2, "Session expired");
                List<Object> products = new ArrayList<>();
                for (Object[] x : PRODUCTS) {
                    products.add(obj("productid", x[0], "price", String.valueOf(x[1]), "gameCurrency", x[2], "promotion", x[3]));
                }
                return obj("status", true, "error_code", 0, "message", "", "data", products);
            case "/billingapiv4/server/from_inapp":
                a = user(p);
                if (a == null) return err(-2, "Session expired");
                String transaction = p.get("transaction_id");
                if (empty(transaction)) return err(-1, "transaction_id is required");
                for (Map<String, String> x : purchases) {
                    if (transaction.equals(x.get("transaction_id"))) return err(-1, "Transaction already recorded");
                }
                int amount = (int) Double.parseDouble(String.valueOf(p.get("amount")));
                long id = nextTransaction++;
                Map<String, String> record = new LinkedHashMap<>(p);
                record.put("user_id", String.valueOf(a.id));
                record.put("username", a.username);
                record.put("server_transaction_id", String.valueOf(id));
                purchases.add(Collections.unmodifiableMap(record));
                return obj("status", true, "error_code", 0, "message", "", "data", obj("amount", amount,
                    "time", LocalDateTime.now().format(TIME), "type", "google_play", "transaction_id", id, "currency", "VND"));
            default:
                return null;
        }
    }

    private static Map<String, Object> config(String clientIp) {
        List<Object> amounts = new ArrayList<>();
        for (Object[] x : PRODUCTS) amounts.add(obj("amount", x[1], "gameCurrency", x[2], "promotion", x[3]));
        return obj("status", true, "error_code", 0, "message", "", "data", obj(
            "showLog", false,
            "serviceId", SERVICE_ID,
            "ip_client", clientIp,
            "loginMethods", List.of("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"),
            "gameCurrency", obj("data", "Gold", "type", "gold"),
            "term_info", obj("privacy_url_vi", SERVICES + "/page/privacy_vi", "privacy_url_en", SERVICES + "/page/privacy_en",
                "tos_url_vi", SERVICES + "/page/tos_vi", "tos_url_en", SERVICES + "/page/tos_en"),
            "paymentMethods", List.of(obj("method", "google_play", "notice", "Pay with Google Play",
                "options", List.of(obj("currency", "VND", "amounts", amounts))))));
    }

    private static Map<String, Object> login(Account a, String device, int firstLogin) {
        if (a.locked) return err(-48, "Account " + a.username + " is locked");
        if (!a.active) return err(-49, "Account " + a.username + " is not active");
        return sessionReply(a, newSession(a, device), firstLogin);
    }

    private static Session newSession(Account a, String device) {
        Session s = new Session();
        s.token = token();
        s.refresh = token();
        s.expire = LocalDateTime.now().plusDays(30).format(TIME);
        s.userId = a.id;
        sessions.put(s.token, s);
        if (!empty(device)) devices.put(device, s.token);
        return s;
    }

    private static Map<String, Object> sessionReply(Account a, Session s, int firstLogin) {
        return obj("status", true, "error_code", 0, "message", "", "first_login", firstLogin, "data", obj(
            "access_token", s.token, "refresh_token", s.refresh, "expire_date", s.expire,
            "user_id", String.valueOf(a.id), "username", a.username, "account_type", a.type, "email", a.email));
    }

    private static Map<String, Object> info(Account a) {
        return obj("status", true, "error_code", 0, "message", "", "data", obj("user_id", String.valueOf(a.id),
            "username", a.username, "mobile", maskMobile(a.mobile), "email", maskEmail(a.email),
            "facebook_email", a.facebookEmail, "google_email", a.googleEmail, "has_password", !empty(a.password)));
    }

    /** -30 with three free names built from the taken one. */
    private static Map<String, Object> taken(String name) {
        List<Object> free = new ArrayList<>();
        for (int n = 1; free.size() < 3; n++) if (byName(name + n) == null) free.add(obj("UserName", name + n));
        Map<String, Object> e = err(-30, "User name " + name + " is already taken");
        e.put("data", free);
        return e;
    }

    /** Null when hidemobile is the end of the account's mobile (and, if asked, the OTP is right). */
    private static Map<String, Object> checkMobile(Account a, Map<String, String> p, boolean otp) {
        String digits = p.get("hidemobile");
        if (a.mobile.isEmpty()) return err(-1, "This account has no mobile number");
        if (empty(digits) || digits.length() < 3 || !a.mobile.endsWith(digits)) {
            return err(-1, "The digits do not match the account's mobile number");
        }
        return otp && !OTP.equals(p.get("otp")) ? err(-1, "Wrong OTP") : null;
    }

    // ---- services.example and ads-content.example ----

    private static Object services(String method, String path, Map<String, String> p, Map<String, Object> json) {
        boolean service = String.valueOf(SERVICE_ID).equals(p.get("serviceId"));
        switch (path) {
            case "/ads/v1/lpm": {
                Account a = user(p);
                if (a == null) return obj("code", -2, "message", "Session expired");
                List<Map<String, String>> open = new ArrayList<>();
                for (Map<String, String> w : webPurchases) {
                    if (w.get("user_id").equals(String.valueOf(a.id)) && w.get("synced").equals("false")) open.add(w);
                }
                if (method.equals("GET")) {
                    List<Object> data = new ArrayList<>();
                    for (Map<String, String> w : open) {
                        data.add(obj("transactionId", w.get("transactionId"), "purchaseAmount", w.get("purchaseAmount"),
                            "paymentType", w.get("paymentType"), "currency", w.get("currency"), "eventName", w.get("eventName")));
                    }
                    return obj("code", 0, "message", "", "data", data);
                }
                String last = p.getOrDefault("lastTransactionId", p.get("transaction_id"));
                int upTo = -1;
                for (int i = 0; i < open.size(); i++) if (open.get(i).get("transactionId").equals(last)) upTo = i;
                if (upTo < 0) return obj("code", -1, "message", "Unknown transaction " + last);
                for (int i = 0; i <= upTo; i++) open.get(i).put("synced", "true");
                return obj("code", 0, "message", "Saved", "data", upTo + 1);
            }
            case "/ads/v1/log":
                events.add(Collections.unmodifiableMap(new LinkedHashMap<>(json.isEmpty() ? p : json)));
                return obj("code", 0, "message", "Logged", "data", String.valueOf(events.size()));
            case "/spa/button/appinfo":
                if (!service) return obj("code", -1, "message", "Unknown service");
                return obj("code", 0, "message", "", "data", obj("sdkStatus", true,
                    "sdkReviewUrl", SERVICES + "/page/review", "butonAdroid", true,
                    "websiteUrl", SERVICES + "/page/website", "fanpageUrl", SERVICES + "/page/fanpage",
                    "groupUrl", SERVICES + "/page/group", "messagerUrl", SERVICES + "/page/messenger",
                    "mobile", "19001234", "hasRanking", true, "rankGroup", true, "rankPower", true, "rankLevel", true));
            case "/spa/content/news": {
                List<Object> data = new ArrayList<>();
                int size = (int) parseId(p.getOrDefault("pagesize", "15")), page = (int) parseId(p.getOrDefault("pageindex", "1"));
                for (int i = (page - 1) * size; service && i < Math.min(news.size(), page * size); i++) {
                    Map<String, Object> n = news.get(i);
                    data.add(obj("isEvent", n.get("isEvent"), "id", n.get("id"), "title", n.get("title"),
                        "publishDate", n.get("publishDate"), "imageUrl", n.get("imageUrl"),
                        "publishDateInt", n.get("publishDateInt"), "eventEndTimeInt", n.get("eventEndTimeInt")));
                }
                return obj("code", 0, "message", "", "data", data);
            }
            case "/spa/content/newsdetail":
                for (Map<String, Object> n : news) {
                    if (String.valueOf(n.get("id")).equals(p.get("id"))) {
                        return obj("code", 0, "message", "", "data", obj("detail", n.get("detail"), "title", n.get("title"),
                            "publishDateInt", n.get("publishDateInt"), "isEvent", n.get("isEvent"),
                            "eventEndTimeInt", n.get("eventEndTimeInt")));
                    }
                }
                return obj("code", -1, "message", "News " + p.get("id") + " not found");
            case "/spa/ranking/servers":
                return obj("code", 0, "message", "", "data", !service ? List.of() : List.of(
                    obj("serverId", 1, "serverName", serverName(1)), obj("serverId", 2, "serverName", serverName(2))));
            case "/spa/ranking/role":
            case "/spa/ranking/group": {
                boolean role = path.endsWith("role");
                long serverId = parseId(p.getOrDefault("serverId", "0"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int i = 1; service && i <= (role ? 14 : 6); i++) {
                    int server = i % 2 + 1;
                    if (serverId != 0 && serverId != server) continue;
                    long power = 1_000_000L + (i * 7919L % 97) * 25_000L;
                    int level = 20 + i * 13 % 60;
                    rows.add(role ? obj("serverName", serverName(server), "roleName", "Hero" + i, "power", power, "level", level, "vip", i % 10)
                        : obj("serverName", serverName(server), "name", "Guild" + i, "power", power * 10, "level", level / 4 + 1, "ceo", "Hero" + i));
                }
                String by = role && "2".equals(p.get("type")) ? "level" : "power";
                rows.sort(Comparator.comparingLong((Map<String, Object> r) -> ((Number) r.get(by)).longValue()).reversed());
                List<Object> data = new ArrayList<>();
                // The role list shows "position" as is, the guild list shows position + 1.
                for (int i = 0; i < rows.size(); i++) data.add(withPosition(rows.get(i), role ? i + 1 : i));
                return obj("code", 0, "message", "", "data", data);
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> withPosition(Map<String, Object> row, int position) {
        Map<String, Object> m = obj("position", position);
        m.putAll(row);
        return m;
    }

    private static String serverName(int id) {
        return "S" + id + " - " + (id == 1 ? "Phoenix" : "Dragon");
    }

    private static Object banners(Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        if (String.valueOf(SERVICE_ID).equals(p.get("service_id"))) {
            data.add(banner("popup", 1, "Weekend double gold", "4", 1, "web-view"));
            data.add(banner("popup", 2, "Login gift", SERVICES + "/page/login-gift", 2, "web-view"));
            data.add(banner("trigger-banner", 3, "Shop sale", SERVICES + "/page/shop-sale", 1, "web-view"));
            data.add(banner("button-in-game", 4, "Update 1.2", "1", 1, "web-view"));
            data.add(banner("button-in-game", 5, "Community", SERVICES + "/page/community", 2, "browser"));
        }
        return obj("code", 0, "message", "", "data", data);
    }

    private static Map<String, Object> banner(String type, int id, String title, String destination, int sort, String open) {
        // The trigger banner's image has no scheme ("//host/…") and banner 5's is plain http, as the pager adapter expects to mend.
        String image = (type.equals("trigger-banner") ? "//services.example" : id == 5 ? "http://services.example" : SERVICES) + "/img/banner" + id + ".png";
        return obj("type", type, "id", id, "title", title, "image_url", image, "destination_url", destination,
            "sort", sort, "url_open_type", open);
    }

    private static Reply graphMe(Map<String, String> p) {
        String token = p.get("access_token");
        if (empty(token)) {
            return json(400, obj("error", obj("message", "An active access token must be used", "type", "OAuthException", "code", 2500)));
        }
        Map<String, Object> user = facebookUsers.get(token);
        // An access token that was never registered still gets a user here, with an id made from
        // the token's hash code. The Graph API instead answers a token it does not recognise with
        // an OAuthException error.
        if (user == null) {
            String id = String.valueOf(100000000000L + (token.hashCode() & 0x7fffffffL));
            user = obj("id", id, "name", "Facebook User " + id.substring(id.length() - 4), "email", "fb" + id + "@facebook.example",
                "gender", "male", "token_for_business", "tfb_" + id);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : p.getOrDefault("fields", "id,name").split(",")) {
            if (user.containsKey(field.trim())) out.put(field.trim(), user.get(field.trim()));
        }
        return json(200, out);
    }

    /** An uploaded image, or a small PNG of one colour derived from the name. */
    private static Reply image(String name) {
        if (uploads.containsKey(name)) return new Reply(200, "image/jpeg", uploads.get(name));
        if (!name.endsWith(".png")) return json(404, obj("code", -1, "message", "No image " + name));
        int size = 48, rgb = name.hashCode() & 0xffffff;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- state helpers ----

    private static Account seedAccount(String name, String password, String mobile, String email) {
        Account a = create(name, password, 0);
        a.mobile = mobile;
        a.email = email;
        return a;
    }

    private static void seedNews(int id, boolean event, String title, long published, long ends) {
        String page = id == 2 ? "http://forum.example/server-s2" : SERVICES + "/page/news-" + id; // news 2: a plain http page
        String detail = "<p>" + title + ".</p><p><a href=\"" + page + "\">Read more</a></p>"
            + "<p><img src=\"" + SERVICES + "/img/news" + id + ".png\"/></p>";
        news.add(obj("isEvent", event, "id", id, "title", title,
            "publishDate", LocalDateTime.ofEpochSecond(published, 0, java.time.ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
            "imageUrl", SERVICES + "/img/news" + id + ".png", "publishDateInt", published, "eventEndTimeInt", ends, "detail", detail));
    }

    private static Account create(String name, String password, int type) {
        Account a = new Account();
        a.id = nextId++;
        a.username = name;
        a.password = password;
        a.type = type;
        accounts.put(a.id, a);
        return a;
    }

    private static Account find(java.util.function.Predicate<Account> test) {
        for (Account a : accounts.values()) if (test.test(a)) return a;
        return null;
    }

    private static Account named(String name) {
        Account a = byName(name);
        if (a == null) throw new IllegalArgumentException("no account " + name);
        return a;
    }

    private static Account byName(String name) {
        return name == null ? null : find(a -> a.username.equalsIgnoreCase(name));
    }

    private static Account user(Map<String, String> p) {
        Session s = sessions.get(String.valueOf(p.get("access_token")));
        return s == null ? null : accounts.get(s.userId);
    }

    private static Map<String, Object> ok(String message) {
        return obj("status", true, "error_code", 0, "message", message);
    }

    private static Map<String, Object> err(int code, String message) {
        return obj("status", false, "error_code", code, "message", message);
    }

    private static String maskMobile(String m) {
        return m.length() <= 3 ? m : "*".repeat(m.length() - 3) + m.substring(m.length() - 3);
    }

    private static String maskEmail(String e) {
        int at = e.indexOf('@');
        return at < 1 ? e : e.charAt(0) + "***" + e.substring(at);
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
