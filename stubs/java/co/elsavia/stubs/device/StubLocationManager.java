// A stand-in for the device's GPS, for the tests and the start: it keeps the service's listener and
// hands it the fixes it is told to deliver.
package co.elsavia.stubs.device;

import android.app.Application;
import android.location.Location;

import co.elsavia.core.ILocationManager;

public class StubLocationManager implements ILocationManager {

    private ILocationListener mListener;

    public StubLocationManager(Application application) {
    }

    @Override
    public void setListener(ILocationListener listener) {
        mListener = listener;
    }

    public void deliverFix(double latitude, double longitude) {
        Location location = new Location("stub");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        mListener.onLocationUpdate(location);
    }
}
