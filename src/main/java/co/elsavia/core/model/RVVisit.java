package co.elsavia.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A visit to a place. The visit manager makes it with the id of the place's geofence; the server's
 * copy brings its location, organization, touchpoints, decks and beacon regions, which update()
 * takes in. The latest visit is stored as JSON in SharedPreferences.
 */
public class RVVisit extends RVObject {
    /**
     * Renaming the file or the key loses the stored latest visit.
     */
    private static final String PREFERENCES_NAME = "co.elsavia.core.model.RVVisit";
    private static final String LATEST_VISIT_KEY = "LatestVisit";

    @SerializedName("geofence_id")
    private String mGeofenceId;

    @SerializedName("location")
    private RVLocation mLocation;

    @SerializedName("organization")
    private RVOrganization mOrganization;

    // minutes
    @SerializedName("keep_alive_time")
    private int mKeepAliveTime;

    @SerializedName("simulation")
    private boolean mSimulation;

    // when the place was last left, in milliseconds since the epoch; null while inside
    @SerializedName("exited_at")
    private Long mExitTime;

    @SerializedName("touchpoints")
    private List<RVTouchpoint> mTouchpoints;

    @SerializedName("decks")
    private List<RVDeck> mDecks;

    @SerializedName("beacon_regions")
    private List<RVBeaconRegion> mBeaconRegions;

    public RVVisit() {
        // Gson calls this constructor too, so a parsed visit without "object" still reads "visit".
        this.mObjectName = "visit";
    }

    public void setGeofenceId(String geofenceId) {
        mGeofenceId = geofenceId;
    }

    public RVLocation getLocation() {
        return mLocation;
    }

    public RVOrganization getOrganization() {
        return mOrganization;
    }

    public int getKeepAliveTime() {
        return mKeepAliveTime;
    }

    public void setSimulation(boolean simulation) {
        mSimulation = simulation;
    }

    public void setExitTime(Long exitTime) {
        mExitTime = exitTime;
    }

    /**
     * A visit stays alive while its place has not been left, and for the keep-alive time after it
     * was last left.
     */
    public boolean isAlive() {
        // Keep-alive is in minutes. For example, a visit that exited at 1,000,000 ms with 5
        // minutes of keep-alive is alive until 1,300,000 ms. The L makes the product a long; an
        // int product would overflow past 35,791 minutes.
        return mExitTime == null || System.currentTimeMillis() < mExitTime + mKeepAliveTime * 60000L;
    }

    public boolean hasTouchpoints() {
        return mTouchpoints != null && !mTouchpoints.isEmpty();
    }

    public List<RVTouchpoint> getTouchpoints() {
        return mTouchpoints;
    }

    public boolean hasDecks() {
        return mDecks != null && !mDecks.isEmpty();
    }

    public List<RVDeck> getDecks() {
        return mDecks;
    }

    public boolean hasBeaconRegions() {
        return mBeaconRegions != null && !mBeaconRegions.isEmpty();
    }

    public List<RVBeaconRegion> getBeaconRegions() {
        return mBeaconRegions;
    }

    public boolean hasDeckWithId(String deckId) {
        return getDeckWithId(deckId) != null;
    }

    public RVDeck getDeckWithId(String deckId) {
        if (hasDecks()) {
            for (RVDeck deck : mDecks) {
                // equals is called on each deck's id, so every deck needs an id. A null deckId
                // matches no deck.
                if (deck.getId().equals(deckId)) {
                    return deck;
                }
            }
        }
        return null;
    }

    public RVCard getCardWithId(String cardId) {
        if (hasDecks()) {
            for (RVDeck deck : mDecks) {
                for (RVCard card : deck.getCards()) {
                    if (card.getId().equals(cardId)) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A new list, so that changing it leaves the deck as it is; empty for an unknown deck.
     */
    public List<RVCard> getCardsForDeck(String deckId) {
        RVDeck deck = getDeckWithId(deckId);
        return deck == null ? new ArrayList<RVCard>() : new ArrayList<>(deck.getCards());
    }

    /**
     * The cards of every deck delivered so far, in a new list.
     */
    public List<RVCard> getAccumulatedCards() {
        List<RVCard> cards = new ArrayList<>();
        if (hasDecks()) {
            for (RVDeck deck : mDecks) {
                if (deck.isDelivered()) {
                    cards.addAll(deck.getCards());
                }
            }
        }
        return cards;
    }

    /**
     * Takes in what the server's copy brings; the place's geofence, the simulation flag and the exit
     * time stay this visit's own.
     */
    public void update(RVVisit remote) {
        // The lists are taken by reference, so a later change made through either visit shows in
        // both.
        mId = remote.mId;
        mLocation = remote.mLocation;
        mOrganization = remote.mOrganization;
        mKeepAliveTime = remote.mKeepAliveTime;
        mTouchpoints = remote.mTouchpoints;
        mDecks = remote.mDecks;
        mBeaconRegions = remote.mBeaconRegions;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static RVVisit getLatestVisit(Context context) {
        String json = getPreferences(context).getString(LATEST_VISIT_KEY, null);
        // Each call parses anew, so a change to the returned visit is kept only through
        // setLatestVisit. The transient links of its touchpoints start out empty again.
        return json == null ? null : new Gson().fromJson(json, RVVisit.class);
    }

    public static void setLatestVisit(Context context, RVVisit visit) {
        // apply writes to disk in the background, but a getLatestVisit that follows in the same
        // process already sees the new value.
        getPreferences(context).edit().putString(LATEST_VISIT_KEY, new Gson().toJson(visit)).apply();
    }

    public static void clearLatestVisit(Context context) {
        getPreferences(context).edit().remove(LATEST_VISIT_KEY).apply();
    }
}
