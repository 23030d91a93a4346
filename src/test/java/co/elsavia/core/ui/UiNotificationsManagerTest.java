package co.elsavia.core.ui;

import static co.elsavia.core.ui.UiTestData.DELIVERED_DECK;
import static co.elsavia.core.ui.UiTestData.OTHER_DECK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.activity.CardListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UiNotificationsManagerTest {
    private static final int GROUP_ID = 526766572;
    // the last seven digits of the deck ids
    private static final int SALE_ID = 2345678;
    private static final int CAFE_ID = 2002;

    private Application mContext;
    private ShadowNotificationManager mNotifications;
    private UiManager mUiManager;
    private RVVisit mVisit;
    private RVDeck mSale;
    private RVDeck mCafe;

    @Before
    public void setUp() throws Exception {
        UiTestData.reset();
        mContext = RuntimeEnvironment.getApplication();
        mNotifications = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        mUiManager = UiManager.getInstance(mContext);
        mVisit = UiTestData.visit(mContext);
        mSale = mVisit.getDeckWithId(DELIVERED_DECK);
        mCafe = mVisit.getDeckWithId(OTHER_DECK);
    }

    private Intent open(RVDeck deck) {
        return new Intent(mContext, CardListActivity.class).putExtra("IntentExtraDeckID", deck.getId());
    }

    private static String extra(Notification notification, String name) {
        return notification.extras.getCharSequence(name).toString();
    }

    @Test
    public void groupedNotificationListsTheDeliveredDecksAndDismissCancelsIt() throws Exception {
        mUiManager.sendGroupedNotification(mVisit, mSale, open(mSale));
        Notification one = mNotifications.getNotification(GROUP_ID);
        assertEquals("Sale", extra(one, Notification.EXTRA_TITLE));
        assertEquals("Half price", extra(one, Notification.EXTRA_TEXT));
        assertEquals("Open", one.actions[0].title.toString());
        assertEquals("Dismiss", one.actions[1].title.toString());

        mUiManager.sendGroupedNotification(mVisit, mCafe, open(mCafe));
        assertEquals(1, mNotifications.size());
        Notification two = mNotifications.getNotification(GROUP_ID);
        CharSequence[] lines = two.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertEquals("Sale Half price", lines[0].toString());
        assertEquals("Cafe Free coffee", lines[1].toString());

        two.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mNotifications.getNotification(GROUP_ID));
    }

    @Test
    public void individualNotificationsArePerDeckWithAnAlertCapAndAnOptionalLargeIcon() {
        mUiManager.setNumberOfAlertedNotifications(1);
        mUiManager.sendIndividualNotification(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), mSale, open(mSale));
        mUiManager.sendIndividualNotification(null, mCafe, open(mCafe));

        Notification sale = mNotifications.getNotification(SALE_ID);
        Notification cafe = mNotifications.getNotification(CAFE_ID);
        assertEquals("Sale", extra(sale, Notification.EXTRA_TITLE));
        assertEquals("Free coffee", extra(cafe, Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_ALL, sale.defaults);
        assertEquals(0, cafe.defaults);
        assertNotNull(sale.getLargeIcon());
        assertNull(cafe.getLargeIcon());
    }

    @Test
    public void cancelsOneDeckTheIndividualOnesOrAll() {
        mUiManager.sendGroupedNotification(mVisit, mSale, open(mSale));
        mUiManager.sendIndividualNotification(null, mSale, open(mSale));
        mUiManager.sendIndividualNotification(null, mCafe, open(mCafe));
        assertEquals(3, mNotifications.size());

        mUiManager.cancelIndividualNotification(mSale);
        assertNull(mNotifications.getNotification(SALE_ID));
        assertNotNull(mNotifications.getNotification(CAFE_ID));

        mUiManager.sendIndividualNotification(null, mSale, open(mSale));
        mUiManager.cancelAllNotifications("IndividualNotifications");
        assertEquals(1, mNotifications.size());
        assertNotNull(mNotifications.getNotification(GROUP_ID));

        mUiManager.sendIndividualNotification(null, mCafe, open(mCafe));
        mUiManager.cancelAllNotifications(null);
        assertEquals(0, mNotifications.size());
    }
}
