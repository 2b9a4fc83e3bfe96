/*
 * Stand-in for the app's web server, the map service and the notification hub: one server for
 * every host they name. It answers all /api/<Controller>/<action> calls of the app's WS* classes
 * by working on data.json (beside this file) in memory, for the life of the JVM, and serves:
 *   Map service calls (/styling/, /map/, /traffic/) need a subscription-key query parameter of the data's
 *   mapSubscriptionKeys, else 401 (there are no access tokens, so a signed-in call is refused too):
 *   GET  /styling/styles?api-version=2.0   the style definitions {"styles":[{name,theme}]} (StyleBuilder.StyleService)
 *   GET  /styling/styles/<name>            a style document for the map view: the base vector tiles (none in
 *        "satellite"), the imagery (satellite styles), each with a dynamic attribution of its tileset, the traffic
 *        flow layers microsoft.maps.base.flow.<absolute|relative|relative-delay>.line (hidden), and the data's
 *        mapOceans as a geojson source under the fill layer "Ocean"
 *   GET  /map/attribution?tilesetId=&zoom=&bounds=w,s,e,n   {"copyrights":[..]}: the data's mapCopyrights of the
 *        tileset whose bbox (if any) meets the bounds and whose minZoom (if any) the zoom reaches
 *   GET  /search/address/json?query=<text>[&limit=n]   address search over the data's places and POIs:
 *        {"results":[{"position":{"lat","lon"},"address":{"freeformAddress",...}}]} (beans/AzurePlace)
 *   POST /<hub>/registrations  {"token":..,"tags":[..]}  the hub registration (any hub name, e.g.
 *        /hub/registrations): {"registrationId":..}, the same id again for a token already registered
 *   GET  /images/poi/<icon>, /images/dashboard/<file>.png|.svg   the icons named in the data (generated)
 * Errors are non-2xx with {"Message":..}; calls whose app handler reads only arrays get the message
 * as plain text, so the app's array handler still hears of the failure.
 * HTTPS on the loopback address, port 443 (key store: system property stub.keystore, default target/tls/server.p12,
 * password changeit, made by build/certs.sh) and plain HTTP on port 80 (the POI icons).
 * Clients reach it with -Djdk.net.hosts.file=target/tls/hosts -Djavax.net.ssl.trustStore=target/tls/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. Users and passwords: the persons of data.json.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static server.Api.Fail;
import static server.Api.obj;
import static server.Api.rows;
import static server.Api.s;

public final class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * Starts the server once per JVM; later calls do nothing. The mark is a system property, so it
     * holds across class loaders (each Robolectric sandbox loads this class again).
     */
    public static synchronized void start() {
        if (System.getProperty("stub.server.started") != null) return;
        try {
            Api.load(data());
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", StubServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // Started from a daemon thread, so the servers' own threads do not keep a test JVM alive.
            Thread starter = new Thread(() -> {
                https.start();
                http.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("stub.server.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on the loopback address, ports 443 (HTTPS) and 80 (HTTP)");
        Thread.currentThread().join();
    }

    /** data.json from the class path, else from stubs/server/ under the working directory. */
    private static String data() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/server/data.json"))), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] body;
        int code = 200;
        try {
            String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object out;
            synchronized (Api.class) {
                Map<String, String> q = query(x.getRequestURI().getRawQuery());
                if (path.matches("/(styling|map|traffic)/.*")
                        && !Api.db.getAsJsonArray("mapSubscriptionKeys").contains(new JsonPrimitive(q.getOrDefault("subscription-key", ""))))
                    throw new Fail(401, "A valid subscription key is needed");
                out = route(path, q, in);
            }
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = path.endsWith(".svg") ? "image/svg+xml" : "image/png";
            } else {
                body = GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            if (f.text) type = "text/plain; charset=utf-8";
            body = (f.text ? f.getMessage() : GSON.toJson(obj("Message", f.getMessage()))).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            body = GSON.toJson(obj("Message", e.toString())).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Object route(String path, Map<String, String> q, String body) {
        if (path.startsWith("/api/")) return Api.call(path, body);
        if (path.equals("/styling/styles")) return obj("styles", Api.db.get("mapStyles"));
        if (path.startsWith("/styling/styles/")) return style(path.substring("/styling/styles/".length()));
        if (path.equals("/map/attribution")) return attribution(q.get("tilesetId"), Integer.parseInt(q.get("zoom")), q.get("bounds").split(","));
        if (path.startsWith("/search/")) return search(q.getOrDefault("query", ""), Integer.parseInt(q.getOrDefault("limit", "10")));
        if (path.matches("/[^/]+/registrations")) return register(JsonParser.parseString(body).getAsJsonObject());
        if (path.startsWith("/images/")) return image(path);
        throw new Fail(404, "Not found: " + path);
    }

    private static JsonObject style(String name) {
        for (JsonObject st : rows("mapStyles"))
            if (s(st, "name").equals(name)) {
                JsonObject sources = new JsonObject();
                JsonArray layers = new JsonArray();
                layers.add(obj("id", "background", "type", "background",
                        "paint", obj("background-color", "dark".equals(s(st, "theme")) ? "#1D2733" : "#F2EFE9")));
                if (name.startsWith("satellite")) {
                    sources.add("imagery", tiles("raster", "map/tile?api-version=2.0&tilesetId=microsoft.imagery", "microsoft.imagery"));
                    layers.add(obj("id", "microsoft.maps.base.imagery", "type", "raster", "source", "imagery"));
                }
                if (!name.equals("satellite")) sources.add("vectorTiles", tiles("vector", "map/tile?api-version=2.0&tilesetId=microsoft.base", "microsoft.base"));
                sources.add("oceans", obj("type", "geojson", "data", Api.db.get("mapOceans")));
                layers.add(obj("id", "Ocean", "type", "fill", "source", "oceans"));
                sources.add("trafficFlow", tiles("vector", "traffic/flow/tile/pbf?api-version=1.0", null));
                for (String mode : new String[]{"absolute", "relative", "relative-delay"})
                    layers.add(obj("id", "microsoft.maps.base.flow." + mode + ".line", "type", "line", "source", "trafficFlow",
                            "source-layer", "Traffic flow", "layout", obj("visibility", "none")));
                return obj("version", 8, "name", name, "sources", sources, "layers", layers);
            }
        throw new Fail(404, "No style " + name);
    }

    private static JsonObject tiles(String type, String path, String tileset) {
        JsonArray tiles = new JsonArray();
        tiles.add("https://{{azMapsDomain}}/" + path + "&zoom={z}&x={x}&y={y}");
        return obj("type", type, "tiles", tiles, "attribution", tileset == null ? null
                : "<span data-azure-maps-attribution-tileset=\"" + tileset + "\" data-azure-maps-attribution-dynamic=\"true\"></span>");
    }

    private static JsonObject attribution(String tileset, int zoom, String[] bounds) {
        JsonArray copyrights = new JsonArray();
        for (JsonObject c : rows("mapCopyrights")) {
            JsonArray box = c.getAsJsonArray("bbox");
            if (s(c, "tilesetId").equals(tileset) && (c.get("minZoom") == null || zoom >= Api.i(c, "minZoom"))
                    && (box == null || box.get(0).getAsDouble() <= Double.parseDouble(bounds[2]) && box.get(2).getAsDouble() >= Double.parseDouble(bounds[0])
                    && box.get(1).getAsDouble() <= Double.parseDouble(bounds[3]) && box.get(3).getAsDouble() >= Double.parseDouble(bounds[1])))
                copyrights.add(s(c, "text"));
        }
        return obj("formatVersion", "0.0.1", "copyrights", copyrights);
    }

    /** Places and POIs whose name and address hold every word of the text. */
    private static JsonObject search(String text, int limit) {
        JsonArray results = new JsonArray();
        for (JsonObject poi : rows("pois")) {
            JsonObject loc = poi.getAsJsonObject("location");
            if (loc != null && s(poi, "address") != null && !s(poi, "address").isEmpty() && matches(s(poi, "name") + " " + s(poi, "address"), text))
                results.add(obj("type", "POI", "position", obj("lat", Api.d(loc, "latitude"), "lon", Api.d(loc, "longitude")),
                        "address", obj("freeformAddress", s(poi, "address"))));
        }
        for (JsonObject pl : rows("places"))
            if (matches(s(pl, "freeformAddress") + " " + s(pl, "municipality") + " " + s(pl, "municipalitySubdivision"), text)) {
                JsonObject address = Api.copy(pl, "lat", "lon");
                results.add(obj("type", "Point Address", "position", obj("lat", Api.d(pl, "lat"), "lon", Api.d(pl, "lon")), "address", address));
            }
        while (results.size() > limit) results.remove(results.size() - 1);
        return obj("summary", obj("query", text, "numResults", results.size()), "results", results);
    }

    private static boolean matches(String where, String text) {
        for (String w : text.toLowerCase().split("[\\s,]+")) if (!where.toLowerCase().contains(w)) return false;
        return !text.trim().isEmpty();
    }

    private static JsonObject register(JsonObject q) {
        if (s(q, "token") == null || s(q, "token").isEmpty()) throw new Fail(400, "A registration needs a token");
        JsonObject reg = Api.row("hubRegistrations", "token", s(q, "token"));
        if (reg == null) Api.db.getAsJsonArray("hubRegistrations").add(reg = obj("registrationId", "reg-" + Api.id(), "token", s(q, "token")));
        Api.set(reg, q, "tags");
        return obj("registrationId", s(reg, "registrationId"));
    }

    /** A POI category icon in its colour, or a dashboard icon (green when active, else grey). */
    private static byte[] image(String path) {
        String color = null;
        for (JsonObject c : rows("poiCategories")) if (path.equals("/images/poi/" + s(c, "icon"))) color = s(c, "hexColor");
        for (JsonObject d : rows("dashboards"))
            for (JsonObject v : rows(d, "values"))
                if (s(v, "icon") != null && s(v, "icon").endsWith(path)) color = Api.b(v, "active") ? "#43A047" : "#9E9E9E";
        if (color == null) throw new Fail(404, "No image " + path);
        if (path.endsWith(".svg"))
            return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\"><circle cx=\"24\" cy=\"24\" r=\"20\" fill=\""
                    + color + "\"/></svg>").getBytes(StandardCharsets.UTF_8);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, Color.decode(color).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
