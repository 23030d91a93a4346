package co.elsavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service's jobs as an app runs them: started by Robolectric with the device stand-ins, talking
 * to the server stand-in on the configured base URL's port.
 */
@RunWith(RobolectricTestRunner.class)
public class RoverServiceTest {

    /** Records what the service tells it, then does what the default experience does. */
    public static class RecordingExperience extends MessageFeedExperience {
        final List<String> mCalls = new ArrayList<>();
        boolean mAccept = true;

        @Override
        public boolean shouldCreateVisit(Context context, RVVisit visit) {
            mCalls.add("shouldCreate");
            return mAccept;
        }

        @Override
        public void onCreateVisit(Context context, RVVisit visit) {
            mCalls.add("create " + visit.getId());
        }

        @Override
        public void onEnterLocation(Context context, RVVisit visit, RVLocation location) {
            mCalls.add("enterLocation " + location.getTitle());
        }

        @Override
        public void onPotentiallyExitLocation(Context context, RVVisit visit, RVLocation location, int keepAliveTime) {
            mCalls.add("potentiallyExit " + location.getTitle() + " " + keepAliveTime);
        }

        @Override
        public void onVisitExpire(Context context, RVVisit visit) {
            mCalls.add("expire " + visit.getId());
        }

        @Override
        public void onEnterTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint) {
            mCalls.add("enterTouchpoint " + touchpoint.getId());
            super.onEnterTouchpoint(context, visit, touchpoint);
        }

        @Override
        public void onExitTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint) {
            mCalls.add("exitTouchpoint " + touchpoint.getId());
        }

        @Override
        public void onClickCard(Context context, RVVisit visit, RVCard card, String url) {
            mCalls.add("click " + card.getId() + " " + url);
        }

        @Override
        public void onDisplayCard(Context context, RVVisit visit, RVCard card) {
            mCalls.add("view " + card.getId());
        }

        @Override
        public void onDisplayCardListActivity(Context context, BaseActivity activity) {
            mCalls.add("listDisplayed");
        }

        @Override
        public void onDismissCardActivity(Context context) {
            mCalls.add("listDismissed");
        }
    }

    private Application mApp;
    private ServerStub mServer;
    // Stopped after each test: LocalBroadcastManager's instance outlives the test, and so would their receivers.
    private final List<ServiceController<RoverService>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        int port = Uri.parse(RoverConfig.getBaseUrl(mApp)).getPort();
        mServer = ServerStub.start(port, RoverConfig.getAuthToken(mApp));
    }

    @After
    public void tearDown() {
        for (ServiceController<RoverService> controller : mControllers) {
            controller.destroy();
        }
        mServer.stop();
    }

    @Test
    public void startMakesTheNamedHandlersOnceAndMonitorsOnlyWithPermission() {
        ServiceController<RoverService> controller = start(RecordingExperience.class.getName());
        RoverService service = controller.get();
        StubVisitManager vm = visitManager(service);
        IVisitManager.IVisitListener listener = vm.getVisitListener();
        Object experience = ReflectionHelpers.getField(service, "mExperience");
        assertTrue(experience instanceof RecordingExperience);
        assertNotNull(listener);
        assertFalse(vm.isMonitoringForGeofences());
        assertNotNull(locationManager(service).getListener());

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.startCommand(0, 2);
        assertSame(vm, visitManager(service));
        assertSame(listener, vm.getVisitListener());
        assertSame(experience, ReflectionHelpers.getField(service, "mExperience"));
        assertTrue(vm.isMonitoringForGeofences());

        Object fallback = ReflectionHelpers.getField(start("no.such.Experience").get(), "mExperience");
        assertEquals(MessageFeedExperience.class, fallback.getClass());
    }

    @Test
    public void locationUpdateHandsNearGeofencesAndRestartsOnlyWhileMonitoring() throws Exception {
        ServiceController<RoverService> controller = start(RecordingExperience.class.getName());
        StubVisitManager vm = visitManager(controller.get());
        locationManager(controller.get()).deliverFix(43.6405, -79.3811);
        assertEquals("[geofence-1, geofence-2]", geofenceIds(vm));
        assertEquals(0, vm.getRestarts());

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.startCommand(0, 2);
        vm.setGeofencesToMonitorFor(null);
        locationManager(controller.get()).deliverFix(43.26, -79.87);
        assertEquals("[geofence-3]", geofenceIds(vm));
        for (long end = System.currentTimeMillis() + 5000; vm.getRestarts() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, vm.getRestarts());

        // While a visit is alive, a fix fetches nothing.
        vm.enterPlace("geofence-1");
        vm.setGeofencesToMonitorFor(null);
        locationManager(controller.get()).deliverFix(0, 0);
        Thread.sleep(300);
        assertNull(vm.getGeofences());
    }

    @Test
    public void visitIsCreatedWhenTheExperienceAgreesAndTheServerAnswers() {
        RoverService service = start(RecordingExperience.class.getName()).get();
        StubVisitManager vm = visitManager(service);
        RecordingExperience experience = ReflectionHelpers.getField(service, "mExperience");
        UiManager.getInstance(mApp).addCards(Collections.singletonList(new RVCard()));

        assertTrue(vm.enterPlace("geofence-1"));
        RVVisit visit = vm.getLatestVisit();
        assertNotNull(visit.getId());
        assertEquals(visit.getId(), RVVisit.getLatestVisit(mApp).getId());
        assertTrue((Boolean) ReflectionHelpers.getField(visit, "mSimulation"));
        RVTouchpoint touchpoint = visit.getTouchpoints().get(1);
        assertSame(visit.getDeckWithId("deck-1002"), ReflectionHelpers.getField(touchpoint, "mDeck"));
        assertEquals("region-12", touchpoint.getBeaconRegions().get(0).getId());
        assertTrue(UiManager.getCards(mApp).isEmpty());
        assertEquals("[shouldCreate, create " + visit.getId() + ", enterLocation Harbour Market]",
                experience.mCalls.toString());

        RVVisit.clearLatestVisit(mApp);
        experience.mCalls.clear();
        assertFalse(vm.enterPlace("geofence-unknown"));
        experience.mAccept = false;
        assertFalse(vm.enterPlace("geofence-2"));
        assertNull(RVVisit.getLatestVisit(mApp));
        assertEquals("[shouldCreate, shouldCreate]", experience.mCalls.toString());
    }

    @Test
    public void locationEnterPotentialExitAndExpiryReachTheExperience() {
        RoverService service = start(RecordingExperience.class.getName()).get();
        StubVisitManager vm = visitManager(service);
        RecordingExperience experience = ReflectionHelpers.getField(service, "mExperience");
        vm.enterPlace("geofence-2");
        String id = vm.getLatestVisit().getId();
        experience.mCalls.clear();

        vm.potentiallyExit();
        vm.expire();
        assertEquals("[potentiallyExit Union Books 15, expire " + id + "]", experience.mCalls.toString());
        assertNull(RVVisit.getLatestVisit(mApp));
    }

    @Test
    public void touchpointEnterDeliversItsDeckOnceAndExitIsTracked() throws Exception {
        RoverService service = start(RecordingExperience.class.getName()).get();
        StubVisitManager vm = visitManager(service);
        RecordingExperience experience = ReflectionHelpers.getField(service, "mExperience");
        vm.enterPlace("geofence-1");
        String id = vm.getLatestVisit().getId();

        vm.enterTouchpoint("touchpoint-11");
        assertTrue(RVVisit.getLatestVisit(mApp).getDeckWithId("deck-1001").isDelivered());
        assertEquals(2, UiManager.getCards(mApp).size());
        vm.enterTouchpoint("touchpoint-11");
        vm.exitTouchpoint("touchpoint-11");

        assertEquals("[touchpoint enter touchpoint-11, card deliver card-10011, card deliver card-10012,"
                + " touchpoint enter touchpoint-11, touchpoint exit touchpoint-11]", events(id, 5));
        assertEquals(2, UiManager.getCards(mApp).size());
        assertEquals("[shouldCreate, create " + id + ", enterLocation Harbour Market, enterTouchpoint touchpoint-11,"
                + " enterTouchpoint touchpoint-11, exitTouchpoint touchpoint-11]", experience.mCalls.toString());
    }

    @Test
    public void uiEventsReachTheExperienceAndCardEventsAreTracked() throws Exception {
        RoverService service = start(RecordingExperience.class.getName()).get();
        StubVisitManager vm = visitManager(service);
        RecordingExperience experience = ReflectionHelpers.getField(service, "mExperience");
        vm.enterPlace("geofence-2");
        String id = vm.getLatestVisit().getId();
        experience.mCalls.clear();

        broadcast(UiManager.UI_EVENT.CARD_VIEWED, "card-20011", null);
        broadcast(UiManager.UI_EVENT.CARD_CLICKED, "card-20011", "https://example.com/books/picks");
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISPLAYED, null, null);
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED, null, null);

        assertEquals("[view card-20011, click card-20011 https://example.com/books/picks, listDisplayed, listDismissed]",
                experience.mCalls.toString());
        assertEquals("[card view card-20011, card click card-20011 https://example.com/books/picks]", events(id, 2));
    }

    @Test
    public void stopAndTaskRemovalCancelNotificationsAndStopUiEvents() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        RoverService removed = start(RecordingExperience.class.getName()).get();
        RecordingExperience removedExperience = ReflectionHelpers.getField(removed, "mExperience");
        visitManager(removed).enterPlace("geofence-1");
        visitManager(removed).enterTouchpoint("touchpoint-11");
        assertEquals(1, shadowOf(notificationManager).size());
        removed.onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(notificationManager).size());
        removedExperience.mCalls.clear();
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED, null, null);
        assertTrue(removedExperience.mCalls.isEmpty());

        ServiceController<RoverService> stopped = start(RecordingExperience.class.getName());
        StubVisitManager vm = visitManager(stopped.get());
        RecordingExperience experience = ReflectionHelpers.getField(stopped.get(), "mExperience");
        vm.enterPlace("geofence-1");
        vm.enterTouchpoint("touchpoint-12");
        assertEquals(1, shadowOf(notificationManager).size());
        stopped.destroy();
        assertEquals(0, shadowOf(notificationManager).size());
        assertFalse(vm.isMonitoringForGeofences());
        assertNull(RVVisit.getLatestVisit(mApp));
        experience.mCalls.clear();
        broadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED, null, null);
        assertTrue(experience.mCalls.isEmpty());
    }

    private ServiceController<RoverService> start(String experienceClassName) {
        Intent intent = new Intent(mApp, RoverService.class);
        intent.putExtra("VisitManagerClassName", StubVisitManager.class.getName());
        intent.putExtra("LocationManagerClassName", StubLocationManager.class.getName());
        intent.putExtra("ExperienceClassName", experienceClassName);
        ServiceController<RoverService> controller = Robolectric.buildService(RoverService.class, intent);
        mControllers.add(controller);
        return controller.create().startCommand(0, 1);
    }

    private static StubVisitManager visitManager(RoverService service) {
        return ReflectionHelpers.getField(service, "mVisitManager");
    }

    private static StubLocationManager locationManager(RoverService service) {
        return ReflectionHelpers.getField(service, "mLocationManager");
    }

    /** The ids of the geofences the visit manager got, waiting a bounded time for the service's thread. */
    private static String geofenceIds(StubVisitManager vm) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; vm.getGeofences() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        List<String> ids = new ArrayList<>();
        for (co.elsavia.core.model.RVGeofence geofence : vm.getGeofences()) {
            ids.add(geofence.getId());
        }
        return ids.toString();
    }

    private void broadcast(String action, String cardId, String cardUrl) {
        Intent intent = new Intent(action);
        intent.putExtra("IntentExtraCardID", cardId);
        intent.putExtra("IntentExtraCardURL", cardUrl);
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visit's events on the server as "object action id [url]", once count have arrived or 5 s passed. */
    private String events(String visitId, int count) throws InterruptedException {
        List<JsonObject> events = mServer.getEvents(visitId);
        for (long end = System.currentTimeMillis() + 5000; events.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            events = mServer.getEvents(visitId);
        }
        List<String> lines = new ArrayList<>();
        for (JsonObject event : events) {
            String object = event.get("object").getAsString();
            JsonElement url = event.get("url");
            lines.add(object + " " + event.get("action").getAsString() + " " + event.get(object).getAsString()
                    + (url == null ? "" : " " + url.getAsString()));
        }
        return lines.toString();
    }
}
