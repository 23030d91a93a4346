package co.elsavia.core;

import android.content.Context;

import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVLocation;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;
import co.elsavia.core.ui.activity.BaseActivity;

/**
 * What the app does with visits, touchpoints and card list events. The app names the class in the
 * service's start intent; it needs a public no-arg constructor.
 */
public interface IRoverExperience {

    /**
     * MessageFeedExperience answers true for every visit.
     */
    boolean shouldCreateVisit(Context context, RVVisit visit);

    void onCreateVisit(Context context, RVVisit visit);

    void onEnterLocation(Context context, RVVisit visit, RVLocation location);

    /**
     * RVVisit keeps its keep-alive time in minutes.
     */
    void onPotentiallyExitLocation(Context context, RVVisit visit, RVLocation location, int keepAliveTime);

    void onVisitExpire(Context context, RVVisit visit);

    /**
     * MessageFeedExperience finds the deck by the touchpoint's deck id among the visit's own
     * decks.
     */
    void onEnterTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint);

    void onExitTouchpoint(Context context, RVVisit visit, RVTouchpoint touchpoint);

    /**
     * url is the clicked card's URL, which may be null or empty.
     */
    void onClickCard(Context context, RVVisit visit, RVCard card, String url);

    void onDisplayCard(Context context, RVVisit visit, RVCard card);

    void willDisplayCardListActivity(Context context, BaseActivity activity);

    void onDisplayCardListActivity(Context context, BaseActivity activity);

    void willDismissCardListActivity(Context context, BaseActivity activity);

    void onDismissCardActivity(Context context);
}
