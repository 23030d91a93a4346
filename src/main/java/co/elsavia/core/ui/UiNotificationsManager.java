/*
 * Posts and cancels system notifications for decks and records the decks delivered since the last
 * clear in mDeliveredDecks. Grouped mode posts a single notification under a fixed id and rebuilds
 * it on each call. When more than one deck has been delivered, it lists them all in an inbox
 * style. Individual mode posts one notification per deck, with the id built from the digits of the
 * deck id. The delivered list feeds both the inbox lines and the cancel loops.
 * mNumberOfAlertedNotifications limits how many individual deliveries get sound and vibration.
 */
package co.elsavia.core.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import co.elsavia.core.R;
import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;

import java.util.ArrayList;
import java.util.List;

public class UiNotificationsManager {

    public static final String TAG = UiNotificationsManager.class.getSimpleName();

    /**
     * Group key set on the grouped notification's builder.
     */
    private final String ROVER_NOTIFICATION_GROUP = "RoverNotificationGroup";
    /**
     * Fixed id for the grouped notification, so each new post replaces the previous one and
     * cancels target it directly.
     */
    private final int ROVER_NOTIFICATION_GROUP_ID = 526766572;

    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Grouped sends append without a duplicate check, while individual sends append a deck only if
     * it is not already present. Only clearDeliveredDecks empties it.
     */
    private List<RVDeck> mDeliveredDecks;
    /**
     * -1 means no limit. Any other value turns off alerts once the delivered count is greater than
     * it.
     */
    private int mNumberOfAlertedNotifications;

    public UiNotificationsManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mDeliveredDecks = new ArrayList<RVDeck>();
        mNumberOfAlertedNotifications = -1;
    }

    public void clearDeliveredDecks() {
        // When nothing was delivered, nothing is cancelled, not even the group id.
        if(mDeliveredDecks != null && !mDeliveredDecks.isEmpty()) {
            for(RVDeck deliveredDeck : mDeliveredDecks) {
                cancelNotification(deliveredDeck);
            }
            // Grouped posts use the fixed id rather than per-deck ids, so it is cancelled
            // separately.
            cancelNotification(ROVER_NOTIFICATION_GROUP_ID);
            mDeliveredDecks.clear();
        }
    }

    public void setNumberOfAlertedNotifications(int numberOfAlertedNotifications) {
        mNumberOfAlertedNotifications = numberOfAlertedNotifications;
    }

    /**
     * Removes every non-digit and keeps at most the last 7 digits, so the value stays within int
     * range. For example, "a1b23456789c" becomes "123456789", then "3456789", which gives 3456789.
     * Leading zeros drop, so "0012" gives 12. Decks whose last seven digits match share an id. An
     * id with no digits leaves an empty string, and Integer.valueOf throws NumberFormatException
     * on that.
     */
    private int getNotificationId(RVDeck deck) {
        String deckId = deck.getId();
        String numberOnlyId = deckId.replaceAll("[^0-9]", ""); // regex to filter digits
        numberOnlyId = numberOnlyId.substring(Math.max(0, numberOnlyId.length() - 7)); // keep only the last 7 digits so the id fits in an int
        return Integer.valueOf(numberOnlyId);
    }

    public void sendGroupedNotification(RVVisit visit, RVDeck deck, Intent intent) {

        // Added before building, so the size check and the inbox lines include this deck.
        mDeliveredDecks.add(deck);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for an
        // equivalent intent and replaces its extras. The content action therefore carries the
        // newest deck's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Add a broadcast receiver to run when the notification is dismissed
        Intent dismissIntent = new Intent(mContext, UiNotificationReceiver.class);
        dismissIntent.setAction(UiManager.UI_EVENT.NOTIFICATION_CANCEL);
        // The same type string that cancelAllNotifications checks to cancel the group id.
        dismissIntent.putExtra("NotificationType", "GroupedNotifications");
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification for the newest deck
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentIntent(pendingIntent)
                .setSmallIcon(RoverConfig.getNotificationIconId(mContext))
                .setContentTitle(deck.getTitle())
                .setContentText(deck.getNotification())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(deck.getNotification()))
                .setDefaults(Notification.DEFAULT_ALL)
                .setGroup(ROVER_NOTIFICATION_GROUP)
                .addAction(R.drawable.elsavia_icon_show,
                        RoverConfig.getNotificationActionButtonOpenText(mContext), pendingIntent)
                .addAction(R.drawable.elsavia_icon_dismiss,
                        RoverConfig.getNotificationActionButtonDismissText(mContext), dismissPendingIntent);


        // more than one deck delivered, list them all
        if (mDeliveredDecks.size() > 1) {

            // add inbox style
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setBigContentTitle( visit.getOrganization().getTitle() + " at " + visit.getLocation().getTitle())
                    .setSummaryText(RoverConfig.getNotificationSummaryText(mContext));

            // One line per delivered deck, in delivery order, so a deck sent twice is listed
            // twice.
            for (RVDeck deliveredDeck : mDeliveredDecks) {
                // Title in bold
                String boldText = deliveredDeck.getTitle();
                String normalText = deliveredDeck.getNotification();
                SpannableString line = new SpannableString(boldText + " " + normalText);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                int end = boldText.length();
                // Bolds only the title characters. For example, title "Sale" with text "20% off"
                // gives "Sale 20% off", with characters 0 to 4 in bold.
                line.setSpan(boldSpan, 0, end, 0);

                inboxStyle.addLine(line);
            }

            // Replaces the BigTextStyle set on the builder above.
            builder.setStyle(inboxStyle);
        }

        Notification notification = builder.build();
        // Ongoing and no-clear stop swipe and clear-all from removing it, so the Dismiss action (or
        // UiManager.clearAll) is the way to close it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Reusing the fixed id updates the existing grouped notification instead of adding
        // another.
        mNotificationManager.notify(ROVER_NOTIFICATION_GROUP_ID, notification);
    }

    public void sendIndividualNotification(Bitmap largeIcon, RVDeck deck, Intent intent) {

        // Alerts only the first time a deck is seen; resending the same deck, as judged by
        // RVDeck's equals, updates it silently.
        boolean alert = false;
        if (!mDeliveredDecks.contains(deck)) {
            // add to list and play alert
            alert = true;
            mDeliveredDecks.add(deck);
        }
        // The check runs after adding. For example, with a limit of 2, the third distinct deck
        // makes the size 3, so it posts without sound.
        if (mNumberOfAlertedNotifications != -1 && mDeliveredDecks.size() > mNumberOfAlertedNotifications) {
            alert = false;
        }

        // Uses the deck's notification id as request code, so each deck keeps its own
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, getNotificationId(deck),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // When the target activity declares a parent, the content intent is replaced with a
            // task stack so Back leads to the parent. Otherwise the plain PendingIntent above
            // stays.
            Intent upIntent = NavUtils.getParentActivityIntent(mContext,
                    intent.resolveActivity(mContext.getPackageManager()));
            if (upIntent != null) {
                // This sets up the new task when needed and append the targest activity to the back stack
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

                // Adds the back stack for the Intent, but not the Intent itself
                stackBuilder.addParentStack(intent.resolveActivity(mContext.getPackageManager()));

                // Add intent that started the entire activity to the top of the stack
                stackBuilder.addNextIntent(intent);

                // Get the PendingIntent containing the entire back stack
                pendingIntent = stackBuilder.getPendingIntent(getNotificationId(deck),PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On a lookup failure the plain PendingIntent is kept and the notification still
            // posts.
            e.printStackTrace();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentIntent(pendingIntent)
                .setSmallIcon(RoverConfig.getNotificationIconId(mContext))
                .setContentTitle(deck.getTitle())
                .setContentText(deck.getNotification())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(deck.getNotification()));

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Without defaults the post shows without sound, vibration or lights.
        if (alert)
            builder.setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();

        // Posting again for the same deck replaces its earlier notification.
        mNotificationManager.notify(getNotificationId(deck), notification);
    }

    /**
     * A null type cancels every notification of the app, and an unrecognised type does nothing.
     * Neither branch empties mDeliveredDecks.
     */
    public void cancelAllNotifications(String notificationType) {
        // Removing all notifications
        if (notificationType == null) {
            mNotificationManager.cancelAll();
        } else if (notificationType.equals("GroupedNotifications")) {
            cancelNotification(ROVER_NOTIFICATION_GROUP_ID);
        } else if (notificationType.equals("IndividualNotifications")) {
            // cancel all individual notifications
            for(RVDeck deliveredDeck : mDeliveredDecks) {
                cancelNotification(deliveredDeck);
            }
        }
    }

    /**
     * Uses the same digit-derived id as sendIndividualNotification, so the same deck-id rules
     * apply.
     */
    public void cancelNotification(RVDeck deck) {
        cancelNotification(getNotificationId(deck));
    }

    public void cancelNotification(int id) {
        mNotificationManager.cancel(id);
    }
}
