package co.elsavia.core;

import co.elsavia.core.ui.UiManager;

import java.lang.reflect.Field;

/**
 * Clears the process-wide state that would otherwise carry from one Robolectric test to the next.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String name : new String[] {"sSharedInstance", "sImageLoader", "sCards"}) {
            Field field = UiManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
