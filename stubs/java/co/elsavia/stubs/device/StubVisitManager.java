// A stand-in for the device's geofence and beacon monitoring, for the tests and the start: it keeps
// what the service hands it, and its own calls play the device entering and leaving places.
package co.elsavia.stubs.device;

import android.app.Application;

import co.elsavia.core.IVisitManager;
import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;

import java.util.List;

public class StubVisitManager implements IVisitManager {

    private IVisitListener mListener;
    private boolean mMonitoring;
    private int mRestarts;
    // Set on the service's background thread, read on the test's.
    private volatile List<RVGeofence> mGeofences;
    private RVVisit mLatestVisit;

    public StubVisitManager(Application application) {
    }

    @Override
    public boolean hasVisitListener() {
        return mListener != null;
    }

    @Override
    public void setVisitListener(IVisitListener listener) {
        mListener = listener;
    }

    public IVisitListener getVisitListener() {
        return mListener;
    }

    @Override
    public void startMonitoring() {
        mMonitoring = true;
    }

    @Override
    public void stopMonitoring() {
        mMonitoring = false;
    }

    @Override
    public boolean isMonitoringForGeofences() {
        return mMonitoring;
    }

    @Override
    public synchronized void restartGeofenceMonitoring() {
        mRestarts++;
    }

    public synchronized int getRestarts() {
        return mRestarts;
    }

    @Override
    public void setGeofencesToMonitorFor(List<RVGeofence> geofences) {
        mGeofences = geofences;
    }

    public List<RVGeofence> getGeofences() {
        return mGeofences;
    }

    @Override
    public RVVisit getLatestVisit() {
        return mLatestVisit;
    }

    public boolean enterPlace(String geofenceId) {
        RVVisit visit = new RVVisit();
        visit.setGeofenceId(geofenceId);
        boolean created = mListener.shouldCreateVisit(this, visit);
        if (created) {
            mLatestVisit = visit;
            mListener.onEnterLocation(this, visit);
        }
        return created;
    }

    public void enterTouchpoint(String touchpointId) {
        mListener.onEnterTouchpoint(this, touchpoint(touchpointId), mLatestVisit);
    }

    public void exitTouchpoint(String touchpointId) {
        mListener.onExitTouchpoint(this, touchpoint(touchpointId), mLatestVisit);
    }

    private RVTouchpoint touchpoint(String touchpointId) {
        for (RVTouchpoint touchpoint : mLatestVisit.getTouchpoints()) {
            if (touchpoint.getId().equals(touchpointId)) {
                return touchpoint;
            }
        }
        return null;
    }

    public void potentiallyExit() {
        mLatestVisit.setExitTime(System.currentTimeMillis());
        mListener.onPotentiallyExitLocation(this, mLatestVisit);
    }

    public void expire() {
        mListener.onVisitExpire(this, mLatestVisit);
        mLatestVisit = null;
    }
}
