/*
 * Each setting is read from the library's resources on every call, so an app overrides one by
 * defining a resource of the same name. Nothing is cached.
 */
package co.elsavia.core;

import android.content.Context;

/**
 * The library's settings, read from its resources (res/values/elsavia_config.xml). An app changes
 * one by defining a resource of the same name.
 */
public class RoverConfig {

    public static boolean isDebugLoggingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.elsavia_debug_logging_enabled);
    }

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.elsavia_base_url);
    }

    public static String getAuthToken(Context context) {
        return context.getString(R.string.elsavia_auth_token);
    }

    public static boolean getSandBoxMode(Context context) {
        return context.getResources().getBoolean(R.bool.elsavia_sandbox_mode);
    }

    /**
     * The context is not used: this returns the id of the drawable named
     * elsavia_notification_icon, whichever definition of that resource wins at build time.
     */
    public static int getNotificationIconId(Context context) {
        return R.drawable.elsavia_notification_icon;
    }

    public static String getNotificationActionButtonOpenText(Context context) {
        return context.getString(R.string.elsavia_notification_action_open);
    }

    public static String getNotificationActionButtonDismissText(Context context) {
        return context.getString(R.string.elsavia_notification_action_dismiss);
    }

    public static String getNotificationSummaryText(Context context) {
        return context.getString(R.string.elsavia_notification_summary);
    }
}
