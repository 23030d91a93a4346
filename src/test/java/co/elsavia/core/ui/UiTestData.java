package co.elsavia.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import co.elsavia.core.RoverConfig;
import co.elsavia.core.TestSupport;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVVisit;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the UI tests share: a visit built from JSON as the server sends it (a deck of two cards that
 * the stored visit has delivered, and a deck of two more), a recorder of UI events, and the reset
 * of the process-wide state they touch.
 */
final class UiTestData {
    static final String DELIVERED_DECK = "deck-0012345678";
    static final String OTHER_DECK = "deck-2002";

    private UiTestData() {
    }

    static RVVisit visit(Context context) {
        String images = RoverConfig.getBaseUrl(context) + "images/";
        String json = "{'object':'visit','id':'visit-1','keep_alive_time':30,"
                + "'location':{'object':'location','id':'loc-1','title':'Harbour Mall'},"
                + "'organization':{'object':'organization','id':'org-1','title':'Elsavia'},"
                + "'decks':[{'object':'deck','id':'" + DELIVERED_DECK + "','title':'Sale','notification':'Half price',"
                + "'cards':[" + card("card-1", "Shoes", images) + "," + card("card-2", "Hats", images) + "]},"
                + "{'object':'deck','id':'" + OTHER_DECK + "','title':'Cafe','notification':'Free coffee',"
                + "'cards':[" + card("card-3", "Coffee", images) + "," + card("card-4", "Cake", images) + "]}]}";
        return new Gson().fromJson(json.replace('\'', '"'), RVVisit.class);
    }

    private static String card(String id, String title, String images) {
        return "{'object':'card','id':'" + id + "','title':'" + title + "','text':'" + title + " inside',"
                + "'url':'http://localhost/" + id + "','image_url':'" + images + id + ".png'}";
    }

    /**
     * Stores the visit with its first deck delivered, as the service leaves it.
     */
    static RVVisit storeVisit(Context context) {
        RVVisit visit = visit(context);
        visit.getDeckWithId(DELIVERED_DECK).setDelivered(true);
        RVVisit.setLatestVisit(context, visit);
        return visit;
    }

    static List<String> ids(List<RVCard> cards) {
        List<String> ids = new ArrayList<>();
        for (RVCard card : cards) {
            ids.add(card.getId());
        }
        return ids;
    }

    static List<Intent> record(Context context, String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /**
     * UiManager's statics, and the LocalBroadcastManager that keeps the receivers of earlier tests.
     */
    static void reset() throws Exception {
        TestSupport.resetSingletons();
    }
}
