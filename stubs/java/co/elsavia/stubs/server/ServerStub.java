package co.elsavia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the library's server, for the tests and the start: answers the library's requests on
 * the loopback address from the places in places.json beside it (geofences near a point, visits,
 * events of a visit, card images), and keeps the events it is sent.
 */
public class ServerStub {
    private static final double NEAR_METRES = 50000;
    private static final Pattern EVENTS_PATH = Pattern.compile("/visits/([^/]+)/events");
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/([\\w-]+)\\.png");

    private final String mAuthToken;
    private final List<JsonObject> mPlaces = new ArrayList<>();
    private final Map<String, List<JsonObject>> mEvents = new ConcurrentHashMap<>();
    private final AtomicInteger mVisitCount = new AtomicInteger();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final HttpServer mServer;

    private ServerStub(int port, String authToken) throws IOException {
        mAuthToken = authToken;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String imageBase = "http://localhost:" + mServer.getAddress().getPort() + "/images/";
        InputStream in = ServerStub.class.getResourceAsStream("places.json");
        JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        in.close();
        for (JsonElement place : data.getAsJsonArray("places")) {
            for (JsonElement deck : place.getAsJsonObject().getAsJsonArray("decks")) {
                for (JsonElement card : deck.getAsJsonObject().getAsJsonArray("cards")) {
                    JsonObject cardObject = card.getAsJsonObject();
                    cardObject.addProperty("image_url", imageBase + cardObject.remove("image").getAsString() + ".png");
                }
            }
            mPlaces.add(place.getAsJsonObject());
        }
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 400, "{\"error\":\"bad request\"}");
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.setExecutor(mExecutor);
    }

    public static ServerStub start(int port, String authToken) throws IOException {
        ServerStub stub = new ServerStub(port, authToken);
        stub.mServer.start();
        return stub;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public List<JsonObject> getEvents(String visitId) {
        List<JsonObject> events = mEvents.get(visitId);
        if (events == null) {
            return new ArrayList<>();
        }
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher events = EVENTS_PATH.matcher(path);
        Matcher image = IMAGE_PATH.matcher(path);
        // Card images are public, as on an image host; everything else needs the token.
        if (!image.matches() && !("Bearer " + mAuthToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (method.equals("GET") && path.equals("/geofences")) {
            send(exchange, 200, geofencesNear(exchange.getRequestURI().getRawQuery()).toString());
        } else if (method.equals("POST") && path.equals("/visits")) {
            JsonObject visit = readBody(exchange);
            JsonObject place = placeOf(visit.has("geofence_id") ? visit.get("geofence_id").getAsString() : null);
            if (place == null) {
                send(exchange, 404, "{\"error\":\"unknown geofence\"}");
                return;
            }
            visit.addProperty("id", "visit-" + mVisitCount.incrementAndGet());
            for (String key : new String[] {"location", "organization", "keep_alive_time", "beacon_regions", "touchpoints", "decks"}) {
                visit.add(key, place.get(key).deepCopy());
            }
            send(exchange, 200, visit.toString());
        } else if (events.matches() && method.equals("POST")) {
            JsonObject event = readBody(exchange);
            List<JsonObject> list = mEvents.computeIfAbsent(events.group(1), k -> Collections.synchronizedList(new ArrayList<JsonObject>()));
            list.add(event);
            send(exchange, 200, "{}");
        } else if (events.matches() && method.equals("GET")) {
            send(exchange, 200, new Gson().toJson(getEvents(events.group(1))));
        } else if (image.matches() && method.equals("GET")) {
            // A solid square whose colour comes from the name; setRGB needs no graphics environment.
            BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            int colour = image.group(1).hashCode() & 0xffffff;
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    picture.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private JsonArray geofencesNear(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        final double latitude = Double.parseDouble(params.get("latitude"));
        final double longitude = Double.parseDouble(params.get("longitude"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject place : mPlaces) {
            if (distance(latitude, longitude, place.getAsJsonObject("geofence")) <= NEAR_METRES) {
                near.add(place.getAsJsonObject("geofence"));
            }
        }
        Collections.sort(near, (a, b) -> Double.compare(distance(latitude, longitude, a), distance(latitude, longitude, b)));
        JsonArray array = new JsonArray();
        for (JsonObject geofence : near) {
            JsonObject copy = geofence.deepCopy();
            copy.addProperty("object", "geofence");
            array.add(copy);
        }
        return array;
    }

    private JsonObject placeOf(String geofenceId) {
        for (JsonObject place : mPlaces) {
            if (place.getAsJsonObject("geofence").get("id").getAsString().equals(geofenceId)) {
                return place;
            }
        }
        return null;
    }

    // Haversine distance in metres from the point to the geofence's centre.
    private static double distance(double lat1, double lon1, JsonObject geofence) {
        double lat2 = geofence.get("latitude").getAsDouble();
        double lon2 = geofence.get("longitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
