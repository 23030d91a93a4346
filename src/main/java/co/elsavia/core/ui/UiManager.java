/*
 * Keeps one process-wide card list and one image loader in static fields and forwards notification
 * work to a UiNotificationsManager it owns. The card list is loaded from the latest stored visit
 * on first use. Every getCards caller then gets that same list object. addCards and clearAll
 * change it in place, so screens holding the list only need the CARD_DELIVERED and CARDS_CLEARED
 * broadcasts to redraw. clearAll also cancels the notifications of every deck delivered since the
 * last clear.
 */
package co.elsavia.core.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;

import java.util.ArrayList;
import java.util.List;

public class UiManager {

    public static final String TAG = UiManager.class.getSimpleName();

    // events which are broadcast on the LocalBroadcastManager.
    public static class UI_EVENT {
        public static final String CARDLISTACTIVITY_WILL_DISPLAY =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARDLISTACTIVITY_WILL_DISPLAY";
        public static final String CARDLISTACTIVITY_DISPLAYED =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARDLISTACTIVITY_DISPLAYED";
        public static final String CARDLISTACTIVITY_WILL_DISMISS =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARDLISTACTIVITY_WILL_DISMISS";
        public static final String CARDLISTACTIVITY_DISMISSED =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARDLISTACTIVITY_DISMISSED";
        public static final String CARDS_CLEARED =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARDS_CLEARED";
        public static final String CARD_DELIVERED =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARD_DELIVERED";
        public static final String CARD_VIEWED =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARD_VIEWED";
        public static final String CARD_CLICKED =
                "co.elsavia.core.ui.UiManager.UI_EVENT:CARD_CLICKED";
        /**
         * Used as the action of the dismiss PendingIntent that UiNotificationsManager attaches to
         * the grouped notification.
         */
        public static final String NOTIFICATION_CANCEL =
                "co.elsavia.core.ui.UiManager.UI_EVENT:NOTIFICATION_CANCEL";
    }
    /**
     * Kept for image loading and for sending local broadcasts from instance methods.
     */
    private final Context mContext;
    private UiNotificationsManager mUiNotificationsManager;
    /**
     * Created by the first getInstance call; the context passed to that call is the one every
     * later use sees.
     */
    private static UiManager sSharedInstance;
    private static ImageLoader sImageLoader;
    /**
     * Shared by all callers and stays null until the first getCards call; the one-argument
     * getCards then returns whatever list was stored here last, including a deck list.
     */
    private static List<RVCard> sCards;

    private UiManager(Context context) {
        mContext = context;
        mUiNotificationsManager = new UiNotificationsManager(context);
        // Loads sCards up front because addCards adds to it without a null check.
        getCards(context); // load card list
    }

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static UiManager getInstance(Context context) {
        if (sSharedInstance == null) {
            sSharedInstance = new UiManager(context);
        }

        return sSharedInstance;
    }

    public void fetchAllImages(RVVisit visit) {
        getDefaultImageLoader(mContext).fetchAll(visit);
    }

    /**
     * Builds a PicassoImageLoader on the first call and reuses it afterwards, so the first
     * caller's context is kept.
     */
    public static ImageLoader getDefaultImageLoader(Context context) {
        if (sImageLoader == null) {
            sImageLoader = new PicassoImageLoader(context);
        }

        return sImageLoader;
    }

    public Bitmap getBitmapFromUrl(String url) {
        return getDefaultImageLoader(mContext).getBitmapFromUrl(url);

    }

    /**
     * Reads storage only while nothing is cached. With no stored visit it caches a new empty list,
     * so the result is never null here.
     */
    public static List<RVCard> getCards(Context context) {

        if (sCards != null) {
            return sCards;
        }

        RVVisit visit = RVVisit.getLatestVisit(context);
        if (visit != null) {
            sCards = visit.getAccumulatedCards();
        } else {
            // If cached visit is null, create new empty list
            sCards = new ArrayList<RVCard>();
        }

        return sCards;
    }

    /**
     * A non-empty deckId replaces the shared cache with that deck's cards, so later
     * getCards(context) calls return the deck list as well; with no stored visit that list is
     * empty. A null or empty deckId returns the cache unchanged.
     */
    public static List<RVCard> getCards(Context context, String deckId) {
        if (!TextUtils.isEmpty(deckId)) {
            RVVisit visit = RVVisit.getLatestVisit(context);
            sCards = visit != null ? visit.getCardsForDeck(deckId) : new ArrayList<RVCard>();
        }
        return sCards;
    }

    /**
     * Walks the batch backwards and inserts each card at index 0, so the batch keeps its order at
     * the top. For example, list [X] with batch [A, B] becomes [B, X] and then [A, B, X]. One
     * CARD_DELIVERED broadcast goes out per card, matching one notifyItemInserted(0) per event in
     * CardListActivity.
     */
    public void addCards(List<RVCard> cards) {

        for (int index = cards.size() - 1; index >= 0; index--) {
            sCards.add(0, cards.get(index));
            Intent intent = new Intent();
            intent.setAction(UI_EVENT.CARD_DELIVERED);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    public void clearAll() {
        // remove all cards from our list now.
        if(sCards != null) {
            // Clears in place rather than replacing the list, so adapters holding this object see
            // it empty.
            sCards.clear();

            Intent intent = new Intent();
            intent.setAction(UI_EVENT.CARDS_CLEARED);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // Runs even when no card list was ever loaded.
        mUiNotificationsManager.clearDeliveredDecks();
    }

    public void sendGroupedNotification(RVVisit visit, RVDeck deck, Intent intent) {
        mUiNotificationsManager.sendGroupedNotification(visit, deck, intent);
    }

    public void sendIndividualNotification(Bitmap largeIcon, RVDeck deck, Intent intent) {
        mUiNotificationsManager.sendIndividualNotification(largeIcon, deck, intent);
    }

    public void cancelAllNotifications(String notificationType) {
        mUiNotificationsManager.cancelAllNotifications(notificationType);
    }

    public void cancelIndividualNotification(RVDeck deck) {
        mUiNotificationsManager.cancelNotification(deck);
    }

    public void setNumberOfAlertedNotifications(int numberOfAlertedNotifications) {
        mUiNotificationsManager.setNumberOfAlertedNotifications(numberOfAlertedNotifications);
    }
}
