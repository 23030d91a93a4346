package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A deck of cards that a touchpoint delivers, with the text of its notification. The delivered
 * flag is set once its touchpoint has been entered.
 */
public class RVDeck extends RVObject {
    @SerializedName("title")
    private String mTitle;

    @SerializedName("notification")
    private String mNotification;

    @SerializedName("cards")
    private List<RVCard> mCards;

    /**
     * Read from the server and stored with the visit. MessageFeedExperience skips a delivered
     * deck, and getAccumulatedCards counts only delivered ones.
     */
    @SerializedName("delivered")
    private boolean mDelivered;

    public String getTitle() {
        return mTitle;
    }

    public String getNotification() {
        return mNotification;
    }

    public List<RVCard> getCards() {
        return mCards;
    }

    public boolean isDelivered() {
        return mDelivered;
    }

    /**
     * A change survives a restart only once the visit is stored again through setLatestVisit.
     */
    public void setDelivered(boolean delivered) {
        mDelivered = delivered;
    }
}
