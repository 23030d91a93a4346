package co.elsavia.core.ui;

import static co.elsavia.core.ui.UiTestData.DELIVERED_DECK;
import static co.elsavia.core.ui.UiTestData.OTHER_DECK;
import static co.elsavia.core.ui.UiTestData.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.activity.CardListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiManagerTest {
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        UiTestData.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void getCardsGivesTheStoredVisitsDeliveredCardsLoadedOnce() {
        RVVisit visit = UiTestData.storeVisit(mContext);
        List<RVCard> cards = UiManager.getCards(mContext);
        assertEquals(Arrays.asList("card-1", "card-2"), ids(cards));

        visit.getDeckWithId(OTHER_DECK).setDelivered(true);
        RVVisit.setLatestVisit(mContext, visit);
        assertSame(cards, UiManager.getCards(mContext));
        assertEquals(2, cards.size());
    }

    @Test
    public void getCardsForADeckMakesThatDecksCardsTheFeed() {
        UiTestData.storeVisit(mContext);
        List<RVCard> cards = UiManager.getCards(mContext, OTHER_DECK);
        assertEquals(Arrays.asList("card-3", "card-4"), ids(cards));
        assertSame(cards, UiManager.getCards(mContext));
        assertSame(cards, UiManager.getCards(mContext, null));
    }

    @Test
    public void addCardsPutsTheBatchInOrderAtTheFrontWithOneDeliveredEventEach() {
        RVVisit visit = UiTestData.storeVisit(mContext);
        List<Intent> delivered = UiTestData.record(mContext, UiManager.UI_EVENT.CARD_DELIVERED);

        UiManager.getInstance(mContext).addCards(visit.getDeckWithId(OTHER_DECK).getCards());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("card-3", "card-4", "card-1", "card-2"), ids(UiManager.getCards(mContext)));
        assertEquals(2, delivered.size());
    }

    @Test
    public void clearAllEmptiesTheFeedAndCancelsTheDeliveredDecksNotifications() {
        RVVisit visit = UiTestData.storeVisit(mContext);
        List<Intent> cleared = UiTestData.record(mContext, UiManager.UI_EVENT.CARDS_CLEARED);
        UiManager uiManager = UiManager.getInstance(mContext);
        Intent open = new Intent(mContext, CardListActivity.class);
        uiManager.sendIndividualNotification(null, visit.getDeckWithId(DELIVERED_DECK), open);
        uiManager.sendIndividualNotification(null, visit.getDeckWithId(OTHER_DECK), open);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());
        List<RVCard> cards = UiManager.getCards(mContext);

        uiManager.clearAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cards.isEmpty());
        assertEquals(1, cleared.size());
        assertEquals(0, shadowOf(notifications).size());
    }
}
