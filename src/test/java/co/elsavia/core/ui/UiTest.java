/*
 * Tests UiManager and CardListActivity over a visit that setUp builds from JSON and stores as the
 * latest visit. They cover the card feed and when it reloads, adding and clearing cards, the card
 * list with its view and click broadcasts and its new-card button, and the launcher fallback for
 * an empty list. They also cover grouped and individual notifications and image prefetching
 * through Picasso. UI events are observed through a LocalBroadcastManager receiver that record()
 * registers, and notifications are read through Robolectric's shadow notification manager.
 */
package co.elsavia.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.elsavia.core.R;
import co.elsavia.core.RoverConfig;
import co.elsavia.core.TestSupport;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.activity.CardListActivity;
import co.elsavia.stubs.server.ServerStub;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The card feed, card list, notifications and images, on a stored visit with deck SALE (delivered)
 * and deck CAFE; card n has the URL http://localhost/card-n and an image on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /**
     * Long enough to test how an individual notification id is derived from a deck id.
     */
    private static final String SALE = "deck-0012345678";
    private static final String CAFE = "deck-2002";
    /**
     * Id of the single grouped notification, which both decks share.
     */
    private static final int GROUP_ID = 526766572;
    private static final int SALE_ID = 2345678; // the last seven digits of its deck id
    /**
     * deck-2002 has fewer than seven digits and gets 2002.
     */
    private static final int CAFE_ID = 2002;

    /**
     * Registered as the app's launcher only in the empty-list test, so that CardListActivity has
     * an activity to start.
     */
    public static class LauncherActivity extends Activity {
    }

    private Context mContext;
    private RVVisit mVisit;
    private RVDeck mSale;
    private RVDeck mCafe;
    private UiManager mUiManager;
    private ShadowNotificationManager mNotifications;
    /**
     * Set by start(); list() reads the recycler view from its activity.
     */
    private ActivityController<CardListActivity> mController;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Picasso's singleton keeps an earlier test's context and cache.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        mContext = RuntimeEnvironment.getApplication();
        // Single quotes and the IMAGES marker keep the literal short; the next line turns them
        // into valid JSON.
        String json = "{'location':{'title':'Mall'},'organization':{'title':'Elsavia'},'decks':[{'id':'" + SALE
                + "','title':'Sale','notification':'Half price','delivered':true,'cards':[" + card(1, "Shoes") + card(2, "Hats")
                + "]},{'id':'" + CAFE + "','title':'Cafe','notification':'Free coffee','cards':[" + card(3, "Coffee") + card(4, "Cake") + "]}]}";
        // card() emits objects back to back, so "}{" becomes "},{". IMAGES becomes the base URL's
        // images path, so IMAGES3.png turns into <base>images/3.png on the stub server.
        json = json.replace("}{", "},{").replace("IMAGES", RoverConfig.getBaseUrl(mContext) + "images/").replace('\'', '"');
        mVisit = new Gson().fromJson(json, RVVisit.class);
        // Stored so that UiManager, which reads the stored visit, sees the same decks the tests
        // change.
        RVVisit.setLatestVisit(mContext, mVisit);
        mSale = mVisit.getDeckWithId(SALE);
        mCafe = mVisit.getDeckWithId(CAFE);
        mUiManager = UiManager.getInstance(mContext);
        mNotifications = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String card(int n, String title) {
        return "{'id':'card-" + n + "','title':'" + title + "','url':'http://localhost/card-" + n + "','image_url':'IMAGES" + n + ".png'}";
    }

    private Intent open(String deckId) {
        return new Intent(mContext, CardListActivity.class).putExtra("IntentExtraDeckID", deckId);
    }

    // Each UI event of the actions as "NAME cardId url", less the parts it lacks.
    private List<String> record(String... actions) {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // replaceFirst drops the action name's leading part up to its first colon, and
                // removing " null" drops absent extras, so a view of card-3 reads "CARD_VIEWED
                // card-3".
                events.add((intent.getAction() + " " + intent.getStringExtra("IntentExtraCardID") + " "
                        + intent.getStringExtra("IntentExtraCardURL")).replaceFirst("^[^:]*:", "").replace(" null", ""));
            }
        }, filter);
        return events;
    }

    private static String ids(List<RVCard> cards) {
        List<String> ids = new ArrayList<>();
        for (RVCard card : cards) {
            ids.add(card.getId());
        }
        return ids.toString();
    }

    private CardListActivity start(String deckId) {
        // setup() takes the activity through create, start, resume and visible.
        mController = Robolectric.buildActivity(CardListActivity.class, open(deckId)).setup();
        return mController.get();
    }

    // The card list once the main thread has run what is posted (layout, scrolling).
    private RecyclerView list() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (RecyclerView) mController.get().findViewById(R.id.card_list_recycler_view);
    }

    private void grouped(RVDeck deck) {
        mUiManager.sendGroupedNotification(mVisit, deck, open(deck.getId()));
    }

    private void individual(Bitmap largeIcon, RVDeck deck) {
        mUiManager.sendIndividualNotification(largeIcon, deck, open(deck.getId()));
    }

    // Picasso's get() refuses the main thread, the test's thread here.
    private Bitmap bitmap(String url) throws Exception {
        // Waits at most 10 s; a timeout throws instead of hanging the test.
        return CompletableFuture.supplyAsync(() -> mUiManager.getBitmapFromUrl(url)).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void getCardsLoadsTheDeliveredCardsOnceOrADecksCards() {
        // The first call loads the delivered deck's cards, SALE's card-1 and card-2, and keeps
        // that list.
        List<RVCard> cards = UiManager.getCards(mContext);
        assertEquals("[card-1, card-2]", ids(cards));
        mCafe.setDelivered(true);
        RVVisit.setLatestVisit(mContext, mVisit);
        // Even after CAFE is delivered and stored, the call without a deck returns the same list
        // object instead of reloading.
        assertSame(cards, UiManager.getCards(mContext));

        // Asking for a deck replaces the kept list with that deck's cards, which later calls with
        // no deck or a null deck return.
        cards = UiManager.getCards(mContext, CAFE);
        assertEquals("[card-3, card-4]", ids(cards));
        assertSame(cards, UiManager.getCards(mContext));
        assertSame(cards, UiManager.getCards(mContext, null));

        RVVisit.clearLatestVisit(mContext);
        // Without a stored visit, a deck request gives an empty list.
        assertTrue(UiManager.getCards(mContext, CAFE).isEmpty());
    }

    @Test
    public void addCardsGoToTheFrontAndClearAllEmptiesTheFeedAndItsNotifications() {
        List<String> events = record(UiManager.UI_EVENT.CARD_DELIVERED, UiManager.UI_EVENT.CARDS_CLEARED);
        List<RVCard> cards = UiManager.getCards(mContext);
        mUiManager.addCards(mCafe.getCards());
        // addCards puts the new cards at the front of the very list getCards returned.
        assertEquals("[card-3, card-4, card-1, card-2]", ids(cards));
        individual(null, mSale);
        individual(null, mCafe);
        grouped(mCafe);

        mUiManager.clearAll();
        // Runs the queued broadcasts so that the recorder sees them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cards.isEmpty());
        assertEquals(0, mNotifications.size());
        assertEquals("[CARD_DELIVERED, CARD_DELIVERED, CARDS_CLEARED]", events.toString());
    }

    @Test
    public void cardListShowsTheDeckOfItsIntentWithViewAndClickEventsAndReloadsForAnother() {
        List<String> events = record(UiManager.UI_EVENT.CARD_VIEWED, UiManager.UI_EVENT.CARD_CLICKED);
        // Each card that the CAFE list shows sends a view event.
        start(CAFE);
        View row = list().getChildAt(1);
        assertEquals("Cake", ((TextView) row.findViewById(R.id.card_title)).getText().toString());
        // Clicking a row sends CARD_CLICKED with that card's URL.
        row.performClick();
        // A new intent for SALE reloads the open list with SALE's cards, sending their view
        // events.
        mController.newIntent(open(SALE));
        list();
        assertEquals("[CARD_VIEWED card-3, CARD_VIEWED card-4, CARD_CLICKED card-4 http://localhost/card-4,"
                + " CARD_VIEWED card-1, CARD_VIEWED card-2]", events.toString());
    }

    @Test
    public void cardListShowsTheFeedWithANewCardButtonToTheTopAndClosesWhenCleared() {
        // With no deck id the list shows the feed, which starts with SALE's two delivered cards.
        CardListActivity activity = start(null);
        mUiManager.addCards(mCafe.getCards());
        // Scrolled away from the top after new cards arrive, the new-card button shows.
        list().scrollToPosition(3);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        View button = activity.findViewById(R.id.new_card_button);
        assertEquals(1, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Clicking hides the button and scrolls to the top; the scroll completes once list() idles
        // the looper.
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        list();
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());

        // Clearing the feed closes the open list.
        mUiManager.clearAll();
        list();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyCardListStartsTheLauncherActivityInstead() throws Exception {
        // Empties the kept feed list directly, so the list starts with no cards.
        UiManager.getCards(mContext).clear();
        ComponentName launcher = new ComponentName(mContext, LauncherActivity.class);
        ShadowPackageManager packageManager = shadowOf(mContext.getPackageManager());
        // Robolectric's package manager has no launcher activity unless one is added, so
        // LauncherActivity is registered with a MAIN/LAUNCHER filter.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        CardListActivity activity = start(null);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupedNotificationListsTwoDecksAndDismissCancelsIt() throws Exception {
        // With one deck, the grouped notification shows that deck's title and notification text,
        // with Open and Dismiss actions.
        grouped(mSale);
        Notification one = mNotifications.getNotification(GROUP_ID);
        assertEquals("Sale: Half price", shadowOf(one).getContentTitle() + ": " + shadowOf(one).getContentText());
        assertEquals("Open Dismiss", one.actions[0].title + " " + one.actions[1].title);

        // A second deck updates the same GROUP_ID notification, which now lists both decks as text
        // lines.
        grouped(mCafe);
        assertEquals(1, mNotifications.size());
        Notification two = mNotifications.getNotification(GROUP_ID);
        assertEquals("[Sale Half price, Cafe Free coffee]",
                Arrays.toString(two.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // Sending the Dismiss action's pending intent and idling the looper cancels the grouped
        // notification.
        two.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void individualNotificationsHaveAnAlertCapAndOptionalIconAndCancelByDeckTypeOrAll() {
        // With a cap of one alerted notification, the first notification gets DEFAULT_ALL and the
        // second gets 0.
        mUiManager.setNumberOfAlertedNotifications(1);
        // Only the notification given a bitmap has a large icon.
        individual(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), mSale);
        individual(null, mCafe);
        Notification sale = mNotifications.getNotification(SALE_ID);
        Notification cafe = mNotifications.getNotification(CAFE_ID);
        assertEquals("Cafe: Free coffee", shadowOf(cafe).getContentTitle() + ": " + shadowOf(cafe).getContentText());
        assertEquals(Notification.DEFAULT_ALL, sale.defaults);
        assertEquals(0, cafe.defaults);
        assertNotNull(sale.getLargeIcon());
        assertNull(cafe.getLargeIcon());

        // Cancelling SALE's individual notification leaves CAFE's and the grouped one, two in all.
        grouped(mSale);
        mUiManager.cancelIndividualNotification(mSale);
        assertNull(mNotifications.getNotification(SALE_ID));
        assertEquals(2, mNotifications.size());
        // "IndividualNotifications" cancels the individual ones only, while null cancels
        // everything.
        mUiManager.cancelAllNotifications("IndividualNotifications");
        assertEquals(1, mNotifications.size());
        assertNotNull(mNotifications.getNotification(GROUP_ID));
        individual(null, mCafe);
        mUiManager.cancelAllNotifications(null);
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void fetchAllImagesPrefetchesForGetBitmapFromUrlWhichGivesNullWhenMissing() throws Exception {
        String baseUrl = RoverConfig.getBaseUrl(mContext);
        // Only this test needs the server, for the images; the deadline limits all of its waiting
        // to 10 s.
        ServerStub server = ServerStub.start(Uri.parse(baseUrl).getPort(), RoverConfig.getAuthToken(mContext));
        long deadline = System.currentTimeMillis() + 10000;
        try {
            // A missing image gives null rather than throwing.
            assertNull(bitmap(baseUrl + "missing.png"));
            mUiManager.fetchAllImages(mVisit);
            // Waits until Picasso holds four decoded originals, one per card.
            while (Picasso.with(mContext).getSnapshot().originalBitmapCount < 4 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
        } finally {
            // The server stops before the loads below, so any bitmap they get must come from
            // Picasso's cache.
            server.stop();
        }
        // With the server gone, each image comes from Picasso's cache, once it is in.
        for (int n = 1; n <= 4; n++) {
            String url = mVisit.getCardWithId("card-" + n).getImageUrl();
            Bitmap bitmap = null;
            // Retries until the deadline, since an image may still be on its way into the cache.
            while (bitmap == null && System.currentTimeMillis() < deadline) {
                bitmap = bitmap(url);
            }
            // The URL is the failure message, naming the image that is missing.
            assertNotNull(url, bitmap);
        }
    }
}
