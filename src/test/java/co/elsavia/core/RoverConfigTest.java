package co.elsavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoverConfigTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void settingsComeFromResources() {
        assertEquals(mContext.getString(R.string.elsavia_base_url), RoverConfig.getBaseUrl(mContext));
        assertTrue(RoverConfig.getBaseUrl(mContext).startsWith("http://localhost:"));
        assertEquals("dev-token-local", RoverConfig.getAuthToken(mContext));
        assertFalse(RoverConfig.isDebugLoggingEnabled(mContext));
        assertTrue(RoverConfig.getSandBoxMode(mContext));
        assertEquals(R.drawable.elsavia_notification_icon, RoverConfig.getNotificationIconId(mContext));
        assertEquals("Open", RoverConfig.getNotificationActionButtonOpenText(mContext));
        assertEquals("Dismiss", RoverConfig.getNotificationActionButtonDismissText(mContext));
        assertEquals(mContext.getString(R.string.elsavia_notification_summary), RoverConfig.getNotificationSummaryText(mContext));
    }

    @Test
    public void permissionFollowsFineLocationGrant() {
        assertFalse(PermissionChecker.hasPermission(mContext));
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PermissionChecker.hasPermission(mContext));
    }
}
