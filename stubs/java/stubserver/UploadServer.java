// Stand-in for the app's upload server ("Impala", video chunks), for tests and local runs: served
// by StubServer under /impala/, in memory. Basic authorization with the seed's upload credentials;
// hello starts a session (cookie); state, upload, finish and delete need it (else HTTP 400).
// Part naming: a recording file NAME split into n parts arrives as NAME.part<i>of<n> (i from 1);
// a name without that suffix is a whole file (the thumbnail 12.jpeg, or an unsplit 12.mp4).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UploadServer {

    private static final Pattern PART = Pattern.compile("(.+)\\.part(\\d+)of(\\d+)");
    private static final String COOKIE = "impala_session";

    private final String username;
    private final String password;
    private final Set<String> sessions = new HashSet<>();
    /** userInterview + "/" + recordingId -> file name -> bytes, as received */
    private final Map<String, Map<String, byte[]>> received = new HashMap<>();
    /** finished files: userInterview + "/" + recordingId + ".mp4" or ".jpeg" -> bytes */
    private final Map<String, byte[]> files = new TreeMap<>();

    UploadServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    synchronized byte[] getFile(String key) {
        return key == null ? null : files.get(key);
    }

    synchronized List<String> getKeys() {
        return new ArrayList<>(files.keySet());
    }

    /** A retried interview starts afresh: its recordings (user interview ending in code) go. */
    synchronized void dropUserInterview(String code) {
        received.keySet().removeIf(k -> k.substring(0, k.lastIndexOf('/')).endsWith(code));
        files.keySet().removeIf(k -> k.substring(0, k.lastIndexOf('/')).endsWith(code));
    }

    synchronized StubServer.Reply handle(StubServer.Req r) {
        String[] s = java.util.Arrays.copyOfRange(r.seg, 1, r.seg.length);
        if (!StubServer.basic(r, username, password)) return StubServer.error(401, "Unauthorized");
        if (s.length == 1 && s[0].equals("hello")) {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            JsonObject o = new JsonObject();
            o.addProperty("ehlo", "hello " + username);
            return new StubServer.Reply(200, o, COOKIE + "=" + id + "; Path=/; HttpOnly");
        }
        if (!sessions.contains(session(r.headers.get("cookie")))) return StubServer.error(400, "No session, say hello");
        String key = s.length >= 3 ? s[1] + "/" + s[2] : null;
        Map<String, byte[]> got = key == null ? null : received.get(key);
        if (got == null) got = new LinkedHashMap<>();
        JsonObject o = new JsonObject();
        if (s.length == 3 && s[0].equals("state") && r.method.equals("GET")) {
            o.addProperty("state", complete(got));
            if (!complete(got)) o.add("multi", names(got));
        } else if (s.length == 5 && s[0].equals("upload") && r.method.equals("POST")) {
            got.put(s[3], r.body);
            received.put(key, got);
            o.addProperty("state", true);
            o.addProperty("file_name", s[3]);
            o.addProperty("hash", md5(r.body));
        } else if (s.length == 4 && s[0].equals("finish") && r.method.equals("GET")) {
            if (!complete(got)) {
                o.addProperty("state", false);
                o.addProperty("errormsg", got.isEmpty() ? "Invalid video file: nothing uploaded" : "Parts missing");
                o.add("multi", names(got));
            } else {
                finish(key, got);
                o.addProperty("state", true);
                o.addProperty("file_name", key + ".mp4");
            }
        } else if (s.length == 3 && s[0].equals("delete") && r.method.equals("GET")) {
            received.remove(key);
            files.keySet().removeIf(k -> k.startsWith(key + "."));
            o.addProperty("state", true);
        } else {
            return StubServer.error(404, "Not found");
        }
        return StubServer.ok(200, o);
    }

    /** True once some video is whole: every part of a split file, or an unsplit non-image file. */
    private static boolean complete(Map<String, byte[]> got) {
        Map<String, Integer> parts = new HashMap<>();
        Map<String, Set<Integer>> seen = new HashMap<>();
        boolean video = false;
        for (String name : got.keySet()) {
            Matcher m = PART.matcher(name);
            if (m.matches()) {
                parts.put(m.group(1), Integer.parseInt(m.group(3)));
                seen.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(Integer.parseInt(m.group(2)));
            } else if (!isImage(name)) {
                video = true;
            }
        }
        for (Map.Entry<String, Integer> p : parts.entrySet()) {
            for (int i = 1; i <= p.getValue(); i++) {
                if (!seen.get(p.getKey()).contains(i)) return false;
            }
            video = true;
        }
        return video;
    }

    /** Joins the parts in order into key.mp4 (or takes the unsplit file); the image goes to key.jpeg. */
    private void finish(String key, Map<String, byte[]> got) {
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        byte[] whole = null;
        for (Map.Entry<String, byte[]> f : got.entrySet()) {
            Matcher m = PART.matcher(f.getKey());
            if (m.matches() && m.group(2).equals("1")) {
                for (int i = 1; i <= Integer.parseInt(m.group(3)); i++) {
                    byte[] b = got.get(m.group(1) + ".part" + i + "of" + m.group(3));
                    video.write(b, 0, b.length);
                }
            } else if (!m.matches() && isImage(f.getKey())) {
                files.put(key + ".jpeg", f.getValue());
            } else if (!m.matches()) {
                whole = f.getValue();
            }
        }
        files.put(key + ".mp4", video.size() > 0 ? video.toByteArray() : whole);
    }

    private static boolean isImage(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpeg") || n.endsWith(".jpg") || n.endsWith(".png");
    }

    private static JsonArray names(Map<String, byte[]> got) {
        JsonArray a = new JsonArray();
        for (String n : got.keySet()) a.add(n);
        return a;
    }

    private static String session(String cookieHeader) {
        if (cookieHeader != null) {
            for (String c : cookieHeader.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        }
        return null;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
