package co.elsavia.core;

import android.location.Location;

/**
 * Hands location fixes to its listener. The app names the class in the service's start intent; it
 * needs a public constructor taking an Application.
 */
public interface ILocationManager {

    /**
     * The manager hands each location fix to the listener given through setListener.
     */
    interface ILocationListener {
        void onLocationUpdate(Location location);
    }

    void setListener(ILocationListener listener);
}
