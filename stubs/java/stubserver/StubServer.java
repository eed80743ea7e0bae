// Stand-in for the app's interview server ("TTI server": oauth/token and v3/mobile/*) and, under
// /impala/, its upload server (see UploadServer), for tests and local runs. It does the real work
// in memory, seeded from a JSON file (stubs/seed.json); JDK com.sun.net.httpserver and Gson only.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final JsonObject seed;
    private final UploadServer uploads;

    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> interviews = new ArrayList<>();
    private final List<JsonObject> userInterviews = new ArrayList<>();
    /** access token -> {user id (0 for a client token), expiry in ms}; refresh token -> user id */
    private final Map<String, long[]> tokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<JsonObject> answers = new ArrayList<>();
    private final Map<String, byte[]> resumes = new LinkedHashMap<>();
    private int nextId = 1000;

    private StubServer(int port, String seedPath) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // "{base}" in the seed (logo and video URLs) points at this server.
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        seed = JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) users.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("interviews")) interviews.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("user_interviews")) {
            JsonObject o = e.getAsJsonObject();
            userInterviews.add(newUserInterview(o.get("id").getAsInt(), o.get("user_id").getAsInt(),
                    byId(interviews, o.get("interview_id").getAsInt()), str(o, "state")));
        }
        JsonObject up = seed.getAsJsonObject("upload");
        uploads = new UploadServer(str(up, "username"), str(up, "password"));
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stub on the given port (0: a free one) with the given seed file. */
    public static StubServer start(int port, String seedPath) throws IOException {
        return new StubServer(port, seedPath);
    }

    /** Runs the stub until killed. Arguments: [port, default 8089] [seed, default stubs/seed.json]. */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("Interview server stub on " + s.baseUrl() + ", upload server on " + s.baseUrl() + "impala/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The interview server's base URL, ending in '/'. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what the stub received, for tests ----

    public synchronized List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    /** Every answer posted to v3/mobile/answers, as stored (with id, user_interview_id, state). */
    public synchronized List<JsonObject> getAnswers() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject a : answers) l.add(a.deepCopy());
        return l;
    }

    /** Resumes posted to v3/mobile/uploads: file name -> decoded bytes. */
    public synchronized Map<String, byte[]> getResumes() {
        return new LinkedHashMap<>(resumes);
    }

    /** Files the upload server holds by key, e.g. prefix + code + "/12.mp4"; null if none. */
    public byte[] getUploadFile(String key) {
        return uploads.getFile(key);
    }

    public List<String> getUploadKeys() {
        return uploads.getKeys();
    }

    /** The user with this e-mail as the server holds it (with its password), or null. */
    public synchronized JsonObject getUser(String email) {
        JsonObject u = userByEmail(email);
        return u == null ? null : u.deepCopy();
    }

    public synchronized boolean isTosAccepted(String email) {
        return bool(userByEmail(email), "tos_accepted", false);
    }

    public synchronized boolean isTransparencyNoticeAccepted(String email) {
        return bool(userByEmail(email), "transparency_notice_accepted", false);
    }

    /** The user's user interview for the interview code, with answers and state, or null. */
    public synchronized JsonObject getUserInterview(String email, String code) {
        JsonObject u = userByEmail(email);
        for (JsonObject ui : userInterviews) {
            if (u != null && ui.get("user_id").getAsInt() == u.get("id").getAsInt() && code.equals(str(ui, "code"))) {
                return ui.deepCopy();
            }
        }
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/tos.html") || path.equals("/privacy.html")) {
            page(ex, path.equals("/tos.html") ? "Terms of Service" : "Privacy Policy");
            return;
        }
        Reply rep;
        try {
            Req r = new Req(ex);
            rep = r.seg.length > 0 && r.seg[0].equals("impala") ? uploads.handle(r) : route(r);
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException
                | NullPointerException e) {
            // A field the endpoint needs is missing or of the wrong type.
            rep = error(422, "Malformed request: " + e);
        } catch (RuntimeException e) {
            rep = error(500, String.valueOf(e));
        }
        byte[] out = rep.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (rep.cookie != null) ex.getResponseHeaders().add("Set-Cookie", rep.cookie);
        ex.sendResponseHeaders(rep.code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The terms documents (the app's tos_url, checked with HEAD, and the privacy policy). */
    private static void page(HttpExchange ex, String title) throws IOException {
        byte[] out = ("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, head ? -1 : out.length);
        if (!head) ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized Reply route(Req r) {
        String[] s = r.seg;
        if (r.method.equals("POST") && String.join("/", s).equals("oauth/token")) return token(r);
        if (s.length < 3 || !s[0].equals("v3") || !s[1].equals("mobile")) return error(404, "Not found");
        long[] t = tokens.get(r.query.get("access_token"));
        if (t == null || t[1] < System.currentTimeMillis()) return error(401, "Invalid access token");
        JsonObject me = t[0] == 0 ? null : byId(users, (int) t[0]);
        s = java.util.Arrays.copyOfRange(s, 2, s.length);
        if (r.method.equals("GET") && s.length == 3 && s[0].equals("interviews") && s[1].equals("get_by_code")) {
            JsonObject iv = interviewByCode(s[2]);
            return iv == null ? error(404, "Interview not found") : ok(200, iv);
        }
        // Numeric segments become '#': "PUT users/#/update_tos".
        String key = r.method + " " + String.join("/", s).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
        int id = s.length > 1 && key.contains("#") ? Integer.parseInt(s[1]) : 0;
        JsonObject body = r.method.equals("GET") ? null : r.json();
        switch (key) {
            case "GET device_versions/get_by_application":
                for (JsonElement e : seed.getAsJsonArray("device_versions")) {
                    if (str(e.getAsJsonObject(), "application").equals(r.query.get("application"))) return ok(200, e);
                }
                return error(404, "Unknown application");
            case "GET impala_configuration":
                JsonObject c = new JsonObject();
                c.addProperty("url", base + "impala/");
                c.add("username", seed.getAsJsonObject("upload").get("username"));
                c.add("password", seed.getAsJsonObject("upload").get("password"));
                return ok(200, c);
            case "POST logs":
                if (str(body, "logMessage") == null) return error(422, "logMessage missing");
                logLines.add(str(body, "logMessage"));
                return ok(201, new JsonObject());
            case "POST users":
                return createUser(body.getAsJsonObject("user"));
            case "PUT users/#":
            case "PUT users/#/update_tos":
            case "PUT users/#/update_transparency_notice":
                return updateUser(key, byId(users, id), body);
            default: // the user endpoints below
        }
        if (me == null) return error(401, "Not a user token");
        int myId = me.get("id").getAsInt();
        JsonObject ui = key.contains("user_interviews/#") ? byId(userInterviews, id) : null;
        if (ui != null && ui.get("user_id").getAsInt() != myId) ui = null;
        switch (key) {
            case "GET me":
                return ok(200, userJson(me));
            case "GET user_interviews":
                JsonArray rows = new JsonArray();
                for (JsonObject u : userInterviews) {
                    if (u.get("user_id").getAsInt() == myId) rows.add(row(u, me));
                }
                return ok(200, rows);
            case "POST user_interviews":
                return createUserInterview(myId, body.getAsJsonObject("user_interview"));
            case "GET user_interviews/#":
                return ui == null ? error(404, "User interview not found") : ok(200, ui);
            case "PUT user_interviews/#/retry":
                if (ui == null) return error(404, "User interview not found");
                if ("complete".equals(str(ui, "state"))) return error(422, "Interview already completed");
                if (ui.get("retries_remaining").getAsInt() <= 0) return error(422, "No retries remaining");
                ui.addProperty("retries_remaining", ui.get("retries_remaining").getAsInt() - 1);
                ui.add("answers", new JsonArray());
                ui.add("answers_text", new JsonArray());
                ui.addProperty("state", "invited");
                uploads.dropUserInterview(str(ui, "code"));
                return ok(200, ui);
            case "POST user_interviews/#/submit":
                if (ui == null) return error(404, "User interview not found");
                if ("complete".equals(str(ui, "state"))) return error(422, "Interview already completed");
                ui.addProperty("state", "complete");
                ui.addProperty("completed_at", now());
                return ok(200, new JsonObject());
            case "POST answers":
                return answer(myId, body.getAsJsonObject("answer"));
            case "POST uploads":
                return resume(myId, body);
            default:
                return error(404, "Not found");
        }
    }

    private Reply token(Req r) {
        String grant = r.form().get("grant_type");
        int user;
        if ("password".equals(grant)) {
            JsonObject u = userByEmail(r.form().get("username"));
            if (u == null || !str(u, "password").equals(r.form().get("password"))) {
                return error(401, "Could not retrieve access token for user");
            }
            user = u.get("id").getAsInt();
        } else if ("client_credentials".equals(grant)) {
            if (!basic(r, str(seed, "client_id"), str(seed, "client_secret"))) return error(401, "Invalid client");
            user = 0;
        } else if ("refresh_token".equals(grant)) {
            Integer u = refreshTokens.get(r.form().get("refresh_token"));
            if (u == null) return error(401, "Invalid refresh token");
            user = u;
        } else {
            return error(400, "Unsupported grant type");
        }
        long expiresIn = seed.has("token_expires_in") ? seed.get("token_expires_in").getAsLong() : 7200;
        String access = UUID.randomUUID().toString();
        tokens.put(access, new long[]{user, System.currentTimeMillis() + expiresIn * 1000});
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", expiresIn);
        o.addProperty("scope", "mobile");
        o.addProperty("created_at", now());
        if (user != 0) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, user);
            o.addProperty("refresh_token", refresh);
        }
        return ok(200, o);
    }

    /** Registration: 403 role, 412 invitation code, 422 e-mail or password, 409 e-mail taken. */
    private Reply createUser(JsonObject u) {
        if (!"candidate".equals(str(u, "role"))) return error(403, "Only candidates can register");
        if (interviewByCode(str(u, "interview_code")) == null) return error(412, "Unknown invitation code");
        String email = str(u, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(422, "Invalid e-mail");
        JsonObject old = userByEmail(email);
        // A user invited with a temporary password already exists: the app resets it next.
        if (old != null) return bool(old, "temp_password", false) ? ok(201, userJson(old)) : error(409, "E-mail taken");
        String pw = str(u, "password");
        if (pw == null || pw.isEmpty() || !pw.equals(str(u, "password_confirmation"))) return error(422, "Invalid password");
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId++);
        n.addProperty("email", email.toLowerCase());
        n.addProperty("password", pw);
        n.addProperty("first_name", str(u, "first_name"));
        n.addProperty("last_name", str(u, "last_name"));
        n.addProperty("role", "candidate");
        n.addProperty("tos_accepted", false);
        n.addProperty("temp_password", bool(u, "temp_password", false));
        n.addProperty("company_id", 0);
        n.addProperty("user_company_id", 0);
        n.addProperty("transparency_notice_accepted", false);
        users.add(n);
        return ok(201, userJson(n));
    }

    private Reply updateUser(String key, JsonObject user, JsonObject body) {
        if (user == null) return error(404, "User not found");
        JsonObject u = body.has("user") ? body.getAsJsonObject("user") : body;
        if (key.endsWith("update_tos")) {
            user.addProperty("tos_accepted", bool(u, "tos_accepted", true));
        } else if (key.endsWith("update_transparency_notice")) {
            user.addProperty("transparency_notice_accepted", bool(u, "transparency_notice_accepted", true));
        } else {
            String pw = str(u, "password");
            if (pw != null) {
                if (pw.isEmpty() || !pw.equals(str(u, "password_confirmation"))) return error(422, "Invalid password");
                user.addProperty("password", pw);
                user.addProperty("temp_password", bool(u, "temp_password", false));
            }
            for (String k : new String[]{"first_name", "last_name"}) {
                if (str(u, k) != null) user.addProperty(k, str(u, k));
            }
        }
        return ok(200, userJson(user));
    }

    /** Creates the signed-in user's user interview, or returns the one that exists. */
    private Reply createUserInterview(int userId, JsonObject body) {
        JsonObject iv = byId(interviews, body.get("interview_id").getAsInt());
        if (iv == null) return error(404, "Interview not found");
        for (JsonObject ui : userInterviews) {
            if (ui.get("user_id").getAsInt() == userId && ui.get("interview_id").equals(iv.get("id"))) return ok(200, ui);
        }
        if ("closed".equals(str(iv, "state"))) return error(422, "Interview closed");
        JsonObject ui = newUserInterview(nextId++, userId, iv, "invited");
        if (str(body, "mobile") != null) ui.addProperty("mobile", str(body, "mobile"));
        userInterviews.add(ui);
        return ok(201, ui);
    }

    private JsonObject newUserInterview(int id, int userId, JsonObject iv, String state) {
        int retries = bool(iv, "allow_candidate_retries", false) ? iv.get("candidate_retries").getAsInt() : 0;
        JsonObject ui = new JsonObject();
        ui.addProperty("id", id);
        ui.addProperty("user_id", userId);
        ui.add("interview_id", iv.get("id"));
        ui.add("code", iv.get("code"));
        ui.addProperty("state", state);
        ui.addProperty("mobile", "android");
        ui.addProperty("retries_remaining", retries);
        ui.addProperty("total_retries", retries);
        ui.addProperty("created_at", now());
        ui.add("answers", new JsonArray());
        ui.add("answers_text", new JsonArray());
        return ui;
    }

    /** One dashboard row (the bean UserInterviews). */
    private JsonObject row(JsonObject ui, JsonObject user) {
        JsonObject iv = byId(interviews, ui.get("interview_id").getAsInt());
        JsonObject o = new JsonObject();
        o.add("id", ui.get("id"));
        o.add("code", iv.get("code"));
        o.add("state", ui.get("state"));
        o.add("company", iv.get("company_name"));
        o.add("interview", iv.get("position"));
        o.add("logo_url", iv.get("logo_url"));
        JsonElement deadline = iv.get("candidate_deadline_timestamp");
        boolean beyond = deadline != null && !deadline.isJsonNull() && deadline.getAsLong() < now();
        if (deadline != null) o.add("deadline_timestamp", deadline);
        o.addProperty("beyond_deadline", beyond);
        o.add("resume", ui.get("resume"));
        o.add("transparency_notice_url", iv.get("transparency_notice_url"));
        o.add("transparency_notice_accepted", user.get("transparency_notice_accepted"));
        return o;
    }

    /** Stores a text or video answer; the reply carries the question id and state "finished". */
    private Reply answer(int userId, JsonObject a) {
        JsonObject ui = byId(userInterviews, a.get("user_interview_id").getAsInt());
        if (ui == null || ui.get("user_id").getAsInt() != userId) return error(404, "User interview not found");
        if ("complete".equals(str(ui, "state"))) return error(422, "Interview already completed");
        JsonObject question = null;
        for (JsonElement q : byId(interviews, ui.get("interview_id").getAsInt()).getAsJsonArray("questions")) {
            if (q.getAsJsonObject().get("id").equals(a.get("question_id"))) question = q.getAsJsonObject();
        }
        String type = str(a, "type");
        if (question == null || type == null || !type.equals(str(question, "response_type"))) {
            return error(422, "Unknown question or wrong answer type");
        }
        if (type.equals("video") && uploads.getFile(str(a, "file_key")) == null) return error(422, "Video file not found");
        JsonObject stored = a.deepCopy();
        stored.addProperty("id", nextId++);
        stored.addProperty("state", "finished");
        answers.add(stored);
        JsonArray list = ui.getAsJsonArray(type.equals("text") ? "answers_text" : "answers");
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getAsJsonObject().get("question_id").equals(a.get("question_id"))) list.remove(i);
        }
        list.add(stored);
        ui.addProperty("state", "in_progress");
        return ok(201, stored);
    }

    /** Stores a resume sent as a data URI ("data:application/pdf;base64,..."). */
    private Reply resume(int userId, JsonObject body) {
        JsonObject ui = byId(userInterviews, body.get("user_interview_id").getAsInt());
        if (ui == null || ui.get("user_id").getAsInt() != userId) return error(404, "User interview not found");
        JsonObject up = body.getAsJsonObject("upload");
        String data = str(up, "data"), name = str(up, "file_name");
        int comma = data == null ? -1 : data.indexOf(";base64,");
        if (name == null || !data.startsWith("data:") || comma < 0) return error(422, "Invalid upload");
        resumes.put(name, Base64.getMimeDecoder().decode(data.substring(comma + 8)));
        ui.addProperty("resume", name);
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty("file_name", name);
        return ok(201, o);
    }

    // ---- helpers ----

    private JsonObject userJson(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        return o;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : users) {
            if (str(u, "email").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private JsonObject interviewByCode(String code) {
        for (JsonObject iv : interviews) {
            if (str(iv, "code").equalsIgnoreCase(code)) return iv;
        }
        return null;
    }

    private static JsonObject byId(List<JsonObject> list, int id) {
        for (JsonObject o : list) {
            if (o.get("id").getAsInt() == id) return o;
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    /** True when the request carries HTTP Basic authorization with these credentials. */
    static boolean basic(Req r, String user, String password) {
        String h = r.headers.get("authorization");
        if (h == null || !h.startsWith("Basic ")) return false;
        String got = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        return got.equals(user + ":" + password);
    }

    static Reply ok(int code, JsonElement body) {
        return new Reply(code, body, null);
    }

    static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(code, o, null);
    }

    static final class Reply {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
        final int code;
        final String body;
        final String cookie;

        Reply(int code, JsonElement body, String cookie) {
            this.code = code;
            this.body = GSON.toJson(body);
            this.cookie = cookie;
        }
    }

    /** A request read off the exchange: path segments decoded one by one, query, headers, body. */
    static final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> query;
        final Map<String, String> headers = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            List<String> s = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) {
                if (!p.isEmpty()) s.add(decode(p.replace("+", "%2B")));
            }
            seg = s.toArray(new String[0]);
            query = parse(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        }

        JsonObject json() {
            String t = new String(body, StandardCharsets.UTF_8).trim();
            return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
        }

        Map<String, String> form() {
            return parse(new String(body, StandardCharsets.UTF_8));
        }

        private static Map<String, String> parse(String s) {
            Map<String, String> m = new HashMap<>();
            if (s == null) return m;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
            return m;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
