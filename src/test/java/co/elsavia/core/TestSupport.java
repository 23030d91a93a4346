package co.elsavia.core;

import android.support.v4.content.LocalBroadcastManager;

import co.elsavia.core.ui.UiManager;

import java.lang.reflect.Field;

/**
 * Clears the process-wide state that would otherwise carry from one Robolectric test to the next.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Nulls UiManager's shared instance, image loader and card list; the names must match
     * UiManager's fields, or this throws NoSuchFieldException.
     */
    public static void resetSingletons() throws Exception {
        for (String name : new String[] {"sSharedInstance", "sImageLoader", "sCards"}) {
            Field field = UiManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The support library's instance keeps the receivers of earlier tests.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
    }
}
