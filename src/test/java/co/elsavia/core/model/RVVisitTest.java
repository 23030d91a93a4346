package co.elsavia.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RVVisitTest {

    static final String VISIT_JSON = "{\"id\":\"visit-7\",\"keep_alive_time\":10,"
            + "\"decks\":["
            + "{\"id\":\"deck-1001\",\"title\":\"Welcome\",\"notification\":\"Hi\",\"delivered\":true,"
            + "\"cards\":[{\"id\":\"card-1\",\"title\":\"One\"},{\"id\":\"card-2\",\"title\":\"Two\"}]},"
            + "{\"id\":\"deck-1002\",\"title\":\"Sale\",\"notification\":\"Today\","
            + "\"cards\":[{\"id\":\"card-3\",\"title\":\"Three\"}]}]}";

    static RVVisit visit() {
        return new Gson().fromJson(VISIT_JSON, RVVisit.class);
    }

    @Test
    public void decksAndFeedGiveTheirCards() {
        RVVisit visit = visit();

        List<RVCard> deckCards = visit.getCardsForDeck("deck-1002");
        assertEquals("card-3", deckCards.get(0).getId());
        deckCards.clear();
        assertEquals(1, visit.getDeckWithId("deck-1002").getCards().size());
        assertTrue(visit.getCardsForDeck("deck-9").isEmpty());

        List<RVCard> feed = visit.getAccumulatedCards();
        assertEquals(2, feed.size());
        assertEquals("card-2", feed.get(1).getId());

        assertEquals("Three", visit.getCardWithId("card-3").getTitle());
        assertNull(visit.getCardWithId("card-9"));
        assertFalse(visit.hasDeckWithId("deck-9"));
    }

    @Test
    public void visitLivesUntilKeepAliveTimeAfterExit() {
        RVVisit visit = visit();
        assertTrue(visit.isAlive());

        visit.setExitTime(System.currentTimeMillis() - 9 * 60000L);
        assertTrue(visit.isAlive());

        visit.setExitTime(System.currentTimeMillis() - 11 * 60000L);
        assertFalse(visit.isAlive());
    }

    @Test
    public void updatedVisitIsStoredAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(RVVisit.getLatestVisit(context));

        RVVisit local = new RVVisit();
        local.setGeofenceId("geofence-1");
        local.update(visit());
        RVVisit.setLatestVisit(context, local);

        RVVisit stored = RVVisit.getLatestVisit(context);
        assertEquals("visit-7", stored.getId());
        assertEquals(10, stored.getKeepAliveTime());
        assertTrue(stored.getDeckWithId("deck-1001").isDelivered());
        assertEquals(2, stored.getAccumulatedCards().size());

        RVVisit.clearLatestVisit(context);
        assertNull(RVVisit.getLatestVisit(context));
    }
}
