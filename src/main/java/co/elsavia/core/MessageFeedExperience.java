/*
 * The fallback experience accepts every visit and only acts on two events. Entering a touchpoint
 * whose deck has not been delivered puts that deck's cards into the card feed and posts a grouped
 * notification that opens the card list on the deck. Clicking a card with a URL opens that URL.
 * Every other callback does nothing.
 */
package co.elsavia.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVLocation;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.UiManager;
import co.elsavia.core.ui.activity.BaseActivity;
import co.elsavia.core.ui.activity.CardListActivity;

/**
 * The experience the service falls back to: it takes every visit, puts the cards of each deck that
 * is delivered into the card feed with a grouped notification that opens the card list on that deck,
 * and opens a clicked card's URL.
 */
public class MessageFeedExperience implements IRoverExperience {

    @Override
    public boolean shouldCreateVisit(Context context, RVVisit visit) {
        // The fallback accepts every visit, so the visit manager goes on to create one for every
        // geofence it reports.
        return true;
    }

    @Override
    public void onEnterTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint) {
        RVDeck deck = visit.getDeckWithId(touchpoint.getDeckId());
        // A touchpoint whose deck id matches none of the visit's decks gives null here. So does a
        // visit without decks. A deck already delivered is skipped, so entering it again adds no
        // duplicate cards and posts no second notification.
        if (deck == null || deck.isDelivered()) {
            return;
        }
        UiManager uiManager = UiManager.getInstance(context);
        uiManager.addCards(deck.getCards());

        // The extra carries the deck id, so the card list can open on this deck's cards.
        Intent intent = new Intent(context, CardListActivity.class);
        intent.putExtra("IntentExtraDeckID", deck.getId());
        // NEW_TASK is required because the context may not be an activity. SINGLE_TOP reuses a
        // card list already on top, which receives this intent instead of a second copy being
        // stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        uiManager.sendGroupedNotification(visit, deck, intent);
    }

    @Override
    public void onClickCard(Context context, RVVisit visit, RVCard card, String url) {
        // A null or empty URL starts nothing; anything else goes to whatever activity handles
        // ACTION_VIEW for it.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreateVisit(Context context, RVVisit visit) {
    }

    @Override
    public void onEnterLocation(Context context, RVVisit visit, RVLocation location) {
    }

    @Override
    public void onPotentiallyExitLocation(Context context, RVVisit visit, RVLocation location, int keepAliveTime) {
    }

    @Override
    public void onVisitExpire(Context context, RVVisit visit) {
    }

    @Override
    public void onExitTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint) {
    }

    @Override
    public void onDisplayCard(Context context, RVVisit visit, RVCard card) {
    }

    @Override
    public void willDisplayCardListActivity(Context context, BaseActivity activity) {
    }

    @Override
    public void onDisplayCardListActivity(Context context, BaseActivity activity) {
    }

    @Override
    public void willDismissCardListActivity(Context context, BaseActivity activity) {
    }

    @Override
    public void onDismissCardActivity(Context context) {
    }
}
