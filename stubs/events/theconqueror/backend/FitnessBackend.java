// Stand-in for the app's fitness backend (BuildConfig.BASE_URL_API, endpoints googlefit/*; not reachable from here):
// a small working HTTP server on this machine. It keeps, per access token (header MYACCESSTOKEN), the connection
// status, the posted data and the last-synced times, and answers from them; an unknown or empty token is refused.
// A run points the Google Fit module at it with the system property googlefit.api = url().
package events.theconqueror.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class FitnessBackend {
    private static final String NEVER = "0000-00-00 00:00:00";

    /** What the server keeps for one access token. */
    public static class Account {
        public volatile String connectionStatus = "disabled";
        public volatile String lastSyncedTime = NEVER;
        public volatile String lastSyncedDailyTotalTime = NEVER;
        public final List<JsonObject> distance = new ArrayList<>();
        public final List<JsonObject> dailyTotals = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FitnessBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appv2/googlefit/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/appv2/";
    }

    /** A user signs up: their access token is known from now on. */
    public Account addAccount(String accessToken) {
        return accounts.computeIfAbsent(accessToken, token -> new Account());
    }

    public Account account(String accessToken) {
        return accounts.get(accessToken);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("MYACCESSTOKEN");
        Account account = token == null || token.isEmpty() ? null : accounts.get(token);
        if (account == null) {
            reply(exchange, 401, error("Unknown access token"));
            return;
        }
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/appv2/".length());
        JsonElement body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        }
        JsonObject answer = new JsonObject();
        synchronized (account) {
            switch (call) {
                case "GET googlefit/conq-status":
                    answer.addProperty("success", true);
                    answer.addProperty("connectionStatus", account.connectionStatus);
                    answer.addProperty("lastSyncedTime", account.lastSyncedTime);
                    answer.addProperty("lastSyncedDailyTotalTime", account.lastSyncedDailyTotalTime);
                    break;
                case "POST googlefit/conq-status":
                    String status = body.getAsJsonObject().get("status").getAsString();
                    if (!status.equals("enabled") && !status.equals("disabled")) {
                        answer = error("Unknown status " + status);
                        break;
                    }
                    account.connectionStatus = status;
                    answer.addProperty("success", true);
                    break;
                case "POST googlefit/distance":
                    long lastEnd = 0;
                    for (JsonElement fitData : body.getAsJsonArray()) {
                        account.distance.add(fitData.getAsJsonObject());
                        lastEnd = Math.max(lastEnd, fitData.getAsJsonObject().get("endTime").getAsLong());
                    }
                    if (lastEnd > 0) {
                        account.lastSyncedTime = utc().format(new Date(lastEnd));
                    }
                    answer.addProperty("success", true);
                    break;
                case "POST googlefit/conq-daily-total":
                    Date newest = null;
                    for (JsonElement day : body.getAsJsonArray()) {
                        account.dailyTotals.add(day.getAsJsonObject());
                        Date date = dayDate(day.getAsJsonObject().get("date").getAsString());
                        newest = newest == null || date.after(newest) ? date : newest;
                    }
                    if (newest != null) {
                        account.lastSyncedDailyTotalTime = utc().format(newest);
                    }
                    // minutes between the app's background syncs; 0 keeps its period
                    answer.addProperty("backgroundFrequency", 0);
                    answer.addProperty("lastSyncedTime", account.lastSyncedDailyTotalTime);
                    break;
                default:
                    reply(exchange, 404, error("No such endpoint"));
                    return;
            }
        }
        reply(exchange, 200, answer);
    }

    private static Date dayDate(String date) throws IOException {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            throw new IOException("Bad date " + date, e);
        }
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("errMsg", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
