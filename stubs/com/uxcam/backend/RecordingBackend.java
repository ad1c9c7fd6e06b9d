// Stand-in for the recording SDK's backend (the verify endpoint /v4/verify with its presigned S3 POST upload targets
// and cancel URL; not reachable from here): a small working HTTP server on this machine. It knows the app keys it was
// started with, answers each verification (form-encoded, the fields the SDK sends) with a new session id, the settings
// the SDK parses and upload targets and a cancel URL pointing at itself (the debug log's switch and target only with
// its log level on), and refuses an unknown key with 401. A run points the SDK at it with the system property
// uxcam.verify.url = verifyUrl().
package com.uxcam.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RecordingBackend {
    /** Seconds an upload target and the cancel URL stay valid. */
    public static final int EXPIRES_SECONDS = 3600;

    /** One session handed out by a verification. */
    public static class Session {
        public final String id;
        public final String appKey;
        public volatile boolean cancelled;
        /** The body of the cancel request that cancelled it (reasonForCancellation, deviceId, ...). */
        public volatile String cancelRequest;
        /** The files uploaded for it, by their object key. */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();

        Session(String id, String appKey) {
            this.id = id;
            this.appKey = appKey;
        }
    }

    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    /** Sessions by id, in the order they were handed out. */
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Sessions handed out for a re-verification naming an id of the SDK's own. */
    private final Map<String, Session> sessionsByClientId = new ConcurrentHashMap<>();
    /** Every verification request's form fields, refused ones included. */
    public final List<Map<String, String>> verifications = new CopyOnWriteArrayList<>();

    /**
     * What the verification answers in data: recording and upload switches and the log level (1..4; 0 is
     * off: the answer then holds no debug-log switch or target).
     */
    public volatile boolean recordingEnabled = true;
    public volatile boolean uploadEnabled = true;
    public volatile int logLevel = 0;
    /** data.settings: video quality (1..5), offline-video limit, and whatever else a run sets here. */
    public final JsonObject settings = new JsonObject();
    public volatile int maxPendingSessions = 10;
    /** The file kinds that get an upload target in data.s3. */
    public final List<String> uploadTargets = new CopyOnWriteArrayList<>(List.of("data", "video", "icon", "bundle"));

    private final byte[] signingKey = new byte[32];
    private final HttpServer server;

    public RecordingBackend(String... appKeys) throws IOException {
        this.appKeys.addAll(List.of(appKeys));
        settings.addProperty("videoQuality", 3);
        settings.addProperty("maxOfflineVideos", 5);
        new SecureRandom().nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v4/verify", this::handleVerify);
        server.createContext("/upload/", this::handleUpload);
        server.createContext("/cancel/", this::handleCancel);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String verifyUrl() {
        return url() + "/v4/verify";
    }

    private String uploadUrl(String sessionId) {
        return url() + "/upload/" + sessionId;
    }

    private String cancelUrl(String sessionId, long expiresOnSeconds) {
        return url() + "/cancel/" + sessionId + "?expiresOn=" + expiresOnSeconds;
    }

    public void stop() {
        server.stop(0);
    }

    /** The signature of a presigned POST policy (Base64 text), hex HMAC-SHA256 with this server's key. */
    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleVerify(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("POST only"));
            return;
        }
        Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        verifications.add(fields);
        String appKey = fields.get("appKey");
        if (appKey == null || !appKeys.contains(appKey)) {
            reply(exchange, 401, error("Invalid app key"));
            return;
        }
        // A re-verification of a session of this key keeps its id and gets fresh upload targets; one
        // naming an id this server did not hand out gets a new session, the same one each time.
        String asked = fields.get("sessionId");
        Session previous = asked == null ? null : sessions.getOrDefault(asked, sessionsByClientId.get(asked));
        Session session = previous != null && previous.appKey.equals(appKey) && !previous.cancelled
                ? previous
                : new Session(UUID.randomUUID().toString().replace("-", ""), appKey);
        sessions.put(session.id, session);
        if (asked != null && !asked.equals(session.id)) sessionsByClientId.put(asked, session);
        reply(exchange, 200, verification(session));
    }

    /**
     * A presigned POST (multipart/form-data) to an upload target: the policy must carry this server's
     * signature, be unexpired (X-Amz-Date + X-Amz-Expires) and allow the key;
     * the file is stored under its key (${filename} replaced by the file's name) in its session, and the
     * answer is success_action_status (204 without one) with the file's MD5 as ETag.
     */
    private void handleUpload(HttpExchange exchange) throws IOException {
        Session session = sessions.get(exchange.getRequestURI().getPath().substring("/upload/".length()));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            replyText(exchange, 400, "Multipart POST expected");
            return;
        }
        if (session == null || session.cancelled) {
            replyText(exchange, 403, session == null ? "Unknown session" : "Session cancelled");
            return;
        }
        // Latin-1 maps each byte to one char, so the file part survives the split unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headerParam(headers, "name");
            String partFileName = headerParam(headers, "filename");
            if (partFileName != null) {
                fileName = partFileName;
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String refusal = checkPolicy(fields);
        if (file == null) refusal = "No file part";
        if (refusal != null) {
            replyText(exchange, 403, refusal);
            return;
        }
        String key = fields.get("key").replace("${filename}", fileName);
        session.files.put(key, file);
        String etag;
        try {
            etag = String.format("\"%032x\"", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(file)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        String status = fields.get("success_action_status");
        int code = status == null ? 204 : Integer.parseInt(status);
        replyText(exchange, code, code == 201 ? "<PostResponse><Key>" + key + "</Key><ETag>" + etag + "</ETag></PostResponse>" : "");
    }

    /** Why the presigned fields do not allow this upload, or null when they do. */
    private String checkPolicy(Map<String, String> fields) {
        String policy = fields.get("Policy");
        String key = fields.get("key");
        if (policy == null || key == null || !sign(policy).equals(fields.get("X-Amz-Signature"))) {
            return "Signature does not match";
        }
        try {
            SimpleDateFormat amzDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            amzDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            long signedAt = amzDate.parse(fields.get("X-Amz-Date")).getTime();
            if (System.currentTimeMillis() > signedAt + Long.parseLong(fields.get("X-Amz-Expires")) * 1000L) {
                return "Request has expired";
            }
        } catch (Exception e) {
            return "Invalid X-Amz-Date or X-Amz-Expires";
        }
        String decoded = new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8);
        String prefix = decoded.replaceAll("(?s).*\"starts-with\",\"\\$key\",\"([^\"]*)\".*", "$1");
        return key.startsWith(prefix) ? null : "Key not allowed by the policy";
    }

    private static String headerParam(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** A cancel request to a session's cancel URL (unexpired expiresOn): the session is marked cancelled. */
    private void handleCancel(HttpExchange exchange) throws IOException {
        Session session = sessions.get(exchange.getRequestURI().getPath().substring("/cancel/".length()));
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> params = parseForm(query == null ? "" : query);
        String expiresOn = params.getOrDefault("expiresOn", "0");
        if (!"POST".equals(exchange.getRequestMethod()) || session == null
                || Long.parseLong(expiresOn) * 1000L < System.currentTimeMillis()) {
            reply(exchange, session == null ? 404 : 403, error("Cancel not allowed"));
            return;
        }
        session.cancelRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        session.cancelled = true;
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        reply(exchange, 200, answer);
    }

    private static void replyText(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject verification(Session session) {
        Date now = new Date();
        SimpleDateFormat amzDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        amzDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = isoDate.format(new Date(now.getTime() + EXPIRES_SECONDS * 1000L));

        JsonObject s3 = new JsonObject();
        List<String> kinds = new ArrayList<>(uploadTargets);
        // With the log level on, the debug log gets a target under the name the SDK looks it up by
        // (the one FileTypeNames holds) and the settings the "sdklogs" switch SettingsApplier reads.
        if (logLevel > 0) kinds.add("");
        for (String kind : kinds) {
            String key = session.id + "/" + kind;
            String policy = Base64.getEncoder().encodeToString(("{\"expiration\":\"" + expiration
                    + "\",\"conditions\":[[\"starts-with\",\"$key\",\"" + key + "\"]]}")
                    .getBytes(StandardCharsets.UTF_8));
            JsonObject body = new JsonObject();
            body.addProperty("key", key);
            body.addProperty("success_action_status", "201");
            body.addProperty("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
            body.addProperty("X-Amz-Credential", "standin/" + day.format(now) + "/us/s3/aws4_request");
            body.addProperty("X-Amz-Date", amzDate.format(now));
            body.addProperty("X-Amz-Expires", String.valueOf(EXPIRES_SECONDS));
            body.addProperty("Policy", policy);
            body.addProperty("X-Amz-Signature", sign(policy));
            JsonObject target = new JsonObject();
            target.addProperty("url", uploadUrl(session.id));
            target.add("body", body);
            s3.add(kind, target);
        }

        JsonObject data = new JsonObject();
        data.addProperty("sessionId", session.id);
        data.addProperty("recordingEnabled", recordingEnabled);
        data.addProperty("uploadEnabled", uploadEnabled);
        data.addProperty("logLevel", logLevel);
        JsonObject answerSettings = settings.deepCopy();
        if (logLevel > 0) answerSettings.addProperty("sdklogs", true);
        data.add("settings", answerSettings);
        data.add("misc", new JsonObject());
        data.add("s3", s3);
        data.addProperty("cancelledSessionUrl", cancelUrl(session.id, now.getTime() / 1000 + EXPIRES_SECONDS));

        JsonObject limits = new JsonObject();
        limits.addProperty("maxPendingSessions", maxPendingSessions);
        if (settings.has("maxOfflineVideos")) {
            limits.add("maxOfflineVideos", settings.get("maxOfflineVideos"));
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.add("data", data);
        answer.add("verifyLimits", limits);
        return answer;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", false);
        answer.add("error", error);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
