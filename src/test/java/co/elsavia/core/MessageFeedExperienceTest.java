package co.elsavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.UiManager;
import co.elsavia.core.ui.activity.CardListActivity;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFeedExperienceTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void enteringTouchpointOfUndeliveredDeckFillsFeedAndNotifies() {
        RVVisit visit = new Gson().fromJson("{\"id\":\"visit-1\","
                + "\"organization\":{\"title\":\"Shop\"},\"location\":{\"title\":\"Main St\"},"
                + "\"touchpoints\":[{\"id\":\"tp-1\",\"deck_id\":\"deck-1001\"},{\"id\":\"tp-2\",\"deck_id\":\"deck-1002\"}],"
                + "\"decks\":[{\"id\":\"deck-1001\",\"title\":\"Welcome\",\"notification\":\"Hi\","
                + "\"cards\":[{\"id\":\"card-1\"},{\"id\":\"card-2\"}]},"
                + "{\"id\":\"deck-1002\",\"title\":\"Old\",\"notification\":\"Seen\",\"delivered\":true,"
                + "\"cards\":[{\"id\":\"card-3\"}]}]}", RVVisit.class);
        MessageFeedExperience experience = new MessageFeedExperience();
        assertTrue(experience.shouldCreateVisit(mContext, visit));

        RVTouchpoint delivered = visit.getTouchpoints().get(1);
        experience.onEnterTouchpoint(mContext, visit, delivered);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(UiManager.getCards(mContext).isEmpty());
        assertEquals(0, shadowOf(notifications).size());

        experience.onEnterTouchpoint(mContext, visit, visit.getTouchpoints().get(0));
        assertEquals("card-1", UiManager.getCards(mContext).get(0).getId());
        assertEquals(2, UiManager.getCards(mContext).size());

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(notification).getContentTitle());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CardListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("deck-1001", opened.getStringExtra("IntentExtraDeckID"));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void clickedCardOpensItsUrl() {
        new MessageFeedExperience().onClickCard(mContext, null, null, "http://localhost/offer");
        assertEquals("http://localhost/offer", shadowOf(mContext).getNextStartedActivity().getDataString());

        new MessageFeedExperience().onClickCard(mContext, null, null, null);
        assertEquals(null, shadowOf(mContext).getNextStartedActivity());
    }
}
