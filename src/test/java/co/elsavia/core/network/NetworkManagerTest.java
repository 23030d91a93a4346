/*
 * Runs NetworkManager against the server stub on the configured base URL's port. The tests cover
 * fetching geofences around a point, posting a visit and getting the server's version back,
 * sending tracked events in order, and the empty or null results that failed requests give.
 */
package co.elsavia.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVVisit;
import co.elsavia.stubs.server.ServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    /**
     * Field initializers run for each test instance before setUp, so every test gets its own
     * NetworkManager built from the configured URL and token.
     */
    private Context mContext = RuntimeEnvironment.getApplication();
    private String mBaseUrl = RoverConfig.getBaseUrl(mContext);
    private String mToken = RoverConfig.getAuthToken(mContext);
    private NetworkManager mNetworkManager = new NetworkManager(mContext, mBaseUrl, mToken);
    private ServerStub mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ServerStub.start(URI.create(mBaseUrl).getPort(), mToken);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static RVVisit visit(String geofenceId) {
        RVVisit visit = new RVVisit();
        visit.setGeofenceId(geofenceId);
        return visit;
    }

    @Test
    public void getGeofencesGivesThemNearestFirst() {
        // Seen from 43.66,-79.39, the stub orders geofence-2 before geofence-1.
        List<RVGeofence> geofences = mNetworkManager.getGeofences(43.66, -79.39);
        RVGeofence first = geofences.get(0);
        assertEquals("geofence-2 43.6677 -79.3948 100.0, then geofence-1", first.getId() + " " + first.getLatitude() + " "
                + first.getLongitude() + " " + first.getRadius() + ", then " + geofences.get(1).getId());
    }

    @Test
    public void postVisitGivesTheServersCopy() {
        // The returned visit carries the server's id, location and organization, which the posted
        // visit did not have.
        RVVisit visit = mNetworkManager.postVisit(visit("geofence-1"));
        assertEquals("visit-1 Harbour Market Harbour Group",
                visit.getId() + " " + visit.getLocation().getTitle() + " " + visit.getOrganization().getTitle());
    }

    @Test
    public void trackedEventsArriveInOrder() throws Exception {
        mNetworkManager.trackEvent("visit-7", new JSONObject().put("action", "enter"));
        mNetworkManager.trackEvent("visit-7", new JSONObject().put("action", "exit"));
        // Events are sent asynchronously, so the test polls up to 5 s for both to arrive.
        for (int i = 0; i < 250 && mServer.getEvents("visit-7").size() < 2; i++) {
            Thread.sleep(20);
        }
        // The order of arrival matches the order of the calls.
        assertEquals("[{\"action\":\"enter\"}, {\"action\":\"exit\"}]", mServer.getEvents("visit-7").toString());
    }

    @Test
    public void failedRequestsGiveNoGeofencesOrVisit() {
        // A wrong token makes the stub refuse, which NetworkManager turns into an empty geofence
        // list and a null visit.
        NetworkManager wrongToken = new NetworkManager(mContext, mBaseUrl, "wrong");
        assertTrue(wrongToken.getGeofences(43.6405, -79.3811).isEmpty());
        assertNull(wrongToken.postVisit(visit("geofence-1")));
        // With the right token, an unknown geofence id also gives null.
        assertNull(mNetworkManager.postVisit(visit("geofence-unknown")));
    }
}
