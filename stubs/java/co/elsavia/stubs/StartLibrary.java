// The start: runs the library as an app would, on Robolectric as the Android host, with the device
// stand-ins (co.elsavia.stubs.device) and the server stand-in, and prints what happens. Not a test
// (its name does not end in Test); run it with
// mvn -B -q test -Dtest=StartLibrary -Dsurefire.failIfNoSpecifiedTests=false
package co.elsavia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.elsavia.core.R;
import co.elsavia.core.RoverConfig;
import co.elsavia.core.RoverService;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.UiManager;
import co.elsavia.core.ui.activity.CardListActivity;
import co.elsavia.stubs.device.StubLocationManager;
import co.elsavia.stubs.device.StubVisitManager;
import co.elsavia.stubs.server.ServerStub;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartLibrary {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerStub server = ServerStub.start(Uri.parse(RoverConfig.getBaseUrl(app)).getPort(), RoverConfig.getAuthToken(app));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Intent start = new Intent(app, RoverService.class)
                    .putExtra("VisitManagerClassName", "co.elsavia.stubs.device.StubVisitManager")
                    .putExtra("LocationManagerClassName", "co.elsavia.stubs.device.StubLocationManager")
                    .putExtra("ExperienceClassName", "co.elsavia.core.MessageFeedExperience");
            RoverService service = Robolectric.buildService(RoverService.class, start).create().startCommand(0, 1).get();
            StubVisitManager device = ReflectionHelpers.getField(service, "mVisitManager");
            StubLocationManager gps = ReflectionHelpers.getField(service, "mLocationManager");

            gps.deliverFix(43.6406, -79.3812);
            for (long end = System.currentTimeMillis() + 10000; device.getGeofences() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            for (RVGeofence geofence : device.getGeofences()) {
                System.out.println("geofence " + geofence.getId() + " at " + geofence.getLatitude() + "," + geofence.getLongitude() + " r=" + geofence.getRadius() + " m");
            }

            device.enterPlace(device.getGeofences().get(0).getId());
            RVVisit visit = device.getLatestVisit();
            System.out.println("visit " + visit.getId() + " at " + visit.getLocation().getTitle());
            device.enterTouchpoint(visit.getTouchpoints().get(0).getId());
            for (RVCard card : UiManager.getCards(app)) {
                System.out.println("feed card " + card.getId() + ": " + card.getTitle());
            }

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            System.out.println("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            CardListActivity list = Robolectric.buildActivity(CardListActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView rows = (RecyclerView) list.findViewById(R.id.card_list_recycler_view);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("row " + ((TextView) row.findViewById(R.id.card_title)).getText() + " | " + ((TextView) row.findViewById(R.id.card_text)).getText());
            }

            // one enter event, then one deliver and one view event per card
            int expected = 1 + 2 * visit.getDeckWithId(visit.getTouchpoints().get(0).getDeckId()).getCards().size();
            for (long end = System.currentTimeMillis() + 10000; server.getEvents(visit.getId()).size() < expected && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            for (JsonObject event : server.getEvents(visit.getId())) {
                System.out.println("server event " + event);
            }
        } finally {
            server.stop();
        }
    }
}
