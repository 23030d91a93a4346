/*
 * Runs RoverService under Robolectric with the stub visit and location managers and a local server
 * stub, and checks how location fixes, visit-manager events and UI broadcasts pass through the
 * service to the experience callbacks and to the server. Before each test, setUp clears the UI and
 * broadcast singletons, empties the shared call log, makes the experience accept visits, starts
 * the server on the configured base URL's port and starts the service with Recording as its
 * experience. Recording appends one short string per callback to sCalls, so a test can compare the
 * whole ordered list as one string. Server-side events are read through events(), which polls
 * because they arrive from another thread.
 */
package co.elsavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVLocation;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.UiManager;
import co.elsavia.core.ui.activity.BaseActivity;
import co.elsavia.stubs.device.StubLocationManager;
import co.elsavia.stubs.device.StubVisitManager;
import co.elsavia.stubs.server.ServerStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The service's jobs as an app runs them, with the device stand-ins and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoverServiceTest {
    /**
     * Static because the service builds the experience from a class name in its start intent, so
     * the test can reach the callbacks only through static state; setUp clears it before every
     * test.
     */
    static final List<String> sCalls = new ArrayList<>();
    /**
     * Return value of shouldCreateVisit; setUp sets it true, and a test sets it false to check
     * that a refused visit is neither created nor stored.
     */
    static boolean sAccept;

    /** Records the callbacks the tests check; the rest is the default experience. */
    public static class Recording extends MessageFeedExperience {
        /**
         * Logs "should" before answering, so a refused or unknown place still leaves a trace in
         * sCalls.
         */
        @Override
        public boolean shouldCreateVisit(Context context, RVVisit visit) {
            sCalls.add("should");
            return sAccept;
        }

        @Override
        public void onCreateVisit(Context context, RVVisit visit) {
            sCalls.add("create");
        }

        @Override
        public void onEnterLocation(Context context, RVVisit visit, RVLocation location) {
            sCalls.add("enter " + location.getTitle());
        }

        @Override
        public void onPotentiallyExitLocation(Context context, RVVisit visit, RVLocation location, int keepAliveTime) {
            sCalls.add("exit " + location.getTitle() + " " + keepAliveTime);
        }

        @Override
        public void onVisitExpire(Context context, RVVisit visit) {
            sCalls.add("expire");
        }

        @Override
        public void onExitTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint) {
            // Shares the "exit" prefix with location exits; the touchpoint id tells the two apart.
            sCalls.add("exit " + touchpoint.getId());
        }

        @Override
        public void onDisplayCard(Context context, RVVisit visit, RVCard card) {
            sCalls.add("view " + card.getId());
        }

        @Override
        public void onDisplayCardListActivity(Context context, BaseActivity activity) {
            sCalls.add("shown");
        }

        @Override
        public void onDismissCardActivity(Context context) {
            sCalls.add("dismissed");
        }
    }

    private Application mApp;
    private ServerStub mServer;
    /**
     * Rebuilt by every start() call; field() reads the private fields of the service it holds.
     */
    private ServiceController<RoverService> mController;
    /**
     * Taken from the service's own fields after start, so these are the instances the service
     * created from the class-name extras.
     */
    private StubVisitManager mVisits;
    private StubLocationManager mGps;

    @Before
    public void setUp() throws Exception {
        // UiManager and LocalBroadcastManager keep static state between Robolectric tests. Without
        // this reset, an earlier test's cards or receivers would carry over.
        TestSupport.resetSingletons();
        sCalls.clear();
        sAccept = true;
        mApp = RuntimeEnvironment.getApplication();
        // The stub listens on the port of the configured base URL so the service's own network
        // code reaches it, and it is given the configured auth token to check.
        mServer = ServerStub.start(Uri.parse(RoverConfig.getBaseUrl(mApp)).getPort(), RoverConfig.getAuthToken(mApp));
        start(Recording.class.getName());
    }

    @After
    public void tearDown() {
        // Frees the port so the next test can start a stub on the same one.
        mServer.stop();
    }

    @Test
    public void startKeepsFirstHandlersAndMonitorsOnlyWithPermission() {
        // Captured before a second start command to show that a repeat start reuses the visit
        // manager, its listener and the experience instead of making new ones.
        Object listener = mVisits.getVisitListener();
        Object experience = field("mExperience");
        // setUp starts the service without location permission, so geofence monitoring must still
        // be off.
        assertFalse(mVisits.isMonitoringForGeofences());

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second start command, now with permission granted: the handlers stay the same objects
        // and monitoring switches on.
        mController.startCommand(0, 2);
        assertSame(mVisits, field("mVisitManager"));
        assertSame(listener, mVisits.getVisitListener());
        assertSame(experience, field("mExperience"));
        assertTrue(mVisits.isMonitoringForGeofences());

        // A fresh service given an unknown class name, or no experience name at all, falls back to
        // the default MessageFeedExperience.
        start("no.such.Experience");
        assertEquals(MessageFeedExperience.class, field("mExperience").getClass());
        start(null);
        assertEquals(MessageFeedExperience.class, field("mExperience").getClass());
    }

    @Test
    public void locationUpdateHandsNearGeofences() throws Exception {
        // While the stub reports that it is monitoring, a fix is expected to cause exactly one
        // restart of monitoring.
        mVisits.startMonitoring();
        mGps.deliverFix(43.6405, -79.3811);
        await(() -> mVisits.getRestarts() == 1);

        // With monitoring stopped, a fix makes the service fetch geofences from the server and
        // hand them to the visit manager; from these coordinates the test waits for a list of one,
        // geofence-3.
        mVisits.stopMonitoring();
        mGps.deliverFix(43.26, -79.87);
        await(() -> mVisits.getGeofences().size() == 1);
        assertEquals("geofence-3", mVisits.getGeofences().get(0).getId());

        // While a visit is alive, a fix fetches nothing.
        mVisits.enterPlace("geofence-1");
        // Resetting to null lets the assertNull below show that no new list arrived.
        mVisits.setGeofencesToMonitorFor(null);
        mGps.deliverFix(0, 0);
        // A fixed sleep rather than await, because the expected outcome is that nothing happens.
        Thread.sleep(300);
        assertNull(mVisits.getGeofences());
        assertEquals(1, mVisits.getRestarts());

        // Without a visit manager, a fix is ignored.
        RoverService alone = Robolectric.buildService(RoverService.class, new Intent(mApp, RoverService.class)
                .putExtra("LocationManagerClassName", StubLocationManager.class.getName())).create().startCommand(0, 1).get();
        ((StubLocationManager) ReflectionHelpers.getField(alone, "mLocationManager")).deliverFix(43.6405, -79.3811);
    }

    @Test
    public void visitIsCreatedWhenExperienceAndServerAgree() {
        // A card placed in the feed before the visit; the last assertion of this block expects the
        // feed to be empty once the visit is created.
        UiManager.getInstance(mApp).addCards(Collections.singletonList(new RVCard()));
        assertTrue(mVisits.enterPlace("geofence-1"));
        RVVisit visit = mVisits.getLatestVisit();
        assertTrue((Boolean) ReflectionHelpers.getField(visit, "mSimulation"));
        RVTouchpoint touchpoint = visit.getTouchpoints().get(1);
        // The touchpoint must hold the very deck object that the visit holds, so delivery state
        // set through one is seen through the other.
        assertSame(visit.getDeckWithId("deck-1002"), ReflectionHelpers.getField(touchpoint, "mDeck"));
        assertEquals("region-12", touchpoint.getBeaconRegions().get(0).getId());
        assertTrue(UiManager.getCards(mApp).isEmpty());

        // Clears the stored visit so that the following entries start without a live visit.
        RVVisit.clearLatestVisit(mApp);
        // The server does not know this id, so the experience is still asked ("should") but no
        // visit results.
        assertFalse(mVisits.enterPlace("geofence-unknown"));
        sAccept = false;
        // With sAccept false the experience refuses, so no visit is stored and neither create nor
        // enter fires.
        assertFalse(mVisits.enterPlace("geofence-2"));
        assertNull(RVVisit.getLatestVisit(mApp));
        // Trace: geofence-1 gives should, create and enter Harbour Market; geofence-unknown gives
        // should; the refused geofence-2 gives should.
        assertEquals("[should, create, enter Harbour Market, should, should]", sCalls.toString());
    }

    @Test
    public void potentialExitAndExpiryReachTheExperience() {
        mVisits.enterPlace("geofence-2");
        sCalls.clear();
        // The potential exit passes this location's keep-alive time of 15, and expiry then clears
        // the stored visit.
        mVisits.potentiallyExit();
        mVisits.expire();
        assertEquals("[exit Union Books 15, expire]", sCalls.toString());
        assertNull(RVVisit.getLatestVisit(mApp));
    }

    @Test
    public void touchpointEnterDeliversItsDeckOnce() throws Exception {
        mVisits.enterPlace("geofence-1");
        // The first entry marks deck-1001 delivered and sends one deliver event per card. The
        // second entry sends only another enter event, because the deck is already delivered.
        mVisits.enterTouchpoint("touchpoint-11");
        assertTrue(RVVisit.getLatestVisit(mApp).getDeckWithId("deck-1001").isDelivered());
        mVisits.enterTouchpoint("touchpoint-11");
        mVisits.exitTouchpoint("touchpoint-11");
        assertEquals("[enter touchpoint-11, deliver card-10011, deliver card-10012, enter touchpoint-11,"
                + " exit touchpoint-11]", events(5));
        // Index 3 follows should, create and the location enter; touchpoint entries add nothing to
        // sCalls because Recording does not override that callback.
        assertEquals("exit touchpoint-11", sCalls.get(3));
    }

    @Test
    public void uiEventsReachTheExperienceAndServer() throws Exception {
        mVisits.enterPlace("geofence-2");
        sCalls.clear();
        broadcast(UiManager.UI_EVENT.CARD_VIEWED, "card-20011", null);
        broadcast(UiManager.UI_EVENT.CARD_CLICKED, "card-20011", "http://a.b/c");
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISPLAYED, null, null);
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED, null, null);
        // The click has no Recording callback here; it is checked through the activity the service
        // starts for the card URL.
        assertEquals("[view card-20011, shown, dismissed]", sCalls.toString());
        assertEquals("http://a.b/c", shadowOf(mApp).getNextStartedActivity().getDataString());
        // The server receives the view and then the click with its URL.
        assertEquals("[view card-20011, click card-20011 http://a.b/c]", events(2));

        // A service with no visit manager tracks under the stored visit.
        mController.get().onTaskRemoved(new Intent());
        Robolectric.buildService(RoverService.class, new Intent(mApp, RoverService.class)).create().startCommand(0, 1);
        broadcast(UiManager.UI_EVENT.CARD_VIEWED, "card-20011", null);
        assertEquals("[view card-20011, click card-20011 http://a.b/c, view card-20011]", events(3));
    }

    @Test
    public void taskRemovalAndStop() throws Exception {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mVisits.startMonitoring();
        mVisits.enterPlace("geofence-1");
        mVisits.enterTouchpoint("touchpoint-11");
        // Entering the touchpoint posts one notification.
        assertEquals(1, shadowOf(notifications).size());
        // Task removal cancels the notifications, and the service stops relaying UI broadcasts, as
        // the ignored dismissal below shows.
        mController.get().onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(notifications).size());
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED, null, null);
        assertFalse(sCalls.contains("dismissed"));

        // Visit-manager events are still handled after task removal: a new touchpoint posts a
        // notification again.
        mVisits.enterTouchpoint("touchpoint-12");
        assertEquals(1, shadowOf(notifications).size());
        // Destroying the service cancels notifications, stops geofence monitoring and clears the
        // stored visit.
        mController.destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(mVisits.isMonitoringForGeofences());
        assertNull(RVVisit.getLatestVisit(mApp));
        events(5); // so that no queued event reaches the next test's server
    }

    /**
     * Starts a fresh service with the stub manager class names and the given experience name (null
     * is put as a null extra), then picks up the stubs the service built.
     */
    private void start(String experience) {
        Intent intent = new Intent(mApp, RoverService.class)
                .putExtra("VisitManagerClassName", StubVisitManager.class.getName())
                .putExtra("LocationManagerClassName", StubLocationManager.class.getName())
                .putExtra("ExperienceClassName", experience);
        mController = Robolectric.buildService(RoverService.class, intent).create().startCommand(0, 1);
        mVisits = field("mVisitManager");
        mGps = field("mLocationManager");
    }

    /**
     * The type is inferred from the assignment target, so a wrong target type fails with a
     * ClassCastException at the call site.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(mController.get(), name);
    }

    /** Waits up to 5 s for the service's thread or the server. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 250 polls of 20 ms make the 5 s limit. On timeout it returns silently, and the caller's
        // next assertion reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    private void broadcast(String action, String cardId, String cardUrl) {
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(
                new Intent(action).putExtra("IntentExtraCardID", cardId).putExtra("IntentExtraCardURL", cardUrl));
        // LocalBroadcastManager delivers through the main looper, which Robolectric holds, so
        // idling runs the receivers before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest visit's events on the server as "action id [url]", once count have arrived. */
    private String events(int count) throws InterruptedException {
        // Requires a latest visit on the visit manager; otherwise this call throws.
        String visitId = mVisits.getLatestVisit().getId();
        await(() -> mServer.getEvents(visitId).size() >= count);
        // Each event's "object" value names the key that holds its id, so an event whose object is
        // "x" contributes the value stored under "x". A " url" part is added only when the event
        // has one.
        return mServer.getEvents(visitId).stream().map(e -> e.get("action").getAsString() + " "
                + e.get(e.get("object").getAsString()).getAsString() + (e.has("url") ? " " + e.get("url").getAsString() : ""))
                .collect(Collectors.toList()).toString();
    }
}
