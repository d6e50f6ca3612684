/*
 * Stand-in for the club's back-end server, for running and testing the app on this machine: a small HTTP server
 * (the JDK's com.sun.net.httpserver) that answers every call the app makes to R.string.api_base_url, on the same
 * paths and methods, checking signed requests the way WebRequest signs them. Members, rounds, reservations, orders
 * and the rest live in memory (state()), seeded from stubs/server/seed.json; what one call changes is what the next
 * read returns. It binds the loopback port named in src/main/res/values/strings.xml (api_base_url), read relative to
 * the working directory, which must be the project root. -Dclubserver.log=true prints each request and its status.
 */
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClubServer {
    /** System property holding a Runnable that stops the running server, whichever class loader started it. */
    static final String STOP_KEY = "clubserver.stop";
    static final String STRINGS_XML = "src/main/res/values/strings.xml";
    static final String SEED = "stubs/server/seed.json";
    /** What the app reports or asks for, kept in order (see log()). */
    static final String[] LOGS = {"analytics", "app_info", "locations", "proximity_receipts", "password_resets", "messages",
        "orders", "event_requests", "resource_requests", "rsvps", "survey_responses"};

    private static final JSONObject STATE = new JSONObject();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static String baseUrl;

    private ClubServer() {}

    // ---------------------------------------------------------------------------------------------- lifecycle

    /** Starts the server once (seeding it on first start); stops a copy that another class loader started. */
    public static synchronized void start() {
        if (server != null) return;
        Object previous = System.getProperties().get(STOP_KEY);
        if (previous instanceof Runnable) ((Runnable) previous).run();
        URI base = URI.create(baseUrl());
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(base.getHost()), base.getPort()), 16);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "clubserver");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.createContext("/", ClubServer::handle);
            s.start();
            server = s;
            System.getProperties().put(STOP_KEY, (Runnable) () -> stop(s, executor));
        } catch (IOException e) {
            throw new IllegalStateException("club server stand-in cannot listen on " + baseUrl(), e);
        }
        synchronized (STATE) {
            if (STATE.length() == 0) reset();
        }
    }

    private static synchronized void stop(HttpServer s, ExecutorService executor) {
        s.stop(0);
        executor.shutdownNow();
        if (server == s) server = null;
    }

    /** Puts the data back as the seed file has it (dates counted from today). */
    public static void reset() {
        synchronized (STATE) {
            for (String key : new ArrayList<>(keys(STATE))) STATE.remove(key);
            try {
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
                for (String key : keys(seed)) {
                    if (!key.startsWith("_")) STATE.put(key, seed.get(key));
                }
                STATE.put("next_id", 5000);
                for (String log : LOGS) STATE.put(log, new JSONArray());
                // Seed entries give days and minutes relative to now; the live data holds dates and times.
                Members.seed();
                Bookings.seed();
                Golf.seed();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot load " + SEED, e);
            }
        }
    }

    /** The live data; synchronize on it to read it while the app is talking to the server. */
    public static JSONObject state() {
        return STATE;
    }

    /** The base URL the app uses (R.string.api_base_url), ending in "/". */
    public static synchronized String baseUrl() {
        if (baseUrl == null) {
            try {
                String xml = new String(Files.readAllBytes(Paths.get(STRINGS_XML)), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<string name=\"api_base_url\">\\s*([^<\\s]+)\\s*</string>").matcher(xml);
                if (!m.find()) throw new IllegalStateException("no api_base_url in " + STRINGS_XML);
                baseUrl = m.group(1).endsWith("/") ? m.group(1) : m.group(1) + "/";
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + STRINGS_XML + " (run from the project root)", e);
            }
        }
        return baseUrl;
    }

    /** Starts the server and keeps it running (the README's start command). */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Club server stand-in listening at " + baseUrl() + " (seed: " + SEED + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------- routing

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean signed;
        final Handler handler;

        Route(String method, String regex, boolean signed, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.signed = signed;
            this.handler = handler;
        }
    }

    private static void on(String method, String regex, boolean signed, Handler handler) {
        ROUTES.add(new Route(method, regex, signed, handler));
    }

    static {
        // Sign-in, profile and club config
        on("POST", "golfers/login", false, Members::login);
        on("PUT", "golfers/pwreset", false, Members::passwordReset);
        on("POST", "golfers", false, Members::signUp);
        on("GET", "clients/([^/]+)/config/(prod|test)\\.json", false, ClubFiles::config);
        on("GET", "clients/([^/]+)/config/locations/(prod|test)\\.json", false, ClubFiles::locationConfig);
        on("GET", "files/(.+)", false, ClubFiles::file);
        on("POST", "golfers/analytics/secure", true, Members::analytics);
        on("GET", "golfers/(\\d+)", true, Members::profile);
        on("PUT", "golfers/(\\d+)", true, Members::update);
        on("PUT", "golfers/(\\d+)/devicetoken", true, Members::deviceToken);
        on("POST", "golfers/(\\d+)/appinfo", true, Members::appInfo);
        on("GET", "golfers/(\\d+)/ghin", true, Members::ghin);
        on("GET", "golfers/(\\d+)/documents", true, Members::documents);
        on("GET", "golfers/(\\d+)/createsharedaccessuser", true, Members::shareAccess);
        // Notifications and surveys
        on("GET", "golfers/(\\d+)/notifications", true, Members::notifications);
        on("PUT", "golfers/(\\d+)/notifications/(\\d+)/delete/secure", true, Members::deleteNotification);
        on("PUT", "golfers/(\\d+)/surveys/(\\d+)/deletenotification", true, Members::deleteSurveyNotification);
        on("PUT", "golfers/(\\d+)/socialevents/([^/]+)", true, Members::rsvp);
        on("PUT", "golfers/(\\d+)/surveys/(\\d+)", true, Members::answerSurvey);
        // Directories, organizations, messaging, presence
        on("GET", "clients/([^/]+)/omembers(?:/([^/]+)(?:/([^/]+))?)?", true, Members::memberDirectory);
        on("GET", "clients/([^/]+)/staff(?:/([^/]+))?", true, Members::staffDirectory);
        on("GET", "flex/([^/]+)/directory/([^/]+)", true, Members::flexDirectory);
        on("GET", "clients/([^/]+)/organizations", true, Members::organizations);
        on("GET", "clients/([^/]+)/available/([^/]+)", true, Members::available);
        on("POST", "clients/([^/]+)/communicate", true, Members::communicate);
        on("POST", "golfers/(\\d+)/rounds/(\\d+)/communicate", true, Members::communicate);
        on("POST", "golfers/(\\d+)/location", true, Members::arrive);
        on("PUT", "golfers/(\\d+)/location", true, Members::leave);
        on("PUT", "golfers/(\\d+)/received_proximity_push/([^/]*)", true, Members::proximityReceipt);
        // Reservations, calendar, resources, food and beverage
        on("GET", "clients/([^/]+)/reservationresourcedays/([^/]+)", true, Bookings::days);
        on("GET", "clients/([^/]+)/reservationresourcedetails/([^/]+)/([^/]+)", true, Bookings::grid);
        on("POST", "clients/([^/]+)/reservationresource/([^/]+)", true, Bookings::reserve);
        on("GET", "golfers/(\\d+)/reservationsactive", true, Bookings::activeReservations);
        on("PUT", "golfers/(\\d+)/reservation/(\\d+)/delete", true, Bookings::deleteReservation);
        on("GET", "clients/([^/]+)/calendar/([^/]+)", true, Bookings::calendar);
        on("POST", "golfers/(\\d+)/eventrequest/([^/]+)", true, Bookings::eventRequest);
        on("GET", "clients/([^/]+)/resource/([^/]+)", true, Bookings::resource);
        on("POST", "golfers/(\\d+)/resourcerequest/([^/]+)", true, Bookings::resourceRequest);
        on("GET", "clients/([^/]+)/service/([^/]+)(?:/([^/]+))?", true, Bookings::service);
        on("GET", "clients/([^/]+)/menu/([^/]+)", true, Bookings::menu);
        on("POST", "golfers/(\\d+)/order", true, Bookings::order);
        on("POST", "golfers/(\\d+)/rounds/(\\d+)/order", true, Bookings::order);
        // Courses, rounds, scores, pace, weather, statistics
        on("GET", "courses/search", true, Golf::search);
        on("GET", "courses/([^/]+)/tees", true, Golf::tees);
        on("GET", "courses/([^/]+)/weather", true, Golf::weather);
        on("POST", "golfers/(\\d+)/rounds", true, Golf::startRound);
        on("GET", "golfers/(\\d+)/rounds", true, Golf::rounds);
        on("PUT", "golfers/(\\d+)/rounds/(\\d+)", true, Golf::updateRound);
        on("GET", "golfers/(\\d+)/rounds/(\\d+)/holes", true, Golf::holes);
        on("PUT", "golfers/(\\d+)/rounds/(\\d+)/hole/(\\d+)", true, Golf::saveHole);
        on("PUT", "golfers/(\\d+)/rounds/(\\d+)/pace", true, Golf::pace);
        on("GET", "golfers/(\\d+)/stats", true, Golf::stats);
    }

    /** One request as the handlers see it. */
    static final class Req {
        final String method;
        final Matcher m;
        final Map<String, String> query;
        final String body;
        final byte[] raw;
        final String contentType;
        final JSONObject golfer;

        Req(String method, Matcher m, Map<String, String> query, byte[] raw, String contentType, JSONObject golfer) {
            this.method = method;
            this.m = m;
            this.query = query;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.contentType = contentType == null ? "" : contentType;
            this.golfer = golfer;
        }

        String p(int group) {
            return m.group(group);
        }

        JSONObject json() {
            if (body.trim().isEmpty()) return new JSONObject();
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new Fail(400);
            }
        }

        int golferId() {
            return golfer.optInt("id");
        }
    }

    /** Ends a request with an HTTP error status and no body (the app reads no error bodies). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status) {
            super("HTTP " + status, null, false, false);
            this.status = status;
        }
    }

    /** A raw reply (files). */
    static final class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            Object result = dispatch(ex);
            if (result instanceof Raw) {
                out = ((Raw) result).bytes;
                type = ((Raw) result).type;
            } else {
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        if (Boolean.getBoolean("clubserver.log")) System.out.println("[clubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, status >= 400 ? -1 : out.length);
            if (status < 400) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Object dispatch(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        // "GET //golfers/7/ghin" parses with authority "golfers": put the target back together as it was sent.
        String rawPath = (uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "") + (uri.getRawPath() == null ? "" : uri.getRawPath());
        String prefix = URI.create(baseUrl()).getRawPath();
        if (!rawPath.startsWith(prefix)) throw new Fail(404);
        String path = decode(rawPath.substring(prefix.length()).replaceFirst("^/+", ""));
        String method = ex.getRequestMethod().toUpperCase();
        byte[] raw = ex.getRequestBody().readAllBytes();

        boolean known = false;
        for (Route route : ROUTES) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            known = true;
            if (!route.method.equals(method)) continue;
            synchronized (STATE) {
                JSONObject golfer = null;
                if (route.signed) {
                    golfer = authenticate(ex, method, rawPath, uri.getRawQuery(), raw);
                    if (golfer == null) throw new Fail(401);
                }
                String regex = route.pattern.pattern();
                if ((regex.startsWith("clients/") || regex.startsWith("flex/")) && !m.group(1).equals(clientId())) throw new Fail(404);
                if (regex.startsWith("golfers/(\\d+)") && golfer != null && golfer.getInt("id") != Integer.parseInt(m.group(1))) {
                    throw new Fail(403);
                }
                return route.handler.handle(new Req(method, m, query(uri.getRawQuery()), raw,
                        ex.getRequestHeaders().getFirst("Content-Type"), golfer));
            }
        }
        throw new Fail(known ? 405 : 404);
    }

    /**
     * The golfer whose salt signs this request, or null. WebRequest signs METHOD, protocol, host of the base URL
     * (no port), the path with its query, and the body, or "" in place of the body when the caller leaves it out.
     */
    private static JSONObject authenticate(HttpExchange ex, String method, String rawPath, String rawQuery, byte[] body) throws Exception {
        String keyId = ex.getRequestHeaders().getFirst("API_KEY_ID");
        String signature = ex.getRequestHeaders().getFirst("API_SIGNATURE");
        if (keyId == null || signature == null) return null;
        JSONObject golfer;
        try {
            golfer = find("golfers", "id", Integer.parseInt(keyId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        if (golfer == null || str(golfer, "salt") == null) return null;
        Set<String> hosts = new LinkedHashSet<>();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        if (hostHeader != null) hosts.add(hostHeader.replaceFirst(":\\d+$", "").replaceAll("^\\[|\\]$", ""));
        hosts.add(URI.create(baseUrl()).getHost());
        String target = rawPath + (rawQuery != null ? "?" + rawQuery : "");
        Set<String> targets = new LinkedHashSet<>(List.of(target, decode(target)));
        Set<String> bodies = new LinkedHashSet<>(List.of(new String(body, StandardCharsets.UTF_8), ""));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(golfer.getString("salt").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] given = signature.trim().getBytes(StandardCharsets.US_ASCII);
        for (String host : hosts) {
            for (String t : targets) {
                for (String b : bodies) {
                    String signed = String.join("\n", method, "http", host, t, b);
                    byte[] expected = Base64.getEncoder().encode(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
                    if (MessageDigest.isEqual(expected, given)) return golfer;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------- helpers

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** The club's client id: the one the app's bundled config names, else the seed's. */
    static String clientId() throws JSONException {
        JSONObject config = ClubFiles.readJson(ClubFiles.CONFIG);
        return config != null && config.has("PacesetterClientID") ? config.optString("PacesetterClientID")
                : STATE.getJSONObject("club").getString("client_id");
    }

    static JSONArray list(String key) throws JSONException {
        JSONArray a = STATE.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            STATE.put(key, a);
        }
        return a;
    }

    static List<JSONObject> all(String key) throws JSONException {
        JSONArray a = list(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** The first element of STATE[key] whose field equals value (compared as text), or null. */
    static JSONObject find(String key, String field, Object value) throws JSONException {
        for (JSONObject o : all(key)) {
            if (o.has(field) && o.get(field).toString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    static JSONObject need(JSONObject o) {
        if (o == null) throw new Fail(404);
        return o;
    }

    /** Removes the elements for which drop holds; returns how many went. */
    static int removeIf(String key, java.util.function.Predicate<JSONObject> drop) throws JSONException {
        JSONArray kept = new JSONArray();
        int removed = 0;
        for (JSONObject o : all(key)) {
            if (drop.test(o)) removed++;
            else kept.put(o);
        }
        STATE.put(key, kept);
        return removed;
    }

    static int nextId() throws JSONException {
        int id = STATE.optInt("next_id", 5000);
        STATE.put("next_id", id + 1);
        return id;
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Appends a record to one of the logs (orders, messages, analytics ...), stamped with the time. */
    static JSONObject log(String key, JSONObject entry) throws JSONException {
        entry.put("at", now());
        list(key).put(entry);
        return entry;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    /** The text of a field, or null when it is missing or JSON null. */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** Paths stored as "/files/x.png" are answered as absolute URLs on this server. */
    static Object url(JSONObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isEmpty()) return JSONObject.NULL;
        if (v.startsWith("http")) return v;
        return baseUrl() + v.replaceFirst("^/+", "");
    }

    static String ago(long epochSeconds) {
        long s = Math.max(0, now() - epochSeconds);
        if (s < 60) return "Just now";
        if (s < 3600) return plural(s / 60, "minute") + " ago";
        if (s < 86400) return plural(s / 3600, "hour") + " ago";
        if (s < 86400 * 30) return plural(s / 86400, "day") + " ago";
        if (s < 86400 * 365) return plural(s / (86400 * 30), "month") + " ago";
        return plural(s / (86400 * 365), "year") + " ago";
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
