/*
 * In-memory stand-in for the app's backend (the /api/v3 JSON API on all its host names) and for
 * its upload host (/upload and /files/...). It listens on 127.0.0.1:80 (http) and 127.0.0.1:443
 * (https) and answers by path and method whatever host was asked; the host names are mapped to
 * 127.0.0.1 by stubs/hosts. State starts from the seed JSON and every answer is computed from it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is parsed outside the lock. Query parameters are read first and then a POST body,
 * into one map, so a body field overwrites a query field of the same name. Routing and every
 * handler then run while holding db's lock, so requests are served one at a time and change the
 * JSON loaded from the seed in place; nothing is written back to the seed file. Files, upload,
 * client version and sign-in are matched before the table of signed-in calls, so they need no
 * token.
 */
public class StubServer {
    public static final String FILES_URL = "http://upload.vendor.example/files/";

    /** The whole state; handlers synchronize on it. */
    public final JSONObject db;
    /** Bad requests answered with a JSON body {"error": message}, as a server may, not plain text. */
    public volatile boolean jsonErrors;
    /** Uploaded bytes by file name; seeded files are read from filesDir on demand. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final File filesDir;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    /** A reply: HTTP status plus JSON (object or array) or raw bytes. */
    private static class Reply {
        final int status; final Object json; final byte[] bytes; final String type;
        Reply(int status, Object json) { this(status, json, null, null); }
        Reply(int status, Object json, byte[] bytes, String type) {
            this.status = status; this.json = json; this.bytes = bytes; this.type = type;
        }
    }

    /** A bad request, answered with its status and its message (plain text unless jsonErrors). */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** An /api call that needs a signed-in user. */
    private interface Api { Object call(JSONObject me, Map<String, String> p) throws JSONException; }
    private final Map<String, Api> apis = new HashMap<>();

    private StubServer(JSONObject db, File filesDir) {
        this.db = db;
        this.filesDir = filesDir;
        apis.put("GET /api/v3/shippings.json", (me, p) -> shippings(me));
        apis.put("POST /api/v3/shippings.json", (me, p) -> saveShipping(me, p, null));
        apis.put("POST /api/v3/shippings/update.json", (me, p) -> saveShipping(me, p, myShipping(me, p)));
        apis.put("POST /api/v3/shippings/destroy.json", this::destroyShipping);
        apis.put("GET /api/v3/friends.json", (me, p) -> friends(me));
        apis.put("POST /api/v3/friends.json", this::requestFriend);
        apis.put("GET /api/v3/friend_requests.json", (me, p) -> friendRequests(me));
        apis.put("POST /api/v3/friends/accept.json", this::accept);
        apis.put("POST /api/v3/friends/mark_nickname_alias.json", this::markAlias);
        apis.put("POST /api/v3/users/update_nickname.json", this::updateNickname);
        apis.put("POST /api/v3/users/update_settings.json", this::updateSettings);
        apis.put("POST /api/v3/users/update_avatar.json", this::updateAvatar);
        apis.put("GET /api/v3/shopping_shows.json", (me, p) -> shows(p));
        apis.put("GET /api/v3/shopping_shows/messages.json", (me, p) -> messages(p));
        apis.put("POST /api/v3/assets/upload_token.json", this::uploadToken);
    }

    public static StubServer start() throws Exception {
        File seed = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
        JSONObject db = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        StubServer s = new StubServer(db, new File(seed.getAbsoluteFile().getParentFile(), "files"));
        char[] pass = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        s.http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        try {
            s.https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        } catch (Exception e) {
            s.http.stop(0);
            throw e;
        }
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.pool = Executors.newFixedThreadPool(8);
        for (HttpServer srv : new HttpServer[] {s.http, s.https}) {
            srv.createContext("/", s::handle);
            srv.setExecutor(s.pool);
            srv.start();
        }
        return s;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> uploads = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            if (method.equals("POST")) parseBody(ex, p, uploads);
            synchronized (db) {
                r = route(method, path, p, uploads, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail f) {
            // Only a Fail honours jsonErrors. Any other exception, including a JSONException from
            // a seed row that lacks a field, becomes a plain-text 500 with the exception's text.
            r = jsonErrors ? new Reply(f.status, err(f.getMessage())) : text(f.status, f.getMessage());
        } catch (Exception e) {
            r = text(500, String.valueOf(e));
        }
        try {
            byte[] body = r.bytes != null ? r.bytes : r.json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type != null ? r.type : "application/json; charset=utf-8");
            // For HttpExchange, -1 means no body at all. A JSON reply always serialises to at
            // least "{}" or "[]", so only an empty text or an empty file takes this branch.
            ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private Reply route(String m, String path, Map<String, String> p, Map<String, byte[]> up, String auth) throws JSONException {
        if (m.equals("GET") && path.startsWith("/files/")) return file(path.substring(7));
        if (m.equals("POST") && path.equals("/upload")) return upload(p, up);
        if (m.equals("GET") && path.equals("/api/v3/client_versions/current.json")) return clientVersion(p);
        if (m.equals("POST") && path.equals("/api/v3/users/sign_in.json")) return signIn(p);
        Api api = apis.get(m + " " + path);
        if (api == null) return text(404, "not found: " + m + " " + path);
        // Unlike HTTP Basic authentication, whose credentials are Base64 of user:password, the
        // text after "Basic " is compared verbatim with a user's token field. It is the token that
        // sign-in returns.
        JSONObject me = auth != null && auth.startsWith("Basic ") ? find("users", "token", auth.substring(6).trim()) : null;
        if (me == null) throw new Fail(401, "未登录");
        return ok(api.call(me, p));
    }

    // ---- users ----

    private Reply clientVersion(Map<String, String> p) throws JSONException {
        JSONObject cv = db.getJSONObject("client_version");
        int n = toInt(p.getOrDefault("client_version", "0"), "client_version");
        return ok(new JSONObject().put("force_update", n < cv.getInt("minimum"))
            .put("latest", String.valueOf(cv.get("latest"))).put("download_url", cv.getString("download_url")));
    }

    private Reply signIn(Map<String, String> p) throws JSONException {
        JSONObject u = find("users", "mobile", p.getOrDefault("mobile", ""));
        if (u == null || !u.optString("password").equals(p.get("password")))
            return text(401, "手机号或密码错误");
        return ok(userJson(u).put("token", u.getString("token")));
    }

    private JSONObject userJson(JSONObject u) throws JSONException {
        return publicUser(u).put("mobile", u.optString("mobile")).put("email", u.optString("email"));
    }

    private JSONObject publicUser(JSONObject u) throws JSONException {
        return new JSONObject().put("global_id", u.getString("global_id")).put("country_code", u.optString("country_code"))
            .put("nickname", u.optString("nickname")).put("avatar_url", u.optString("avatar_url"))
            .put("seller", u.optBoolean("seller")).put("is_official_validate", u.optBoolean("is_official_validate"));
    }

    private JSONObject updateNickname(JSONObject me, Map<String, String> p) throws JSONException {
        me.put("nickname", need(p, "nickname"));
        return userJson(me);
    }

    private JSONObject updateSettings(JSONObject me, Map<String, String> p) throws JSONException {
        String v = need(p, "auto_accept_friend_request");
        boolean auto = v.equals("1") || v.equalsIgnoreCase("true");
        if (!me.has("settings")) me.put("settings", new JSONObject());
        me.getJSONObject("settings").put("auto_accept_friend_request", auto);
        return new JSONObject().put("auto_accept_friend_request", auto).put("friend_request_need_verfify", !auto);
    }

    private JSONObject updateAvatar(JSONObject me, Map<String, String> p) throws JSONException {
        me.put("avatar_url", asset(need(p, "avatar")).getString("url"));
        return userJson(me);
    }

    // ---- shippings ----

    private JSONArray shippings(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : where("shippings", "user", me.getString("global_id"))) out.put(shippingJson(s));
        return out;
    }

    private JSONObject shippingJson(JSONObject s) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "name", "mobile", "default", "state", "city", "region", "address", "id_card_no"})
            o.put(k, s.get(k));
        return o.put("zip_code", s.optString("zip_code", ""))
            .put("id_card_front_url", asset(s.get("id_card_front").toString()).getString("url"))
            .put("id_card_back_url", asset(s.get("id_card_back").toString()).getString("url"));
    }

    private JSONObject myShipping(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject s = find("shippings", "id", need(p, "shipping_id"));
        if (s == null || !s.getString("user").equals(me.getString("global_id"))) throw new Fail(404, "收货地址不存在");
        return s;
    }

    private JSONObject saveShipping(JSONObject me, Map<String, String> p, JSONObject s) throws JSONException {
        String[] keys = {"name", "mobile", "state", "city", "region", "address", "id_card_no"};
        for (String k : keys) need(p, k);
        JSONObject front = asset(need(p, "id_card_front")), back = asset(need(p, "id_card_back"));
        if (s == null) {
            s = new JSONObject().put("id", nextId("shippings")).put("user", me.getString("global_id"));
            db.getJSONArray("shippings").put(s);
        }
        for (String k : keys) s.put(k, p.get(k));
        s.put("zip_code", p.getOrDefault("zip_code", "")).put("id_card_front", front.getInt("id"))
            .put("id_card_back", back.getInt("id"));
        boolean def = "YES".equals(p.get("default"));
        if (def) for (JSONObject o : where("shippings", "user", me.getString("global_id"))) o.put("default", false);
        s.put("default", def);
        return shippingJson(s);
    }

    private JSONObject destroyShipping(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject s = myShipping(me, p);
        JSONArray all = db.getJSONArray("shippings");
        for (int i = 0; i < all.length(); i++) if (all.get(i) == s) { all.remove(i); break; }
        return new JSONObject().put("id", s.getInt("id"));
    }

    // ---- friends ----

    private JSONObject friendship(String a, String b) throws JSONException {
        for (JSONObject f : where("friendships", "user", a)) if (f.getString("friend").equals(b)) return f;
        return null;
    }

    /** Makes a and b friends both ways (a friendship row per direction, alias null). */
    private void befriend(String a, String b) throws JSONException {
        for (String[] d : new String[][] {{a, b}, {b, a}})
            if (friendship(d[0], d[1]) == null) db.getJSONArray("friendships")
                .put(new JSONObject().put("user", d[0]).put("friend", d[1]).put("nickname_alias", JSONObject.NULL));
    }

    private JSONArray friends(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : where("friendships", "user", me.getString("global_id"))) {
            JSONObject u = find("users", "global_id", f.getString("friend"));
            Object alias = f.isNull("nickname_alias") ? JSONObject.NULL : f.get("nickname_alias");
            if (u != null) out.put(publicUser(u).put("first_letter", u.optString("first_letter"))
                .put("nickname_alias", alias).put("is_friend", true));
        }
        return out;
    }

    private JSONObject requestFriend(JSONObject me, Map<String, String> p) throws JSONException {
        String mine = me.getString("global_id");
        JSONObject t = find("users", "global_id", p.getOrDefault("target_global_id", ""));
        if (t == null) return err("用户不存在");
        String target = t.getString("global_id");
        if (target.equals(mine) || friendship(mine, target) != null) return err("已经是好友");
        JSONObject req = null;
        for (JSONObject r : where("friend_requests", "from", mine)) if (r.getString("to").equals(target)) req = r;
        if (req == null) {
            req = new JSONObject().put("id", nextId("friend_requests")).put("from", mine).put("to", target);
            db.getJSONArray("friend_requests").put(req);
        }
        JSONObject settings = t.optJSONObject("settings");
        boolean auto = settings != null && settings.optBoolean("auto_accept_friend_request");
        req.put("remark", p.getOrDefault("remark", "")).put("status", auto ? "accept" : "pending");
        if (auto) befriend(mine, target);
        return new JSONObject().put("status", req.getString("status"));
    }

    private JSONArray friendRequests(JSONObject me) throws JSONException {
        List<JSONObject> rs = where("friend_requests", "to", me.getString("global_id"));
        rs.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
        JSONArray out = new JSONArray();
        for (JSONObject r : rs) {
            JSONObject u = find("users", "global_id", r.getString("from"));
            if (u != null) out.put(new JSONObject().put("id", r.getInt("id")).put("from_user", publicUser(u))
                .put("remark", r.optString("remark")).put("status", r.getString("status")));
        }
        return out;
    }

    private JSONObject accept(JSONObject me, Map<String, String> p) throws JSONException {
        String mine = me.getString("global_id"), from = p.getOrDefault("from_global_id", "");
        for (JSONObject r : where("friend_requests", "from", from))
            if (r.getString("to").equals(mine) && r.getString("status").equals("pending")) {
                r.put("status", "accept");
                befriend(mine, from);
                return new JSONObject().put("status", "accept");
            }
        throw new Fail(404, "好友请求不存在");
    }

    private JSONObject markAlias(JSONObject me, Map<String, String> p) throws JSONException {
        String target = p.getOrDefault("target_global_id", "");
        JSONObject f = friendship(me.getString("global_id"), target);
        if (f == null) throw new Fail(404, "不是好友");
        String alias = p.getOrDefault("nickname_alias", "");
        f.put("nickname_alias", alias.isEmpty() ? JSONObject.NULL : alias);
        return new JSONObject().put("global_id", target).put("nickname_alias", f.get("nickname_alias"));
    }

    // ---- shows ----

    private JSONArray shows(Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : where("shows", "host_global_id", need(p, "global_id"))) {
            JSONObject host = find("users", "global_id", s.getString("host_global_id"));
            out.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                .put("hx_group_id", s.getString("hx_group_id")).put("currency", s.getString("currency"))
                .put("cover_url", s.getString("cover_url")).put("host", publicUser(host)));
        }
        return out;
    }

    private JSONArray messages(Map<String, String> p) throws JSONException {
        String show = need(p, "show_id");
        if (find("shows", "id", show) == null) throw new Fail(404, "直播不存在");
        long before = p.containsKey("timestamp") ? toLong(p.get("timestamp"), "timestamp") : Long.MAX_VALUE;
        int limit = toInt(p.getOrDefault("limit", "20"), "limit");
        List<JSONObject> ms = new ArrayList<>();
        for (JSONObject m : where("show_messages", "show_id", show)) if (m.getLong("TimeStamp") < before) ms.add(m);
        ms.sort((a, b) -> a.optLong("TimeStamp") != b.optLong("TimeStamp")
            ? Long.compare(a.optLong("TimeStamp"), b.optLong("TimeStamp")) : Integer.compare(a.optInt("id"), b.optInt("id")));
        JSONArray out = new JSONArray();
        // This keeps the newest limit messages, still oldest first. For example, 30 matches with
        // limit 20 give indices 10 to 29, and a negative limit gives none.
        for (JSONObject m : ms.subList(Math.max(0, ms.size() - Math.max(0, limit)), ms.size())) {
            JSONObject o = new JSONObject(m.toString());
            JSONObject u = find("users", "global_id", m.get("From").toString());
            if (u != null) o.put("User", new JSONObject().put("global_id", u.getString("global_id"))
                .put("nickname", u.optString("nickname")).put("avatar_url", u.optString("avatar_url")));
            out.put(o);
        }
        return out;
    }

    // ---- uploads and files ----

    private JSONObject uploadToken(JSONObject me, Map<String, String> p) throws JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder("up-");
        for (byte x : b) token.append(String.format("%02x", x));
        JSONObject info = new JSONObject().put("user", me.getString("global_id"));
        for (String k : new String[] {"ext", "width", "height", "size", "duration"}) info.put(k, p.getOrDefault(k, ""));
        db.getJSONObject("upload_tokens").put(token.toString(), info);
        return new JSONObject().put("token", token.toString());
    }

    private Reply upload(Map<String, String> p, Map<String, byte[]> up) throws JSONException {
        String token = p.getOrDefault("token", "");
        JSONObject info = db.getJSONObject("upload_tokens").optJSONObject(token);
        if (token.isEmpty() || info == null) return text(401, "上传凭证无效");
        if (!up.containsKey("file")) return text(422, "没有文件");
        // The token is spent only once the request has a file part. A request without a file
        // leaves the token usable.
        db.getJSONObject("upload_tokens").remove(token);
        String ext = p.getOrDefault("ext", info.optString("ext"));
        ext = ext.replaceAll("[^A-Za-z0-9]", "");
        int id = nextId("assets");
        String name = id + "." + ext, url = FILES_URL + name;
        files.put(name, up.get("file"));
        JSONObject a = new JSONObject().put("id", id).put("url", url).put("ext", ext);
        for (String k : new String[] {"width", "height", "size", "duration"}) {
            String v = p.getOrDefault(k, info.optString(k)).trim();
            // Digits only become a long and anything else goes through Double.parseDouble. So
            // "1.5" is stored as a double, while a value such as "abc" ends in a 422.
            try { a.put(k, v.isEmpty() ? 0 : v.matches("-?\\d+") ? (Object) Long.parseLong(v) : (Object) Double.parseDouble(v)); }
            catch (NumberFormatException e) { throw new Fail(422, "参数错误 " + k); }
        }
        db.getJSONArray("assets").put(a);
        return ok(new JSONObject().put("asset_id", id).put("url", url));
    }

    private JSONObject asset(String id) throws JSONException {
        JSONObject a = find("assets", "id", id);
        if (a == null) throw new Fail(422, "图片不存在: " + id);
        return a;
    }

    private Reply file(String name) throws JSONException {
        if (name.isEmpty() || name.contains("/") || name.contains("..")) return text(404, "not found");
        byte[] b = files.get(name);
        File f = new File(filesDir, name);
        try {
            if (b == null && f.isFile()) b = Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            b = null;
        }
        if (b == null) return text(404, "not found: " + name);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = switch (ext) {
            case "png" -> "image/png"; case "jpg", "jpeg" -> "image/jpeg"; case "aac" -> "audio/aac";
            case "mp4" -> "video/mp4"; case "apk" -> "application/vnd.android.package-archive";
            default -> "application/octet-stream";
        };
        return new Reply(200, null, b, type);
    }

    // ---- helpers ----

    private static Reply ok(Object json) { return new Reply(200, json); }

    private static JSONObject err(String message) { return new JSONObject(Map.of("error", message)); }

    /** An HTTP error: its message as plain text, which the app's failure handlers read. */
    private static Reply text(int status, String message) {
        return new Reply(status, null, message.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new Fail(422, "缺少参数 " + k);
        return v;
    }

    private static int toInt(String v, String k) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new Fail(422, "参数错误 " + k); }
    }

    private static long toLong(String v, String k) {
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { throw new Fail(422, "参数错误 " + k); }
    }

    /** Rows of db[table] whose field, as a string, equals value. */
    private List<JSONObject> where(String table, String field, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = db.getJSONArray(table);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.has(field) && o.get(field).toString().equals(value)) out.add(o);
        }
        return out;
    }

    private JSONObject find(String table, String field, String value) throws JSONException {
        List<JSONObject> l = where(table, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    private int nextId(String table) throws JSONException {
        int max = 0;
        JSONArray a = db.getJSONArray(table);
        for (int i = 0; i < a.length(); i++) max = Math.max(max, a.getJSONObject(i).optInt("id"));
        // New ids are the highest present id plus one, so deleting the row with the highest id
        // lets the next insert reuse that id. For example, with shippings 1, 2 and 3, destroying 3
        // makes the next shipping 3 again.
        return max + 1;
    }

    // ---- request parsing ----

    private static void parseQuery(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseBody(HttpExchange ex, Map<String, String> p, Map<String, byte[]> up) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) ct = "";
        if (ct.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = null;
            for (String part : ct.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
            }
            if (boundary == null) throw new Fail(400, "multipart without boundary");
            parseMultipart(body, boundary, p, up);
        } else {
            // Any POST body that is not multipart is read as a url-encoded form, whatever its
            // Content-Type says. A JSON body is therefore split on & and = like form text rather
            // than rejected.
            parseQuery(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    /** Form fields go to p; parts with a filename go to up. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> up) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        // The leading CRLF lets the first boundary line, which has no CRLF before it in the body,
        // match the same "\r\n--boundary" delimiter as the later ones.
        data[0] = '\r'; data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd + 4);
            if (next < 0) throw new Fail(400, "broken multipart body");
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            String name = null, filename = null;
            for (String line : head.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                for (String attr : line.split(";")) {
                    attr = attr.trim();
                    if (attr.startsWith("name=")) name = attr.substring(5).replace("\"", "");
                    if (attr.startsWith("filename=")) filename = attr.substring(9).replace("\"", "");
                }
            }
            byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
            // A part counts as an upload whenever its Content-Disposition has a filename, even an
            // empty one. The part's own Content-Type header is never read.
            if (name != null && filename != null) {
                up.put(name, content);
            } else if (name != null) {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
