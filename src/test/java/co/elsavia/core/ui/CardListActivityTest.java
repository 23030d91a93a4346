package co.elsavia.core.ui;

import static co.elsavia.core.ui.UiTestData.DELIVERED_DECK;
import static co.elsavia.core.ui.UiTestData.OTHER_DECK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.elsavia.core.R;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.activity.CardListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardListActivityTest {

    /**
     * The app's launcher activity.
     */
    public static class LauncherActivity extends Activity {
    }

    private Application mContext;
    private ActivityController<CardListActivity> mController;

    @Before
    public void setUp() throws Exception {
        UiTestData.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    private Intent intent(String deckId) {
        return new Intent(mContext, CardListActivity.class).putExtra("IntentExtraDeckID", deckId);
    }

    private CardListActivity start(Intent intent) {
        mController = Robolectric.buildActivity(CardListActivity.class, intent).setup();
        return mController.get();
    }

    /**
     * Runs what is posted to the main thread, layout and scrolling included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static RecyclerView list(Activity activity) {
        idle();
        return (RecyclerView) activity.findViewById(R.id.card_list_recycler_view);
    }

    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.card_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void showsTheFeedAndSendsViewedAndClickedEvents() {
        UiTestData.storeVisit(mContext);
        List<Intent> events = UiTestData.record(mContext,
                UiManager.UI_EVENT.CARD_VIEWED, UiManager.UI_EVENT.CARD_CLICKED);
        CardListActivity activity = start(new Intent(mContext, CardListActivity.class));

        assertEquals(Arrays.asList("Shoes", "Hats"), rowTitles(activity));
        assertEquals(UiManager.UI_EVENT.CARD_VIEWED, events.get(0).getAction());
        assertEquals("card-1", events.get(0).getStringExtra("IntentExtraCardID"));
        assertEquals("card-2", events.get(1).getStringExtra("IntentExtraCardID"));

        events.clear();
        list(activity).getChildAt(1).performClick();
        idle();
        assertEquals(1, events.size());
        assertEquals(UiManager.UI_EVENT.CARD_CLICKED, events.get(0).getAction());
        assertEquals("card-2", events.get(0).getStringExtra("IntentExtraCardID"));
        assertEquals("http://localhost/card-2", events.get(0).getStringExtra("IntentExtraCardURL"));
    }

    @Test
    public void showsTheDeckOfItsIntentAndReloadsForANewIntentWithAnotherDeck() {
        UiTestData.storeVisit(mContext);
        CardListActivity activity = start(intent(OTHER_DECK));
        assertEquals(Arrays.asList("Coffee", "Cake"), rowTitles(activity));

        mController.newIntent(intent(DELIVERED_DECK));
        assertEquals(Arrays.asList("Shoes", "Hats"), rowTitles(activity));
    }

    @Test
    public void aDeliveredCardShowsTheNewCardButtonWhichScrollsToTheTop() {
        RVVisit visit = UiTestData.storeVisit(mContext);
        CardListActivity activity = start(new Intent(mContext, CardListActivity.class));
        Button button = (Button) activity.findViewById(R.id.new_card_button);
        LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();

        UiManager.getInstance(mContext).addCards(visit.getDeckWithId(OTHER_DECK).getCards());
        list(activity).scrollToPosition(3);
        idle();
        assertEquals(1, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        idle();
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void cardsClearedFinishesIt() {
        UiTestData.storeVisit(mContext);
        CardListActivity activity = start(new Intent(mContext, CardListActivity.class));

        UiManager.getInstance(mContext).clearAll();
        idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyListStartsTheAppsLauncherActivityInstead() throws Exception {
        ComponentName launcher = new ComponentName(mContext, LauncherActivity.class);
        ShadowPackageManager packageManager = shadowOf(mContext.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        CardListActivity activity = start(new Intent(mContext, CardListActivity.class));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }
}
