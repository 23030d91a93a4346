package co.elsavia.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A spot inside a place, named by the ids of its deck and beacon regions. The deck and region
 * objects are linked from the visit's own lists after the visit comes from the server, so they are
 * left out of the JSON.
 */
public class RVTouchpoint extends RVObject {
    @SerializedName("deck_id")
    private String mDeckId;

    @SerializedName("beacon_region_ids")
    private List<String> mBeaconRegionIds;

    /**
     * Being transient, Gson neither reads nor writes it, so it stays null until setDeck links it.
     */
    private transient RVDeck mDeck;

    /**
     * Gson uses the implicit no-arg constructor, so this is also an empty list after parsing.
     */
    private transient List<RVBeaconRegion> mBeaconRegions = new ArrayList<>();

    public String getDeckId() {
        return mDeckId;
    }

    /**
     * An empty deck id counts as no deck, the same as null.
     */
    public boolean hasDeck() {
        return !TextUtils.isEmpty(mDeckId);
    }

    public void setDeck(RVDeck deck) {
        mDeck = deck;
    }

    /**
     * A null list and an empty list both count as none.
     */
    public boolean hasBeaconRegions() {
        return mBeaconRegionIds != null && !mBeaconRegionIds.isEmpty();
    }

    public List<String> getBeaconRegionIds() {
        return mBeaconRegionIds;
    }

    public List<RVBeaconRegion> getBeaconRegions() {
        return mBeaconRegions;
    }
}
