package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A circle around a place: its centre point and its radius in metres. Its id names the place when a
 * visit to it is posted.
 */
public class RVGeofence extends RVObject {
    /**
     * Gson leaves any of these doubles at 0 when the JSON omits it.
     */
    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    /**
     * In metres. It is 0 when the JSON has no radius.
     */
    @SerializedName("radius")
    private double mRadius;

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getRadius() {
        return mRadius;
    }
}
