package co.elsavia.core.network;

import android.content.Context;
import android.util.Log;

import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVVisit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks JSON to the server at the base URL, with the auth token on every request: the geofences
 * near a point, posting a visit, and tracking events of a visit.
 */
public class NetworkManager {
    static final String TAG = NetworkManager.class.getSimpleName();

    private final String mBaseUrl;
    private final String mAuthToken;
    private final Gson mGson = new Gson();
    // Events go out one at a time, in the order they were tracked, off the caller's thread.
    private final ExecutorService mEventExecutor = Executors.newSingleThreadExecutor();

    public NetworkManager(Context context, String baseUrl, String authToken) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        mAuthToken = authToken;
    }

    /**
     * The geofences near the point, nearest first; an empty list when the request fails.
     */
    public List<RVGeofence> getGeofences(double latitude, double longitude) {
        try {
            // The doubles are written as Java prints them, e.g. 45.5 and -73.25, without URL
            // encoding.
            String json = request("GET", "geofences?latitude=" + latitude + "&longitude=" + longitude, null);
            // A body of "null" parses to null rather than an empty list.
            return mGson.fromJson(json, new TypeToken<List<RVGeofence>>() {}.getType());
        } catch (Exception e) {
            Log.e(TAG, "Cannot get geofences", e);
            return new ArrayList<>();
        }
    }

    /**
     * The server's copy of the posted visit, or null when the request fails.
     */
    public RVVisit postVisit(RVVisit visit) {
        try {
            // The response is parsed into a new visit, and the posted one is left unchanged.
            return mGson.fromJson(request("POST", "visits", mGson.toJson(visit)), RVVisit.class);
        } catch (Exception e) {
            Log.e(TAG, "Cannot post visit", e);
            return null;
        }
    }

    /**
     * Returns at once; the event is sent on the network manager's own thread.
     */
    public void trackEvent(final String visitId, final JSONObject event) {
        mEventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is URL-encoded because it forms a path segment. A null visitId throws
                    // inside the task and is only logged.
                    request("POST", "visits/" + URLEncoder.encode(visitId, "UTF-8") + "/events", event.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Cannot track event", e);
                }
            }
        });
    }

    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + mAuthToken);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // This must come before getOutputStream.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // The response is read here; a network failure throws from this call.
            int status = connection.getResponseCode();
            // Any status outside 200–299 throws, so callers treat it like a network failure. For
            // example, 404 / 100 = 4, which is not 2.
            if (status / 100 != 2) {
                throw new IOException(method + " " + path + " answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs whether the request succeeded or threw.
            connection.disconnect();
        }
    }
}
