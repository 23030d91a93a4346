package co.elsavia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the library's server, for the tests and the start: answers the library's requests on
 * the loopback address from the places in places.json beside it (geofences near a point, visits,
 * events of a visit, card images), and keeps the events it is sent.
 */
public class ServerStub {
    private final String mAuthToken;
    private final JsonArray mPlaces;
    private final Map<String, List<JsonObject>> mEvents = new ConcurrentHashMap<>();
    private final AtomicInteger mVisitCount = new AtomicInteger();
    private final HttpServer mServer;

    private ServerStub(int port, String authToken) throws IOException {
        mAuthToken = authToken;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The card images are served here, so ":PORT/" in their URLs becomes this server's port.
        try (Scanner data = new Scanner(ServerStub.class.getResourceAsStream("places.json"), "UTF-8")) {
            String json = data.useDelimiter("\\A").next().replace(":PORT/", ":" + mServer.getAddress().getPort() + "/");
            mPlaces = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("places");
        }
        mServer.createContext("/", this::answer);
    }

    public static ServerStub start(int port, String authToken) throws IOException {
        ServerStub stub = new ServerStub(port, authToken);
        stub.mServer.start();
        return stub;
    }

    public void stop() {
        mServer.stop(0);
    }

    public List<JsonObject> getEvents(String visitId) {
        return new ArrayList<>(mEvents.getOrDefault(visitId, Collections.<JsonObject>emptyList()));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        if (!post && path.matches("/images/[\\w-]+\\.png")) {
            // Card images are public, as on an image host: a 16-pixel square, whatever the name.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (!("Bearer " + mAuthToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (!post && path.equals("/geofences")) {
            send(exchange, 200, geofencesNear(exchange.getRequestURI().getQuery()));
        } else if (post && path.equals("/visits")) {
            JsonObject visit = read(exchange);
            for (JsonElement place : mPlaces) {
                if (place.getAsJsonObject().getAsJsonObject("geofence").get("id").equals(visit.get("geofence_id"))) {
                    visit.addProperty("id", "visit-" + mVisitCount.incrementAndGet());
                    for (Map.Entry<String, JsonElement> entry : place.getAsJsonObject().entrySet()) {
                        if (!entry.getKey().equals("geofence")) {
                            visit.add(entry.getKey(), entry.getValue());
                        }
                    }
                    send(exchange, 200, visit.toString());
                    return;
                }
            }
            send(exchange, 404, "{\"error\":\"unknown geofence\"}");
        } else if (post && path.matches("/visits/[^/]+/events")) {
            mEvents.computeIfAbsent(path.split("/")[2], id -> new CopyOnWriteArrayList<>()).add(read(exchange));
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    // The geofences within 50 km of the point in the query, nearest first, as a JSON array.
    private String geofencesNear(String query) {
        Map<String, Double> point = new HashMap<>();
        for (String pair : query.split("&")) {
            point.put(pair.split("=")[0], Double.parseDouble(pair.split("=")[1]));
        }
        double latitude = point.get("latitude");
        double longitude = point.get("longitude");
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement place : mPlaces) {
            JsonObject geofence = place.getAsJsonObject().getAsJsonObject("geofence");
            if (distance(latitude, longitude, geofence) <= 50000) {
                near.add(geofence);
            }
        }
        near.sort(Comparator.comparingDouble(geofence -> distance(latitude, longitude, geofence)));
        return near.toString();
    }

    // Haversine distance in metres from the point to the geofence's centre.
    private static double distance(double lat1, double lon1, JsonObject geofence) {
        double lat2 = geofence.get("latitude").getAsDouble();
        double lon2 = geofence.get("longitude").getAsDouble();
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject read(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
