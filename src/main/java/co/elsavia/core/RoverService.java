/*
 * Runs as a started Android service. It builds a visit manager, an optional location manager and
 * an experience by reflection from class names in the start intent, then wires them to network and
 * UI helpers. Location updates fetch geofences for the visit manager. Visit-manager callbacks post
 * visits and track touchpoint and card events before handing each one to the experience. Local UI
 * broadcasts about cards and the card list are forwarded to the experience and tracked. The latest
 * visit lives in RVVisit's static store, which the visit callbacks write, the UI receiver reads
 * and onDestroy clears.
 */
package co.elsavia.core;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import co.elsavia.core.model.RVBeaconRegion;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.network.NetworkManager;
import co.elsavia.core.ui.UiManager;
import co.elsavia.core.ui.activity.CardActivityManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoverService extends Service {
    static final String TAG = RoverService.class.getSimpleName();

    /**
     * Created once in initManagers with the base URL and auth token from RoverConfig. The geofence
     * worker thread and the visit and UI callbacks share it to post visits and track events.
     */
    private NetworkManager mNetworkManager;
    /**
     * Set only by reflection in setVisitManager. It stays null if the class name is empty or the
     * class cannot be built, so the code that reads it outside its own callbacks checks for null
     * first.
     */
    private IVisitManager mVisitManager;
    private ILocationManager mLocationManager;
    private UiManager mUiManager;
    /**
     * Non-null after the first onStartCommand because setExperience falls back to a default. The
     * visit listener and UI receiver call it without a null check.
     */
    private IRoverExperience mExperience;
    /**
     * Read once in onCreate, so a change to the setting takes effect only when a new service
     * instance is created.
     */
    private boolean mDebugLoggingEnabled;
    private UiEventReceiver mUiEventReceiver;

    @Override
    public void onCreate() {
        mDebugLoggingEnabled = RoverConfig.isDebugLoggingEnabled(this.getApplicationContext());
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "RoverService being created");
        }

        // Registered in onCreate rather than onStartCommand, so it happens once per service
        // instance; onDestroy and onTaskRemoved unregister it.
        registerUiEventReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "RoverService onStartCommand");
        }
        
        // Each manager is built only while its field is still null. A repeated or redelivered
        // start intent keeps the existing instances and ignores any different class name.
        String visitManagerClassName = intent.getStringExtra("VisitManagerClassName");
        if (!TextUtils.isEmpty(visitManagerClassName) && mVisitManager == null) {
            setVisitManager(visitManagerClassName);
        }

        String locationManagerClassName = intent.getStringExtra("LocationManagerClassName");
        if (locationManagerClassName != null && !TextUtils.isEmpty(locationManagerClassName) && mLocationManager == null) {
            setLocationManager(locationManagerClassName);
        }

        String experienceClassName = intent.getStringExtra("ExperienceClassName");
        // Built whenever absent, even with no class name in the intent, relying on setExperience's
        // fallback.
        if (mExperience == null) {
            setExperience(experienceClassName);
        }

        // Runs after the reflective setup so that a newly created visit manager gets its visit
        // listener in the same call.
        initManagers();

        // Without the permission, the visit manager exists and has a listener but is not started.
        // A later start command that finds the permission granted starts it.
        if (mVisitManager != null && PermissionChecker.hasPermission(getApplicationContext()))
            mVisitManager.startMonitoring();

        if (mLocationManager != null)
            mLocationManager.setListener(new RoverLocationListener());

        // START_REDELIVER_INTENT has the system restart the service with the last intent after it
        // is killed, so the class-name extras are available again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Loads the class by name and calls its public constructor that takes an Application. Any
     * exception, such as class not found, no matching constructor or a throwing constructor, is
     * caught and leaves mVisitManager null.
     */
    private void setVisitManager(String visitManagerClassName) {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "Creating IVisitManager");
        }
        try {
            Class visitManagerClass = Class.forName(visitManagerClassName);
            Constructor<IVisitManager> visitManagerConstructor = visitManagerClass.getConstructor(Application.class);
            mVisitManager = visitManagerConstructor.newInstance(getApplication());
        } catch (Exception e) {
            if (mDebugLoggingEnabled) {
                Log.e(TAG, "Cannot instantiate IVisitManager", e);
            }
        }
    }

    /**
     * Same pattern as setVisitManager. A failure leaves mLocationManager null, so onStartCommand
     * attaches no location listener.
     */
    private void setLocationManager(String locationManagerClassName)  {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "Creating ILocationManager");
        }
        try {
            Class locationManagerClass = Class.forName(locationManagerClassName);
            Constructor<ILocationManager> locationManagerConstructor = locationManagerClass.getConstructor(Application.class);
            mLocationManager = locationManagerConstructor.newInstance(getApplication());
        } catch (Exception e) {
            if (mDebugLoggingEnabled) {
                Log.e(TAG, "Cannot instantiate ILocationManager", e);
            }
        }
    }

    /**
     * Uses the class's no-argument constructor through Class.newInstance. A class that does not
     * implement IRoverExperience fails the cast and lands in the catch like any other error.
     */
    private void setExperience(String experienceClassName) {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "Creating IRoverExperience");
        }
        try {
            Class experienceClass = Class.forName(experienceClassName);
            mExperience = (IRoverExperience)experienceClass.newInstance();
        }
        catch(Exception ex) {
            if (mDebugLoggingEnabled) {
                Log.e(TAG, "Cannot instantiate RoverExperience - " + ex.getMessage());
            }
        }
        // A missing or empty class name falls back here as well, so mExperience is never left null.
        if (mExperience == null) {
            mExperience = new MessageFeedExperience();
        }
    } 

    @Override
    public void onDestroy() {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "RoverService onDestroy");
        }
        super.onDestroy();

        // Teardown cancels notifications, stops receiving UI events, stops visit monitoring and
        // then clears the stored visit, so a new service instance starts with no visit.
        UiManager.getInstance(getApplicationContext()).cancelAllNotifications(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUiEventReceiver);

        if (mVisitManager != null) {
            mVisitManager.stopMonitoring();
        }
        // reset the last visit when the service stops
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "The visit is being cleared");
        }
        RVVisit.clearLatestVisit(getApplicationContext());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "App has been stopped by user");
        }
        super.onTaskRemoved(rootIntent);

        // Unlike onDestroy, this leaves visit monitoring running and the stored visit in place;
        // only notifications and the UI receiver are torn down.
        UiManager.getInstance(getApplicationContext()).cancelAllNotifications(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUiEventReceiver);
    }

    // PRIVATE

    private void initManagers() {
        // Each helper is created lazily and kept, so repeated start commands reuse the same
        // instances.
        if (mUiManager == null) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Creating UiManager");
            }
            mUiManager = UiManager.getInstance(getApplicationContext());
        }

        if (mNetworkManager == null) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Creating NetworkManager");
            }
            mNetworkManager = new NetworkManager(this.getApplicationContext(), RoverConfig.getBaseUrl(this.getApplicationContext()), RoverConfig.getAuthToken(this.getApplicationContext()));
        }

        // The hasVisitListener check keeps later start commands from replacing a listener that is
        // already set.
        if (mVisitManager != null && !mVisitManager.hasVisitListener()) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Setting VisitListener");
            }
            mVisitManager.setVisitListener(new RoverVisitListener());
        }
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent within this app process. The six actions
     * match the branches in UiEventReceiver.onReceive.
     */
    private void registerUiEventReceiver() {
        mUiEventReceiver = new UiEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UiManager.UI_EVENT.CARD_CLICKED);
        filter.addAction(UiManager.UI_EVENT.CARD_VIEWED);
        filter.addAction(UiManager.UI_EVENT.CARDLISTACTIVITY_WILL_DISPLAY);
        filter.addAction(UiManager.UI_EVENT.CARDLISTACTIVITY_DISPLAYED);
        filter.addAction(UiManager.UI_EVENT.CARDLISTACTIVITY_WILL_DISMISS);
        filter.addAction(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUiEventReceiver, filter);
    }

    // INNER CLASS

    class RoverLocationListener implements ILocationManager.ILocationListener {
        /**
         * Geofences are fetched only when there is no live visit; while a visit is alive, updates
         * are ignored. The network call runs on a new thread and hands its result to the visit
         * manager, which restarts geofence monitoring only if it was already monitoring.
         */
        @Override
        public void onLocationUpdate(final Location location) {
            // Without a visit manager there is nothing to hand geofences to.
            if (mVisitManager == null) {
                return;
            }
            RVVisit latestVisit = mVisitManager.getLatestVisit();
            if (latestVisit == null || !latestVisit.isAlive()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<RVGeofence> geofences = mNetworkManager.getGeofences(location.getLatitude(), location.getLongitude());
                        mVisitManager.setGeofencesToMonitorFor(geofences);
                        if (mVisitManager.isMonitoringForGeofences()) {
                            mVisitManager.restartGeofenceMonitoring();
                        }
                    }
                });
                thread.start();
            }
        }
    }

    public class RoverVisitListener implements IVisitManager.IVisitListener {
        @Override
        public boolean shouldCreateVisit(IVisitManager vm, RVVisit visit) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Should create visit?");
            }

            // A visit is created only when the experience agrees and the server accepts it. If
            // postVisit returns null, this returns false and nothing is stored.
            if (mExperience.shouldCreateVisit(getApplicationContext(), visit)) {
                if (visit == null) return false;
                // Sandbox mode from RoverConfig marks the visit as a simulation before it is
                // posted.
                visit.setSimulation(RoverConfig.getSandBoxMode(getApplicationContext()));

                RVVisit remoteVisit = mNetworkManager.postVisit(visit);
                boolean success = remoteVisit != null;
                if (success) {
                    // Relations are resolved on the server's copy before it is merged into the
                    // local visit. The merged visit is then stored as latest for the UI receiver,
                    // its images are prefetched and earlier UI state is cleared before the
                    // experience is told.
                    mapRelationsForVisit(remoteVisit);

                    visit.update(remoteVisit);
                    RVVisit.setLatestVisit(getApplicationContext(), visit);

                    mUiManager.fetchAllImages(visit);
                    mUiManager.clearAll();

                    mExperience.onCreateVisit(getApplicationContext(), visit);
                }
                return success;
            }

            return false;
        }

        /**
         * Resolves id references inside the visit by building id-to-object maps for decks and
         * beacon regions, then attaching them to each touchpoint. For example, a touchpoint with
         * deck id d1 and region ids r1 and r9, where only r1 exists, gets deck d1 and one region.
         * An unknown deck id sets the deck to null, and with duplicate ids the later entry wins.
         */
        private void mapRelationsForVisit(RVVisit visit) {
            // Map decks to visit
            Map<String, RVDeck> deckMap = new HashMap<>();
            if (visit.hasDecks()) {
                for (RVDeck deck : visit.getDecks()) {
                    deckMap.put(deck.getId(), deck);
                }
            }

            // Map beacon regions
            Map<String, RVBeaconRegion> beaconRegionMap = new HashMap<>();
            if (visit.hasBeaconRegions()) {
                for (RVBeaconRegion beaconRegion : visit.getBeaconRegions()) {
                    beaconRegionMap.put(beaconRegion.getId(), beaconRegion);
                }
            }

            // Relate decks and beacon regions to touchpoints
            if (visit.hasTouchpoints()) {
                for (RVTouchpoint touchpoint : visit.getTouchpoints()) {
                    // Apply decks
                    if (touchpoint.hasDeck()) {
                        touchpoint.setDeck(deckMap.get(touchpoint.getDeckId()));
                    }
                    // Apply Beacon Regions
                    if (touchpoint.hasBeaconRegions()) {
                        // Matching regions are appended to the touchpoint's existing list, and
                        // region ids with no match are skipped.
                        for (String beaconRegionId : touchpoint.getBeaconRegionIds()) {
                            if (beaconRegionMap.containsKey(beaconRegionId)) {
                                touchpoint.getBeaconRegions().add(beaconRegionMap.get(beaconRegionId));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onEnterLocation(IVisitManager vm, RVVisit visit) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Location has been entered");
            }
            mExperience.onEnterLocation(getApplicationContext(), visit, visit.getLocation());
        }

        @Override
        public void onPotentiallyExitLocation(IVisitManager vm, RVVisit visit) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Location may have been exited");
            }
            // The visit's keep-alive time is passed along so the experience knows how long the
            // visit may linger after this possible exit.
            mExperience.onPotentiallyExitLocation(getApplicationContext(), visit, visit.getLocation(), visit.getKeepAliveTime());
        }

        @Override
        public void onVisitExpire(IVisitManager vm, RVVisit visit) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Visit expired");
            }
            mExperience.onVisitExpire(getApplicationContext(), visit);

            // Once cleared, UI card events find no stored visit and are neither forwarded nor
            // tracked.
            RVVisit.clearLatestVisit(getApplicationContext());
        }

        @Override
        public void onEnterTouchpoint(IVisitManager vm, RVTouchpoint touchpoint, RVVisit visit) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Touchpoint entered: " + touchpoint.getId());
            }
            // The order is: the enter event is tracked, then card deliver events, then the
            // experience runs, and finally the deck is marked delivered.
            JSONObject eventDetails = new JSONObject();
            try {
                eventDetails.put("object", "touchpoint");
                eventDetails.put("action", "enter");
                eventDetails.put("touchpoint", touchpoint.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mNetworkManager.trackEvent(visit.getId(), eventDetails);

            // track message delivery
            if (touchpoint.hasDeck() && visit.hasDeckWithId(touchpoint.getDeckId())) {
                RVDeck deck = visit.getDeckWithId(touchpoint.getDeckId());
                // Deliver events go out only while the deck is not yet delivered. For a deck of
                // three cards entered twice on the same visit object, the first entry tracks three
                // deliver events and the second tracks none, because of the flag set below.
                if (!deck.isDelivered()) {
                    for (RVCard card : deck.getCards()) {
                        JSONObject eventCardDetails = new JSONObject();
                        try {
                            eventCardDetails.put("object", "card");
                            eventCardDetails.put("action", "deliver");
                            eventCardDetails.put("card", card.getId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mNetworkManager.trackEvent(visit.getId(), eventCardDetails);
                    }
                }
            }

            // apply experience
            mExperience.onEnterTouchpoint(getApplicationContext(), visit, touchpoint);

            // update the status
            if (touchpoint.hasDeck() && visit.hasDeckWithId(touchpoint.getDeckId())) {
                // Saving the visit again stores the delivered flag, so a later read of the latest
                // visit sees it.
                visit.getDeckWithId(touchpoint.getDeckId()).setDelivered(true);
                RVVisit.setLatestVisit(getApplicationContext(), visit);
            }
        }

        @Override
        public void onExitTouchpoint(IVisitManager vm, RVTouchpoint touchpoint, RVVisit visit) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Touchpoints exited: " + touchpoint.getId());
            }
            JSONObject eventDetails = new JSONObject();
            try {
                eventDetails.put("object", "touchpoint");
                eventDetails.put("action", "exit");
                eventDetails.put("touchpoint", touchpoint.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // As on enter, the exit is tracked before the experience is told.
            mNetworkManager.trackEvent(visit.getId(), eventDetails);

            mExperience.onExitTouchpoint(getApplicationContext(), visit, touchpoint);
        }
    }

    private class UiEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The card branches need a stored latest visit and do nothing without one. The
            // card-list branches use the activity held by CardActivityManager instead.
            String action = intent.getAction();

            JSONObject eventDetails = new JSONObject();

            if (action.equals(UiManager.UI_EVENT.CARD_CLICKED)) {
                String cardId = intent.getStringExtra("IntentExtraCardID");
                String cardUrl = intent.getStringExtra("IntentExtraCardURL");
                RVVisit visit = RVVisit.getLatestVisit(getApplicationContext());
                if (visit != null) {
                // The card is looked up in the stored visit by the broadcast id. The URL goes to
                // the experience and is also tracked with the click event.
                mExperience.onClickCard(getApplicationContext(), visit, visit.getCardWithId(cardId), cardUrl);

                    // post the interaction
                    try {
                        eventDetails.put("object", "card");
                        eventDetails.put("action", "click");
                        eventDetails.put("card", cardId);
                        eventDetails.put("url", cardUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mNetworkManager.trackEvent(visit.getId(), eventDetails);
                }
            }
            else if (action.equals(UiManager.UI_EVENT.CARD_VIEWED)) {
                String cardId = intent.getStringExtra("IntentExtraCardID");
                RVVisit visit = RVVisit.getLatestVisit(getApplicationContext());
                if (visit != null) {
                mExperience.onDisplayCard(getApplicationContext(), visit, visit.getCardWithId(cardId));

                    // post the interaction
                    try {
                        eventDetails.put("object", "card");
                        eventDetails.put("action", "view");
                        eventDetails.put("card", cardId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mNetworkManager.trackEvent(visit.getId(), eventDetails);
                }
            }
            else if (action.equals(UiManager.UI_EVENT.CARDLISTACTIVITY_WILL_DISPLAY)) {
                // The activity is read from the CardActivityManager singleton and then cleared so
                // it is not held after the callback. The dismissed branch below passes no activity
                // and leaves the singleton untouched.
                mExperience.willDisplayCardListActivity(getApplicationContext(), CardActivityManager.getInstance().getActivity());
                CardActivityManager.getInstance().setActivity(null);
            }
            else if (action.equals(UiManager.UI_EVENT.CARDLISTACTIVITY_DISPLAYED)) {
                mExperience.onDisplayCardListActivity(getApplicationContext(), CardActivityManager.getInstance().getActivity());
                CardActivityManager.getInstance().setActivity(null);
            }
            else if (action.equals(UiManager.UI_EVENT.CARDLISTACTIVITY_WILL_DISMISS)) {
                mExperience.willDismissCardListActivity(getApplicationContext(), CardActivityManager.getInstance().getActivity());
                CardActivityManager.getInstance().setActivity(null);
            }
            else if (action.equals(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED)) {
                mExperience.onDismissCardActivity(getApplicationContext());
            }
        }
    }

}
