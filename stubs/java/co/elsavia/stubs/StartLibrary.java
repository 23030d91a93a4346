// The start: runs the library as an app would on Robolectric, with the device and server stand-ins,
// and prints what happens. Not a test (no Test in its name); run it with
// mvn -B -q test -Dtest=StartLibrary -Dsurefire.failIfNoSpecifiedTests=false
package co.elsavia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import co.elsavia.core.R;
import co.elsavia.core.RoverConfig;
import co.elsavia.core.RoverService;
import co.elsavia.core.ui.UiManager;
import co.elsavia.core.ui.activity.CardListActivity;
import co.elsavia.stubs.device.StubLocationManager;
import co.elsavia.stubs.device.StubVisitManager;
import co.elsavia.stubs.server.ServerStub;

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
        // The host: the app starts the service; later Android opens the card list.
        Application app = RuntimeEnvironment.getApplication();
        ServerStub server = ServerStub.start(Uri.parse(RoverConfig.getBaseUrl(app)).getPort(), RoverConfig.getAuthToken(app));
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        RoverService service = Robolectric.buildService(RoverService.class, new Intent(app, RoverService.class)
                .putExtra("VisitManagerClassName", StubVisitManager.class.getName())
                .putExtra("LocationManagerClassName", StubLocationManager.class.getName())
                .putExtra("ExperienceClassName", "co.elsavia.core.MessageFeedExperience")).create().startCommand(0, 1).get();

        // The device: a fix, then the nearest place and its first touchpoint.
        StubVisitManager device = ReflectionHelpers.getField(service, "mVisitManager");
        ((StubLocationManager) ReflectionHelpers.getField(service, "mLocationManager")).deliverFix(43.6406, -79.3812);
        for (int i = 0; i < 200 && device.getGeofences() == null; i++) {
            Thread.sleep(50);
        }
        device.getGeofences().forEach(g -> System.out.println("geofence " + g.getId() + " at " + g.getLatitude()
                + "," + g.getLongitude() + " r=" + g.getRadius() + " m"));
        device.enterPlace(device.getGeofences().get(0).getId());
        String visit = device.getLatestVisit().getId();
        System.out.println("visit " + visit + " at " + device.getLatestVisit().getLocation().getTitle());
        device.enterTouchpoint(device.getLatestVisit().getTouchpoints().get(0).getId());
        UiManager.getCards(app).forEach(c -> System.out.println("feed card " + c.getId() + ": " + c.getTitle()));

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("notification " + n.extras.get(Notification.EXTRA_TITLE) + " - " + n.extras.get(Notification.EXTRA_TEXT));
        ViewGroup rows = Robolectric.buildActivity(CardListActivity.class, shadowOf(n.contentIntent).getSavedIntent())
                .setup().get().findViewById(R.id.card_list_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.card_title);
            TextView text = rows.getChildAt(i).findViewById(R.id.card_text);
            System.out.println("row " + title.getText() + " | " + text.getText());
        }

        // one enter event, one deliver and one view event per card
        for (int i = 0; i < 200 && server.getEvents(visit).size() < 1 + 2 * rows.getChildCount(); i++) {
            Thread.sleep(50);
        }
        server.getEvents(visit).forEach(e -> System.out.println("server event " + e));
        server.stop();
    }
}
