// Stand-in for the app's backend API (all calls of httpclient/IRest), the connectivity check
// (generate_204) and the speed-test file (10MB.zip): an in-process HTTP server on loopback that keeps
// what it is sent in memory and answers only from that.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer {

    private static final String TAG = BackendServer.class.getSimpleName();

    private static final String JSON = "application/json; charset=UTF-8";

    private static final long ZIP_LENGTH = 10L * 1024 * 1024;

    private static final int[] CHANNELS_5GHZ = {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112,
            116, 120, 124, 128, 132, 136, 140, 144, 149, 153, 157, 161, 165};

    /** OUI (six upper-case hex digits) -> brand as the brand service names it. */
    private static final Map<String, String> OUI_BRANDS = new HashMap<>();

    static {
        putBrand("TP-Link Technologies", "50C7BF", "F4F26D", "C04A00", "14CC20", "EC086B");
        putBrand("ASUSTek Computer Inc.", "001D60", "2C56DC", "AC220B", "1C872C");
        putBrand("Zyxel Communications Corporation", "00A0C5", "001349", "404A03");
        putBrand("Huawei Technologies Co., Ltd.", "00E0FC", "001882", "00259E");
        putBrand("NETGEAR", "00095B", "00146C", "001E2A", "0024B2", "C03F0E");
        putBrand("AirTies Wireless Networks", "001CA8", "182861", "8841FC");
    }

    private static void putBrand(String brand, String... ouis) {
        for (String oui : ouis) {
            OUI_BRANDS.put(oui, brand);
        }
    }

    private final Gson gson = new Gson();
    private final Object lock = new Object();
    private final Map<String, List<String>> received = new HashMap<>();
    /** Upper-case MAC -> Router record. */
    private final Map<String, JsonObject> routers = new LinkedHashMap<>();
    /** Upper-case MAC -> Device record. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Upper-case device MAC -> (upper-case router MAC -> bound Router). */
    private final Map<String, Map<String, JsonObject>> boundRouters = new HashMap<>();
    /** Upper-case modem MAC -> last speed, as sent. */
    private final Map<String, String> lastSpeeds = new HashMap<>();
    private int nextDeviceId = 1;

    private final Http http;

    private BackendServer() {
        http = new Http();
    }

    /** Binds 127.0.0.1 on a free port, starts serving and returns the server. */
    public static BackendServer start() {
        BackendServer server = new BackendServer();
        try {
            server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException("BackendServer could not start", e);
        }
        System.out.println(TAG + " listening on " + server.baseUrl());
        return server;
    }

    public int getPort() {
        return http.getListeningPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Points this JVM's app code here: the three API base URLs, and plain-HTTP fetches of other
     * hosts through this server as proxy (loopback stays direct through the default nonProxyHosts).
     */
    public void useFromThisJvm() {
        System.setProperty("ambeent.api.url", baseUrl());
        System.setProperty("ambeent.api.url50", baseUrl());
        System.setProperty("ambeent.api.urlweb", baseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /**
     * The bodies received for a key such as "POST Measurement" or "GET Device/<mac>/routers" (""
     * for a request without one), in arrival order.
     */
    public List<String> received(String key) {
        synchronized (lock) {
            List<String> bodies = received.get(key);
            return bodies == null ? Collections.<String>emptyList() : new ArrayList<>(bodies);
        }
    }

    /** The stored Router record as JSON, or null. */
    public String router(String mac) {
        synchronized (lock) {
            JsonObject record = routers.get(key(mac));
            return record == null ? null : gson.toJson(record);
        }
    }

    /** Forgets everything it was sent. */
    public void reset() {
        synchronized (lock) {
            received.clear();
            routers.clear();
            devices.clear();
            boundRouters.clear();
            lastSpeeds.clear();
        }
    }

    public void stop() {
        http.stop();
    }

    //##############################################################################################

    private class Http extends NanoHTTPD {

        Http() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Response response;
            try {
                response = route(session);
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                    | NumberFormatException e) {
                response = text(Response.Status.BAD_REQUEST, "Bad JSON: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                response = text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
            }
            System.out.println(TAG + ": " + session.getMethod() + " " + session.getUri()
                    + (session.getQueryParameterString() != null ? "?" + session.getQueryParameterString() : "")
                    + " -> " + response.getStatus().getRequestStatus());
            return response;
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false;
        }
    }

    private NanoHTTPD.Response route(NanoHTTPD.IHTTPSession session) throws IOException {
        String uri = session.getUri();
        NanoHTTPD.Method method = session.getMethod();

        if (uri.endsWith("/10MB.zip")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/zip",
                    new ZeroStream(ZIP_LENGTH), ZIP_LENGTH);
        }
        // A request in absolute form, which is what reaches this server when it acts as the JVM's
        // HTTP proxy, gets an empty 204 whatever host and path it names, unless the path ends in
        // /10MB.zip; the named host would answer with its own content instead.
        if (!uri.startsWith("/") || uri.endsWith("/generate_204")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, null, "");
        }

        String body = null;
        if (method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PATCH || method == NanoHTTPD.Method.PUT) {
            body = readBody(session);
        }

        String path = uri;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] seg = path.split("/");
        for (int i = 0; i < seg.length; i++) {
            seg[i] = decode(seg[i]);
        }
        String name = seg[0].toLowerCase(Locale.ENGLISH);

        synchronized (lock) {
            String key = method.name() + " " + path;
            List<String> bodies = received.get(key);
            if (bodies == null) {
                bodies = new ArrayList<>();
                received.put(key, bodies);
            }
            bodies.add(body == null ? "" : body);

            switch (method) {
                case GET:
                    if (name.equals("router") && seg.length == 3 && seg[1].equalsIgnoreCase("get")) {
                        return jsonOrNotFound(routers.get(key(seg[2])));
                    }
                    if (name.equals("device") && seg.length == 2) {
                        return jsonOrNotFound(devices.get(key(seg[1])));
                    }
                    if (name.equals("device") && seg.length == 3 && seg[2].equalsIgnoreCase("routers")) {
                        Map<String, JsonObject> bound = boundRouters.get(key(seg[1]));
                        JsonArray array = new JsonArray();
                        if (bound != null) {
                            for (JsonObject r : bound.values()) {
                                array.add(r);
                            }
                        }
                        return json(array);
                    }
                    if (name.equals("brandcheck") && seg.length == 2) {
                        String brand = OUI_BRANDS.get(oui(seg[1]));
                        return json(new JsonPrimitive(brand == null ? "unknown" : brand));
                    }
                    break;
                case POST:
                    if (name.equals("measurement") && seg.length == 1) {
                        return postMeasurement(body);
                    }
                    if (name.equals("router") && seg.length == 1) {
                        JsonObject record = object(body);
                        String mac = string(record, "macAddress");
                        if (mac == null) {
                            return text(NanoHTTPD.Response.Status.BAD_REQUEST, "macAddress missing");
                        }
                        routers.put(key(mac), record);
                        return json(record);
                    }
                    if (name.equals("device") && seg.length == 1) {
                        JsonObject device = object(body);
                        String mac = string(device, "macAddress");
                        if (mac == null) {
                            return text(NanoHTTPD.Response.Status.BAD_REQUEST, "macAddress missing");
                        }
                        if (string(device, "id") == null) {
                            device.addProperty("id", "device-" + nextDeviceId++);
                        }
                        devices.put(key(mac), device);
                        return json(device);
                    }
                    if (name.equals("device") && seg.length == 2) {
                        JsonObject router = object(body);
                        String routerMac = string(router, "macAddress");
                        Map<String, JsonObject> bound = boundRouters.get(key(seg[1]));
                        if (bound == null) {
                            bound = new LinkedHashMap<>();
                            boundRouters.put(key(seg[1]), bound);
                        }
                        bound.put(routerMac == null ? "#" + bound.size() : key(routerMac), router);
                        return json(router);
                    }
                    if (name.equals("speedtest") && seg.length == 1) {
                        JsonObject speedTest = object(body);
                        String modemMac = string(speedTest, "modemMac");
                        String speed = string(speedTest, "speed");
                        if (modemMac != null && speed != null) {
                            lastSpeeds.put(key(modemMac), speed);
                        }
                        return ok();
                    }
                    if (name.equals("speedtest") && seg.length == 2 && seg[1].equalsIgnoreCase("lastSpeedTest")) {
                        List<String> macs = session.getParameters().get("macAddress");
                        String mac = macs == null || macs.isEmpty() ? null : macs.get(0);
                        String speed = mac == null ? null : lastSpeeds.get(key(mac));
                        if (speed == null) {
                            return notFound();
                        }
                        JsonObject answer = new JsonObject();
                        answer.addProperty("speed", speed);
                        return json(answer);
                    }
                    if (name.equals("optimization") && seg.length == 1) {
                        return checkOptimization(body);
                    }
                    if ((name.equals("ping") || name.equals("unsupportedrouter") || name.equals("streaming"))
                            && seg.length == 1) {
                        object(body);
                        return ok();
                    }
                    break;
                case PATCH:
                    if (name.equals("optimization") && seg.length == 1) {
                        object(body);
                        return ok();
                    }
                    if (name.equals("device") && seg.length == 1) {
                        return patchDevice(object(body));
                    }
                    break;
                default:
                    break;
            }
        }
        return notFound();
    }

    /** Keeps the group (in received) and a Router record per measured BSSID. */
    private NanoHTTPD.Response postMeasurement(String body) {
        JsonObject group = object(body);
        String country = string(group, "country");
        JsonElement measurements = group.get("measurements");
        if (measurements != null && measurements.isJsonArray()) {
            for (JsonElement element : measurements.getAsJsonArray()) {
                JsonObject measurement = element.getAsJsonObject();
                String mac = string(measurement, "macAddress");
                if (mac == null) {
                    continue;
                }
                JsonObject record = routers.get(key(mac));
                if (record == null) {
                    record = new JsonObject();
                    routers.put(key(mac), record);
                }
                record.addProperty("macAddress", mac);
                copy(measurement, record, "ssid");
                copy(measurement, record, "rssi");
                copy(measurement, record, "channel");
                if (country != null) {
                    record.addProperty("country", country);
                }
            }
        }
        return ok();
    }

    /** Updates the device found by id, else by macAddress, with the fields sent. */
    private NanoHTTPD.Response patchDevice(JsonObject patch) {
        JsonObject device = null;
        String id = string(patch, "id");
        if (id != null) {
            for (JsonObject d : devices.values()) {
                if (id.equals(string(d, "id"))) {
                    device = d;
                    break;
                }
            }
        }
        String mac = string(patch, "macAddress");
        if (device == null && mac != null) {
            device = devices.get(key(mac));
        }
        if (device == null) {
            return notFound();
        }
        String storedId = string(device, "id");
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            device.add(entry.getKey(), entry.getValue());
        }
        if (storedId != null) {
            device.addProperty("id", storedId);
        }
        return json(device);
    }

    /** Maps each listed 5 GHz MAC with a stored record to its least-interfered 5 GHz channel. */
    private NanoHTTPD.Response checkOptimization(String body) {
        JsonObject request = object(body);
        JsonObject answer = new JsonObject();
        JsonElement fiveGHz = request.get("5");
        if (fiveGHz != null && fiveGHz.isJsonArray()) {
            for (JsonElement element : fiveGHz.getAsJsonArray()) {
                String mac = element.getAsString();
                if (!routers.containsKey(key(mac))) {
                    continue;
                }
                int best = CHANNELS_5GHZ[0];
                double bestInterference = Double.MAX_VALUE;
                for (int channel : CHANNELS_5GHZ) {
                    double interference = 0;
                    for (Map.Entry<String, JsonObject> other : routers.entrySet()) {
                        if (other.getKey().equals(key(mac))) {
                            continue;
                        }
                        Integer otherChannel = integer(other.getValue(), "channel");
                        Integer otherRssi = integer(other.getValue(), "rssi");
                        if (otherChannel != null && otherRssi != null && otherChannel == channel) {
                            interference += Math.pow(10, otherRssi / 10.0);
                        }
                    }
                    if (interference < bestInterference) {
                        bestInterference = interference;
                        best = channel;
                    }
                }
                answer.addProperty(mac, best);
            }
        }
        return json(answer);
    }

    //##############################################################################################

    private static String readBody(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) {
            return "";
        }
        int n = Integer.parseInt(length.trim());
        byte[] buffer = new byte[n];
        InputStream in = session.getInputStream();
        int read = 0;
        while (read < n) {
            int r = in.read(buffer, read, n - read);
            if (r < 0) {
                break;
            }
            read += r;
        }
        return new String(buffer, 0, read, StandardCharsets.UTF_8);
    }

    private static String decode(String segment) {
        if (segment.indexOf('%') < 0) {
            return segment;
        }
        try {
            return URLDecoder.decode(segment, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return segment;
        }
    }

    private static String key(String mac) {
        return mac.trim().toUpperCase(Locale.ENGLISH);
    }

    /** First three octets of a MAC as six upper-case hex digits. */
    private static String oui(String mac) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ENGLISH);
        return hex.length() < 6 ? hex : hex.substring(0, 6);
    }

    private JsonObject object(String body) {
        JsonElement element = gson.fromJson(body, JsonElement.class);
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException("a JSON object is expected");
        }
        return element.getAsJsonObject();
    }

    private static String string(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Integer integer(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null || element.isJsonNull() ? null : (int) Math.round(element.getAsDouble());
    }

    private static void copy(JsonObject from, JsonObject to, String member) {
        JsonElement element = from.get(member);
        if (element != null && !element.isJsonNull()) {
            to.add(member, element);
        }
    }

    private NanoHTTPD.Response json(JsonElement element) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, JSON, gson.toJson(element));
    }

    private NanoHTTPD.Response jsonOrNotFound(JsonElement element) {
        return element == null ? notFound() : json(element);
    }

    private static NanoHTTPD.Response ok() {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, JSON, "{}");
    }

    private static NanoHTTPD.Response notFound() {
        return text(NanoHTTPD.Response.Status.NOT_FOUND, "Not Found");
    }

    private static NanoHTTPD.Response text(NanoHTTPD.Response.Status status, String text) {
        return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, text);
    }

    /** Yields a fixed number of bytes without holding them. */
    private static class ZeroStream extends InputStream {

        private long remaining;

        ZeroStream(long length) {
            remaining = length;
        }

        @Override
        public int read() {
            if (remaining <= 0) {
                return -1;
            }
            remaining--;
            return 0;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (remaining <= 0) {
                return -1;
            }
            int n = (int) Math.min(len, remaining);
            Arrays.fill(b, off, off + n, (byte) 0);
            remaining -= n;
            return n;
        }

        @Override
        public int available() {
            return (int) Math.min(Integer.MAX_VALUE, remaining);
        }
    }
}
