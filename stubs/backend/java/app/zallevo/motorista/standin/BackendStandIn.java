/*
 * Stand-in for the app's backend, which can't be had here: a small HTTPS server on 127.0.0.1:443
 * that serves the paths and actions the app calls, with its state in memory, seeded by its caller
 * as the backend's other clients would seed it. The build's hosts file and trust store point the
 * app's fixed host names (rides.example, driver-app.example, driver-api.example) at it.
 *
 *   rides.example       /app/api/auth.php, /api/auth.php   register_fcm_token, revoke_fcm_token
 *   rides.example       /app/api/driver.php                get_available_rides, accept_ride, decline_ride
 *   driver-app.example  /app/api/driver.php                ping_location
 *   driver-api.example  /app/api/driver.php                get_available_rides
 */
package app.zallevo.motorista.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {

    /** A driver account and what the backend keeps of it. */
    public static final class Driver {
        public final int id;
        public final String sessionToken;
        public volatile boolean online;
        public volatile String fcmToken;
        /** The last ping_location fields as sent (lat, lng, heading, gps_accuracy, gps_timestamp). */
        public final Map<String, String> lastLocation = new HashMap<>();

        Driver(int id, String sessionToken, boolean online) {
            this.id = id;
            this.sessionToken = sessionToken;
            this.online = online;
        }
    }

    /** One request that reached the server. */
    public static final class Request {
        public final String host;
        public final String path;
        public final String action;
        public final Map<String, String> params;
        public final int status;

        Request(String host, String path, String action, Map<String, String> params, int status) {
            this.host = host;
            this.path = path;
            this.action = action;
            this.params = params;
            this.status = status;
        }
    }

    private static final List<String> SESSION_COOKIES =
            Arrays.asList("zallevo_d_token", "zallevo_driver_token", "uniapp_d_token", "scriptimob_d_token");

    private static BackendStandIn instance;

    private final HttpsServer server;
    private final Map<String, Driver> driversBySession = new HashMap<>();
    private final Set<Integer> availableRides = new LinkedHashSet<>();
    private final Map<Integer, Integer> acceptedRides = new LinkedHashMap<>();
    private final List<int[]> declines = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> removedPaths = new LinkedHashSet<>();

    /** Starts the server once for this JVM (port 443 needs root) and returns it, emptied. */
    public static synchronized BackendStandIn start() throws Exception {
        if (instance == null) {
            instance = new BackendStandIn(System.getProperty("backend.keystore"));
        }
        instance.reset();
        return instance;
    }

    private BackendStandIn(String keystorePath) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public synchronized void reset() {
        driversBySession.clear();
        availableRides.clear();
        acceptedRides.clear();
        declines.clear();
        requests.clear();
        removedPaths.clear();
    }

    /** Serves the path no more (404), as a deployment without it would. */
    public synchronized void removePath(String path) {
        removedPaths.add(path);
    }

    public synchronized Driver addDriver(int id, String sessionToken, boolean online) {
        Driver driver = new Driver(id, sessionToken, online);
        driversBySession.put(sessionToken, driver);
        return driver;
    }

    public synchronized void addAvailableRide(int rideId) {
        availableRides.add(rideId);
    }

    /** The driver that accepted the ride, or 0. */
    public synchronized int acceptedBy(int rideId) {
        Integer driverId = acceptedRides.get(rideId);
        return driverId != null ? driverId : 0;
    }

    /** The {driver id, ride id} pairs of the declines recorded. */
    public synchronized List<int[]> declines() {
        return new ArrayList<>(declines);
    }

    /** The requests received so far, with the given action (every request for null). */
    public synchronized List<Request> requests(String action) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (action == null || action.equals(request.action)) found.add(request);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        String action = params.getOrDefault("action", "");

        int[] status = {200};
        String body;
        synchronized (this) {
            body = route(exchange, host, path, action, params, status);
            requests.add(new Request(host, path, action, params, status[0]));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(HttpExchange exchange, String host, String path, String action,
            Map<String, String> params, int[] status) {
        boolean auth = host.equals("rides.example") && (path.equals("/app/api/auth.php") || path.equals("/api/auth.php"));
        boolean driverApi = path.equals("/app/api/driver.php");
        boolean known = auth && (action.equals("register_fcm_token") || action.equals("revoke_fcm_token"))
                || driverApi && host.equals("rides.example")
                        && (action.equals("get_available_rides") || action.equals("accept_ride") || action.equals("decline_ride"))
                || driverApi && host.equals("driver-app.example") && action.equals("ping_location")
                || driverApi && host.equals("driver-api.example") && action.equals("get_available_rides");
        if (!known || removedPaths.contains(path)) {
            status[0] = 404;
            return failure("Rota ou ação desconhecida");
        }

        // The revoke carries only the FCM token it revokes.
        if (action.equals("revoke_fcm_token")) {
            String fcmToken = params.get("fcm_token");
            for (Driver driver : driversBySession.values()) {
                if (fcmToken != null && fcmToken.equals(driver.fcmToken)) driver.fcmToken = null;
            }
            return "{\"success\":true,\"message\":\"Token revogado\"}";
        }

        Driver driver = driversBySession.get(sessionToken(exchange, params));
        if (driver == null) {
            status[0] = 401;
            return failure("Sessão inválida ou expirada");
        }
        switch (action) {
            case "register_fcm_token":
                driver.fcmToken = params.get("fcm_token");
                return "{\"success\":true,\"message\":\"Token FCM registrado\"}";
            case "accept_ride": {
                int rideId = parseInt(params.get("ride_id"));
                if (!availableRides.remove(rideId)) {
                    return failure("Esta corrida já foi aceita por outro motorista.");
                }
                acceptedRides.put(rideId, driver.id);
                return "{\"success\":true,\"message\":\"Corrida aceita!\"}";
            }
            case "decline_ride":
                declines.add(new int[] {driver.id, parseInt(params.get("ride_id"))});
                return "{\"success\":true}";
            case "ping_location":
                for (String field : Arrays.asList("lat", "lng", "heading", "gps_accuracy", "gps_timestamp")) {
                    driver.lastLocation.put(field, params.get(field));
                }
                return driverState(driver) + "}";
            default: // get_available_rides
                return driverState(driver) + ",\"available_rides\":" + rideList(availableRides) + "}";
        }
    }

    /** The opening of a reply: success, driver_id, is_online and active_rides (the rides it accepted). */
    private String driverState(Driver driver) {
        List<Integer> active = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : acceptedRides.entrySet()) {
            if (entry.getValue() == driver.id) active.add(entry.getKey());
        }
        return "{\"success\":true,\"driver_id\":" + driver.id + ",\"is_online\":" + driver.online
                + ",\"active_rides\":" + rideList(active);
    }

    private static String rideList(Iterable<Integer> rideIds) {
        StringBuilder rides = new StringBuilder("[");
        for (int rideId : rideIds) {
            if (rides.length() > 1) rides.append(',');
            rides.append("{\"id\":").append(rideId).append('}');
        }
        return rides.append(']').toString();
    }

    /** The session: a known auth cookie, else the Authorization bearer, else the auth_token field. */
    private static String sessionToken(HttpExchange exchange, Map<String, String> params) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String part : cookies.split(";\\s*")) {
                int eq = part.indexOf('=');
                if (eq > 0 && SESSION_COOKIES.contains(part.substring(0, eq).trim().toLowerCase())) {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring("Bearer ".length()).trim();
        }
        return params.get("auth_token");
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":\"" + message + "\"}";
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toByteArray();
    }
}
