package co.elsavia.core;

import co.elsavia.core.model.RVGeofence;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;

import java.util.List;

/**
 * Watches geofences and touchpoints and reports visits to its listener. The app names the class in
 * the service's start intent; it needs a public constructor taking an Application.
 */
public interface IVisitManager {

    /**
     * The visit manager reports to this listener. Here the touchpoint comes before the visit, the
     * opposite of the order IRoverExperience uses.
     */
    interface IVisitListener {
        boolean shouldCreateVisit(IVisitManager vm, RVVisit visit);

        void onEnterLocation(IVisitManager vm, RVVisit visit);

        void onPotentiallyExitLocation(IVisitManager vm, RVVisit visit);

        void onVisitExpire(IVisitManager vm, RVVisit visit);

        /**
         * The argument order is touchpoint then visit, unlike onEnterTouchpoint in
         * IRoverExperience.
         */
        void onEnterTouchpoint(IVisitManager vm, RVTouchpoint touchpoint, RVVisit visit);

        void onExitTouchpoint(IVisitManager vm, RVTouchpoint touchpoint, RVVisit visit);
    }

    boolean hasVisitListener();

    void setVisitListener(IVisitListener listener);

    void startMonitoring();

    void stopMonitoring();

    RVVisit getLatestVisit();

    /**
     * Each geofence is a centre and a radius in metres; its id names the place when a visit is
     * posted.
     */
    void setGeofencesToMonitorFor(List<RVGeofence> geofences);

    boolean isMonitoringForGeofences();

    void restartGeofenceMonitoring();
}
