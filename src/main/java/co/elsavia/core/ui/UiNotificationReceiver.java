package co.elsavia.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Dismiss action of a notification and cancels the notifications of the type that the
 * intent names.
 */
public class UiNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with other actions are ignored.
        if (UiManager.UI_EVENT.NOTIFICATION_CANCEL.equals(intent.getAction())) {
            // Uses the application context, since the receiver's own context is only valid during
            // onReceive. A missing type extra is passed on as null.
            UiManager.getInstance(context.getApplicationContext())
                    .cancelAllNotifications(intent.getStringExtra("NotificationType"));
        }
    }
}
