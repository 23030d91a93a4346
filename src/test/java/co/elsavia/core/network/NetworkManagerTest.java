package co.elsavia.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;
import co.elsavia.stubs.server.ServerStub;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * The server client, made as RoverService makes it, against the server stand-in on the configured
 * base URL's port.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private Context mContext;
    private ServerStub mServer;
    private NetworkManager mNetworkManager;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        String baseUrl = RoverConfig.getBaseUrl(mContext);
        mServer = ServerStub.start(URI.create(baseUrl).getPort(), RoverConfig.getAuthToken(mContext));
        mNetworkManager = new NetworkManager(mContext, baseUrl, RoverConfig.getAuthToken(mContext));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void getGeofencesGivesTheNearOnesNearestFirst() {
        // Nearer to the second place than to the first; the third is over 50 km away.
        List<RVGeofence> geofences = mNetworkManager.getGeofences(43.66, -79.39);

        assertEquals(2, geofences.size());
        assertEquals("geofence-2", geofences.get(0).getId());
        assertEquals(43.6677, geofences.get(0).getLatitude(), 1e-9);
        assertEquals(-79.3948, geofences.get(0).getLongitude(), 1e-9);
        assertEquals(100, geofences.get(0).getRadius(), 1e-9);
        assertEquals("geofence-1", geofences.get(1).getId());
        assertTrue(mNetworkManager.getGeofences(0, 0).isEmpty());
    }

    @Test
    public void postVisitGivesTheServersCopy() {
        RVVisit visit = new RVVisit();
        visit.setGeofenceId("geofence-1");
        visit.setSimulation(true);

        RVVisit remote = mNetworkManager.postVisit(visit);

        assertEquals("visit-1", remote.getId());
        assertEquals("Harbour Market", remote.getLocation().getTitle());
        assertEquals("Harbour Group", remote.getOrganization().getTitle());
        assertEquals(30, remote.getKeepAliveTime());
        assertEquals(2, remote.getBeaconRegions().size());
        RVTouchpoint touchpoint = remote.getTouchpoints().get(1);
        assertEquals("deck-1002", touchpoint.getDeckId());
        assertEquals(Arrays.asList("region-12"), touchpoint.getBeaconRegionIds());
        assertEquals("Welcome to Harbour Market", remote.getDeckWithId("deck-1001").getNotification());
        RVCard card = remote.getCardWithId("card-10012");
        assertEquals("Free parking", card.getTitle());
        assertEquals("https://example.com/harbour/parking", card.getUrl());
        assertEquals(RoverConfig.getBaseUrl(mContext) + "images/harbour-parking.png", card.getImageUrl());
    }

    @Test
    public void trackedEventsArriveInOrder() throws Exception {
        mNetworkManager.trackEvent("visit-7", new JSONObject().put("action", "enter"));
        mNetworkManager.trackEvent("visit-7", new JSONObject().put("action", "exit"));

        List<JsonObject> events = mServer.getEvents("visit-7");
        for (long end = System.currentTimeMillis() + 5000; events.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            events = mServer.getEvents("visit-7");
        }
        assertEquals(2, events.size());
        assertEquals("enter", events.get(0).get("action").getAsString());
        assertEquals("exit", events.get(1).get("action").getAsString());
    }

    @Test
    public void failedRequestsGiveNoGeofencesAndNoVisit() {
        NetworkManager wrongToken = new NetworkManager(mContext, RoverConfig.getBaseUrl(mContext), "wrong-token");
        RVVisit visit = new RVVisit();
        visit.setGeofenceId("geofence-1");

        assertTrue(wrongToken.getGeofences(43.6405, -79.3811).isEmpty());
        assertNull(wrongToken.postVisit(visit));

        visit.setGeofenceId("geofence-unknown");
        assertNull(mNetworkManager.postVisit(visit));
    }
}
