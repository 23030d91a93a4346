/*
 * Shows cards in a vertical RecyclerView backed by the shared list from UiManager.getCards: the
 * whole cache, or one deck's cards when started with a deck id extra. Between onResume and onPause
 * it listens locally. CARD_DELIVERED animates a new row at the top and shows a new-card button,
 * and CARDS_CLEARED closes the screen. Lifecycle callbacks broadcast the display and dismiss UI
 * events and store this activity in CardActivityManager. An empty list opens the app's launcher
 * activity and finishes this one.
 */
package co.elsavia.core.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import co.elsavia.core.R;
import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.ui.UiManager;

import java.util.List;

public class CardListActivity extends BaseActivity {

    public final static String TAG = CardListActivity.class.getSimpleName();

    /**
     * Read once in onCreate and reused by every lifecycle log.
     */
    private boolean mDebugLoggingEnabled;
    private BroadcastReceiver mCardEventReceiver;

    private RecyclerView mCardListRecyclerView;
    private LinearLayoutManager mCardListLayoutManager;
    private CardListAdapter mCardListAdapter;
    /**
     * The same list object that UiManager caches, so UiManager.addCards and clearAll change it
     * directly and the adapter only needs notifying.
     */
    private List<RVCard> mCards;

    private Button mNewCardButton;
    private Animation mSlideIn;
    private Animation mSlideOut;

    /**
     * Null when opened without the extra; compared in onNewIntent to skip reloading the current
     * deck.
     */
    private String mDeckId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // get debug logging enabled once
        mDebugLoggingEnabled = RoverConfig.isDebugLoggingEnabled(getApplicationContext());
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "CardListActivity onCreate being called");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.elsavia_card_list);

        // get views
        mCardListRecyclerView = (RecyclerView)findViewById(R.id.card_list_recycler_view);
        mNewCardButton = (Button)findViewById(R.id.new_card_button);
        mSlideIn = AnimationUtils.loadAnimation(this, R.anim.elsavia_button_slide_in);
        mSlideOut = AnimationUtils.loadAnimation(this, R.anim.elsavia_button_slide_out);

        // setup RecyclerView
        mCardListLayoutManager = new LinearLayoutManager(this);
        mCardListLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCardListRecyclerView.setLayoutManager(mCardListLayoutManager);

        // if this activity was launched from a push notification, display the cards for the given deckId.
        mDeckId = getIntent().getStringExtra("IntentExtraDeckID");
        // An empty extra is not null, so it takes the deck path, where the two-argument getCards
        // returns the cache unchanged.
        if (mDeckId != null) {
            mCards = UiManager.getCards(getApplicationContext(), mDeckId);
        } else {
            mCards = UiManager.getCards(getApplicationContext());
        }

        // finish() does not return early, so the rest of onCreate still builds the adapter and
        // listeners.
        checkEmptyCards();

        mCardListAdapter = new CardListAdapter(mCards, this);
        mCardListRecyclerView.setAdapter(mCardListAdapter);

        mCardListRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Position 0 holds the newest card, so reaching it fully hides the new-card
                // button.
                if (mCardListLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (mNewCardButton.getVisibility() == View.VISIBLE) {
                        mNewCardButton.startAnimation(mSlideOut);
                        mNewCardButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mNewCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCardListRecyclerView.smoothScrollToPosition(0);
                mNewCardButton.startAnimation(mSlideOut);
                mNewCardButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String newDeckId = intent.getStringExtra("IntentExtraDeckID");
        // Ignores missing, empty or unchanged deck ids. Otherwise it reloads, which also replaces
        // UiManager's shared cache with this deck's cards.
        if (!TextUtils.isEmpty(newDeckId) && !newDeckId.equals(mDeckId)) {
            mDeckId = newDeckId;
            mCards = UiManager.getCards(getApplicationContext(), mDeckId);

            checkEmptyCards();

            mCardListAdapter.changeCards(mCards);

            mCardListRecyclerView.smoothScrollToPosition(0);
        }

    }

    @Override
    protected void onStart() {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "CardListActivity onStart being called");
        }

        super.onStart();

        CardActivityManager.getInstance().setActivity(this);
        sendUiEventBroadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_WILL_DISPLAY);
    }

    @Override
    protected void onResume() {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "CardListActivity onResume being called");
        }

        super.onResume();

        // Cards delivered while paused sent broadcasts with no receiver registered, so the whole
        // list is redrawn on return.
        mCardListAdapter.notifyDataSetChanged();

        // Registered here and unregistered in onPause; a new receiver object is created on each
        // resume.
        registerCardEventReceiver();

        CardActivityManager.getInstance().setActivity(this);
        sendUiEventBroadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISPLAYED);
    }

    @Override
    protected void onPause() {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "CardListActivity onPause being called");
        }

        super.onPause();

        // Hidden on every pause, so it comes back only for a delivery received after the next
        // resume.
        mNewCardButton.setVisibility(View.INVISIBLE);

        getLocalBroadcastManager().unregisterReceiver(mCardEventReceiver);

        CardActivityManager.getInstance().setActivity(this);
        sendUiEventBroadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_WILL_DISMISS);
    }

    @Override
    protected void onStop() {
        if (mDebugLoggingEnabled) {
            Log.d(TAG, "CardListActivity onStop being called");
        }

        super.onStop();

        sendUiEventBroadcast(UiManager.UI_EVENT.CARDLISTACTIVITY_DISMISSED);
    }

    private void registerCardEventReceiver() {
        mCardEventReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(UiManager.UI_EVENT.CARD_DELIVERED)) {
                    // Matches addCards, which inserts each card at index 0 and sends one event per
                    // card.
                    mCardListAdapter.notifyItemInserted(0);

                    mNewCardButton.setVisibility(View.VISIBLE);
                    mNewCardButton.startAnimation(mSlideIn);
                } else if (action.equals(UiManager.UI_EVENT.CARDS_CLEARED)) {
                    // Unregistered before finishing so no further events reach the closing screen.
                    // The later unregister in onPause finds no entry for it, and
                    // LocalBroadcastManager returns without error.
                    getLocalBroadcastManager().unregisterReceiver(mCardEventReceiver);

                    // finish activity
                    finish();

                    return;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UiManager.UI_EVENT.CARD_DELIVERED);
        filter.addAction(UiManager.UI_EVENT.CARDS_CLEARED);
        getLocalBroadcastManager().registerReceiver(mCardEventReceiver, filter);
    }

    /**
     * Convenience method to get an instance of the android support library's LocalBroadcastManager for our
     * activity.
     * @return The instance of the LocalBroadcastManager
     */
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    /**
     * Convenience method to send a UI event broadcast to local broadcast listeners on the passed in event. The broadcast
     * will not include any extra data. If extra data is needed, calling code should get the instance of the
     * local broadcast manager using getLocalBroadcastManager() and send the broadcast manually.
     * @param event The event to send as a broadcast. This method should only be used to send events referenced in UiManager.UI_EVENT.
     */
    public void sendUiEventBroadcast(String event) {
        // The event string becomes the intent action, with no extras.
        Intent intent = new Intent(event);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void checkEmptyCards() {
        // Handles both a missing list and an empty one.
        if (mCards == null || mCards.size() == 0) {
            if (mDebugLoggingEnabled) {
                Log.d(TAG, "Empty cards list - nothing to show");
            }

            // Launches the main activity of the app as defined in the manifest.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                    getPackageName());

            // Finding name of Main Activity
            ResolveInfo launchIntentInfo = getPackageManager().resolveActivity(
                    launchIntent, 0);
            // Builds an explicit intent to the launcher activity's class with MAIN, LAUNCHER and
            // NEW_TASK.
            String launchActivityName = launchIntentInfo.activityInfo.name;

            try {
                Class<?> launchActivityClass = Class.forName(launchActivityName);
                Intent i = new Intent(this, launchActivityClass);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // recreate main activity
                startActivity(i);
            } catch (Exception e) {
                // Any exception while loading or starting that class falls back to the package
                // launch intent.
                if (mDebugLoggingEnabled) {
                    Log.e(TAG, "Cannot launch main activity from notification click", e);
                }

                // at least restart the app
                startActivity(launchIntent);
            }

            // Reached on both paths, so this screen always closes when there are no cards.
            finish();
        }
    }
}
