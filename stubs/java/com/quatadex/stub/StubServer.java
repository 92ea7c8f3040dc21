/*
 * Stand-in for the QuataDex API server and its file server (fs.upload.example), used by the SDK's
 * tests and by the example. It is not the real service: it implements only what the SDK's callers
 * send and read, keeps everything in memory, and answers from what the caller registers.
 *
 * How it is reached: start() binds 127.0.0.1 on a free port; point the SDK's server URL at url().
 * Uploads go to the fixed host http://fs.upload.example; run the JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port()> and they arrive here in absolute form
 * ("POST http://fs.upload.example/fs.action"). Routing goes by the URI's path, so both forms work.
 *
 * Routes (all POST with a JSON body unless noted; API answers are HTTP 200 with a JSON body):
 *   /bug.php?ac=identify       -> status, bootstrap, users, message {content, hash}, endpoints
 *   /bug.php?ac=login          -> Basic user:password checked; OK + session_key or BAD_CREDENTIALS
 *   /bug.php?ac=messages       -> packet recorded; status OK and upload_urls for issues with files
 *   /bug.php?ac=resetpasscode  -> {"detail": ...} for a known email, else {"email": [error]}
 *   /cpi/pre                   -> feedback recorded; {"code": 0}
 *   /fs.action                 -> raw bytes, signed UPLOAD-JSON header; {"code": 0, "data": ...}
 *   GET <registered or uploaded path> -> the stored bytes
 */
package com.quatadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** Path (relative to the server URL) that identify advertises as "regenerate-passcode-url". */
    private static final String RESET_ROUTE = "/bug.php?ac=resetpasscode";
    /** The SDK logs in anonymously under addresses of this prefix, with an empty password. */
    private static final String ANONYMOUS = "anonymous@";
    private static final String UPLOAD_SECRET = "YOUR_SECRET_KEY";
    private static final int CODE_BAD_SIGNATURE = 1001;
    private static final int CODE_EMPTY_FILE = 1002;

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "quatadex-stub");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;
    private final AtomicInteger uploadCounter = new AtomicInteger();

    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final List<JSONObject> testCycles = new CopyOnWriteArrayList<>();
    private final List<JSONObject> users = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<JSONObject> logins = new CopyOnWriteArrayList<>();
    private final List<JSONObject> packets = new CopyOnWriteArrayList<>();
    private final List<JSONObject> feedbacks = new CopyOnWriteArrayList<>();
    private final List<String> resetRequests = new CopyOnWriteArrayList<>();
    private volatile JSONObject bootstrap = obj("permissions", "FULL",
            "configuration", obj("log_emulator", true, "logging_level", "INFO", "condition_filter", obj()));
    private volatile JSONObject splash = obj("content", "", "hash", "");
    private volatile String identifyStatus = "OK";

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a new server on a free loopback port. */
    public static StubServer start() {
        try {
            StubServer stub = new StubServer();
            // The dispatcher thread takes its daemon flag from the thread that starts it, so start
            // it from a daemon pool thread: a forgotten stop() never keeps the JVM alive.
            stub.executor.submit(stub.server::start).get();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the stub server", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void addAccount(String email, String password) {
        accounts.put(email, password);
    }

    public void addTestCycle(int id, String name) {
        testCycles.add(obj("id", id, "name", name));
    }

    public void setBootstrap(JSONObject bootstrap) {
        this.bootstrap = parse(bootstrap.toString());
    }

    public void addUser(String email, String name, String avatarUrl) {
        users.add(obj("email", email, "name", name, "avatar", avatarUrl));
    }

    public void setSplashMessage(String content, String hash) {
        splash = obj("content", content, "hash", hash);
    }

    public void setIdentifyStatus(String status) {
        identifyStatus = status;
    }

    public void addFile(String path, byte[] bytes, String contentType) {
        files.put(path, bytes);
        fileTypes.put(path, contentType);
    }

    public List<JSONObject> logins() {
        return logins;
    }

    public List<JSONObject> packets() {
        return packets;
    }

    public List<JSONObject> feedbacks() {
        return feedbacks;
    }

    public Map<String, byte[]> uploads() {
        return uploads;
    }

    public List<String> resetRequests() {
        return resetRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] bytes = files.get(path);
                if (bytes == null) {
                    sendJson(exchange, 404, obj("status", "BAD_REQUEST"));
                } else {
                    send(exchange, 200, bytes, fileTypes.get(path));
                }
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String ac = queryParam(uri.getRawQuery(), "ac");
            String route = ac == null ? path : path + "?ac=" + ac;
            JSONObject answer;
            switch (route) {
                case "/bug.php?ac=identify": answer = identify(); break;
                case "/bug.php?ac=login": answer = login(exchange, parse(body)); break;
                case "/bug.php?ac=messages": answer = messages(exchange, parse(body)); break;
                case RESET_ROUTE: answer = resetPasscode(parse(body)); break;
                case "/cpi/pre": feedbacks.add(parse(body)); answer = obj("code", 0, "msg", "ok"); break;
                case "/fs.action": answer = upload(exchange, body); break;
                default: sendJson(exchange, 404, obj("status", "BAD_REQUEST")); return;
            }
            sendJson(exchange, 200, answer);
        } catch (RuntimeException e) {
            sendJson(exchange, 500, obj("status", "INTERNAL_ERROR", "message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JSONObject identify() {
        JSONArray userArray = new JSONArray();
        users.forEach(userArray::put);
        return obj("status", identifyStatus, "bootstrap", bootstrap, "users", userArray, "message", splash,
                "endpoints", obj("regenerate-passcode-url", RESET_ROUTE));
    }

    private JSONObject login(HttpExchange exchange, JSONObject body) {
        String[] auth = basicAuth(exchange);
        String email = auth == null ? null : auth[0];
        // Users that identify offers for quick login are let in on their address alone.
        boolean ok = auth != null && ((email.startsWith(ANONYMOUS) && auth[1].isEmpty())
                || auth[1].equals(accounts.get(email)) || isQuickLoginUser(email));
        String sessionKey = ok ? "stub-" + UUID.randomUUID() : null;
        logins.add(obj("email", email, "status", ok ? "OK" : "BAD_CREDENTIALS", "session_key", sessionKey,
                "body", body));
        if (!ok) {
            return obj("status", "BAD_CREDENTIALS");
        }
        JSONArray cycles = new JSONArray();
        testCycles.forEach(cycles::put);
        return obj("status", "OK", "session_key", sessionKey, "bootstrap", bootstrap, "ut_test_cycles", cycles);
    }

    private boolean isQuickLoginUser(String email) {
        for (JSONObject user : users) {
            if (email.equals(user.optString("email"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Issue messages that carry files name them by "issueid" in their data; PacketUploader looks up
     * the screenshots by each upload_urls key and turns a path value into "/fs.action" + path.
     */
    private JSONObject messages(HttpExchange exchange, JSONObject body) {
        String[] auth = basicAuth(exchange);
        packets.add(obj("body", body, "auth_user", auth == null ? null : auth[0],
                "auth_password", auth == null ? null : auth[1]));
        JSONObject uploadUrls = obj();
        JSONArray messages = body.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            JSONObject data = message == null ? null : message.optJSONObject("data");
            String issueId = data == null ? "" : data.optString("issueid", "");
            if (!issueId.isEmpty()) {
                put(uploadUrls, issueId, "/" + issueId);
            }
        }
        return obj("status", "OK", "upload_urls", uploadUrls);
    }

    private JSONObject resetPasscode(JSONObject body) {
        String email = body.optString("email", "");
        resetRequests.add(email);
        if (accounts.containsKey(email)) {
            return obj("detail", "A new passcode has been sent to " + email + ".");
        }
        return obj("email", new JSONArray().put("No tester with this email address."));
    }

    private JSONObject upload(HttpExchange exchange, byte[] body) {
        String header = exchange.getRequestHeaders().getFirst("UPLOAD-JSON");
        JSONObject request = header == null ? null : parse(header);
        if (request == null || !signatureValid(request)) {
            return obj("code", CODE_BAD_SIGNATURE, "msg", "bad signature");
        }
        if (body.length == 0) {
            return obj("code", CODE_EMPTY_FILE, "msg", "empty file");
        }
        String suffix = request.optString("suffix", "");
        suffix = suffix.matches("\\.[A-Za-z0-9]{1,8}") ? suffix : ".png";
        String path = "/files/upload-" + uploadCounter.incrementAndGet() + suffix;
        String type = URLConnection.guessContentTypeFromName(path);
        uploads.put(path, body);
        addFile(path, body, type == null ? "application/octet-stream" : type);
        return obj("code", 0, "data", obj("fileinfo", obj("fileUrl", url() + path)));
    }

    /**
     * Same rule as the SDK's FileUploadRequest.computeSignature: keys sorted, "sig" skipped,
     * "key=value" joined, "uid" and "shortUrlFlag" as ints, the secret appended, MD5 lower hex.
     */
    static boolean signatureValid(JSONObject request) {
        try {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = request.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            StringBuilder text = new StringBuilder();
            for (String key : keys) {
                if ("sig".equals(key)) {
                    continue;
                }
                Object value = request.opt(key);
                if ("uid".equals(key) || "shortUrlFlag".equals(key)) {
                    value = value instanceof Number ? ((Number) value).intValue()
                            : (int) Double.parseDouble(String.valueOf(value));
                }
                text.append(key).append('=').append(value);
            }
            text.append(UPLOAD_SECRET);
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(request.optString("sig", ""));
        } catch (Exception e) {
            return false;
        }
    }

    /** The user and password of a Basic header (standard Base64), or null. */
    private static String[] basicAuth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String token = header.substring(6).trim();
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(token);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        int colon = text.indexOf(':');
        return colon < 0 ? null : new String[] {text.substring(0, colon), text.substring(colon + 1)};
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static JSONObject parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        JSONObject json = parse(text);
        return json != null ? json : obj("raw", text);
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
